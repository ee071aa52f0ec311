/*
 * Wraps one fixed-function OpenGL ES light. The constructor picks the light slot, turns lighting
 * on and uploads fixed ambient, diffuse, specular and position values. Later, setPosition re-sends
 * only the position, so editing the colour arrays after construction does not change GL state.
 */
package app.render.model;

import javax.microedition.khronos.opengles.GL10;

public class Light {
    public GL10 gl;
    public float[] ambient = {0.3f, 0.3f, 0.3f, 1f};
    public float[] diffuse = {1f, 1f, 1f, 1f};
    public float[] specular = {0.3f, 0.3f, 0.3f, 1f};
    public float[] position = {100f, 100f, 100f, 0.0f};
    public int lightId;

    public Light(GL10 gl, int lightNum) {
        this.gl = gl;
        // Slots 0 to 7 map to GL_LIGHT0 + n; anything outside that range falls back to GL_LIGHT0.
        if (lightNum >= 0 && lightNum < 8) {
            lightId = GL10.GL_LIGHT0 + lightNum;
        } else {
            lightId = GL10.GL_LIGHT0;
        }
        this.gl.glEnable(GL10.GL_LIGHTING);
        this.gl.glEnable(lightId);
        this.gl.glEnable(GL10.GL_NORMALIZE);
        this.gl.glLightfv(lightId, GL10.GL_AMBIENT, ambient, 0);
        this.gl.glLightfv(lightId, GL10.GL_DIFFUSE, diffuse, 0);
        this.gl.glLightfv(lightId, GL10.GL_SPECULAR, specular, 0);
        this.gl.glLightfv(lightId, GL10.GL_POSITION, position, 0);
    }

    public void release() {
        gl = null;
        ambient = null;
        diffuse = null;
        specular = null;
        position = null;
    }

    public void setPosition(float x, float y, float z, Boolean positional) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
        // A w of 1 places a point light at (x, y, z); a w of 0 treats the vector as a direction.
        position[3] = positional ? 1f : 0f;
        gl.glLightfv(lightId, GL10.GL_POSITION, position, 0);
    }
}
