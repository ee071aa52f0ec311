/*
 * Nine public floats that callers read and write directly; position and rotation default to 0.
 */
package app.render.model;

/**
 * Position, rotation in degrees and scale of a model, shared by its meshes. Scale starts at 1.
 */
public class Transform {
    public float x;
    public float y;
    public float z;
    public float rotX;
    public float rotY;
    public float rotZ;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float scaleZ = 1f;
}
