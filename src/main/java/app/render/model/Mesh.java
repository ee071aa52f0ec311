/*
 * Holds one drawable triangle list as direct, natively ordered buffers. These hold 16.16
 * fixed-point positions, normals and texture coordinates, plus one short index per corner. The add
 * methods fill the buffers in order, and rewind() must then reset their positions. draw() places
 * the mesh with its Transform, applies its Material and issues one glDrawElements call.
 */
package app.render.model;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Mesh {
    public GL10 gl;
    public Context context;
    public Transform transform;
    public IntBuffer vertices;
    public IntBuffer normals;
    public IntBuffer texCoords;
    public ShortBuffer indices;
    public Material material;
    public int indexCount;

    public Mesh(GL10 gl, Context context, String libFile, String meshName, int faceCount, Transform transform) {
        this.gl = gl;
        this.context = context;
        this.transform = transform;
        material = new Material(gl, context);
        // The material is looked up only when both the library file and the name are non-empty;
        // otherwise the dim default material stays.
        if (libFile != null && libFile.length() > 0 && meshName != null && meshName.length() > 0) {
            material.load(libFile, meshName);
        }
        // Each face is a triangle of three unshared corners. So 10 faces need 30 indices, 90
        // position ints, 60 texture ints and 90 normal ints. The sizes below are in bytes: 4 per
        // int and 2 per short.
        indexCount = faceCount * 3;
        ByteBuffer buffer = ByteBuffer.allocateDirect(indexCount * 3 * 4);
        buffer.order(ByteOrder.nativeOrder());
        vertices = buffer.asIntBuffer();
        // Direct buffers start zeroed, so a mesh whose faces carry no texture coordinates or
        // normals draws with all-zero values for them.
        buffer = ByteBuffer.allocateDirect(indexCount * 2 * 4);
        buffer.order(ByteOrder.nativeOrder());
        texCoords = buffer.asIntBuffer();
        buffer = ByteBuffer.allocateDirect(indexCount * 3 * 4);
        buffer.order(ByteOrder.nativeOrder());
        normals = buffer.asIntBuffer();
        buffer = ByteBuffer.allocateDirect(indexCount * 2);
        buffer.order(ByteOrder.nativeOrder());
        indices = buffer.asShortBuffer();
    }

    public void addIndex(short index) {
        indices.put(index);
    }

    public void addNormals(int[] buffer) {
        normals.put(buffer);
    }

    public void addTexCoords(int[] buffer) {
        texCoords.put(buffer);
    }

    public void addVertices(int[] buffer) {
        vertices.put(buffer);
    }

    public void draw() {
        // The push and pop keep this model transform out of later draws. With scale applied last,
        // vertices are scaled first, then rotated about Z, Y and X, then translated.
        gl.glPushMatrix();
        gl.glTranslatef(transform.x, transform.y, transform.z);
        gl.glRotatef(transform.rotX, 1f, 0f, 0f);
        gl.glRotatef(transform.rotY, 0f, 1f, 0f);
        gl.glRotatef(transform.rotZ, 0f, 0f, 1f);
        gl.glScalef(transform.scaleX, transform.scaleY, transform.scaleZ);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
        gl.glNormalPointer(GL10.GL_FIXED, 0, normals);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoords);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Material state is set after the array setup but before the draw call, so it applies to
        // this mesh.
        material.apply();
        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glPopMatrix();
    }

    public Material getMaterial() {
        return material;
    }

    public void release() {
        gl = null;
        context = null;
        if (material != null) {
            material.release();
            material = null;
        }
        transform = null;
        if (vertices != null) {
            vertices.clear();
            vertices = null;
        }
        if (texCoords != null) {
            texCoords.clear();
            texCoords = null;
        }
        if (normals != null) {
            normals.clear();
            normals = null;
        }
        if (indices != null) {
            indices.clear();
            indices = null;
        }
    }

    /**
     * GL reads each buffer from its current position, so this must run after filling and before
     * the first draw.
     */
    public void rewind() {
        vertices.position(0);
        normals.position(0);
        texCoords.position(0);
        indices.position(0);
    }

    /**
     * A null argument installs a fresh default material instead of leaving the mesh without one.
     */
    public void setMaterial(Material material) {
        if (material != null) {
            this.material = material;
        } else {
            this.material = new Material(gl, context);
        }
    }
}
