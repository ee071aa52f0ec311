/*
 * Owns one GL texture name. The constructor creates and binds it with linear filtering and repeat
 * wrapping, load() uploads an image asset into it, and bind() makes it current for later draws.
 * Every call needs the GL context to be current on the calling thread. The constructor leaves this
 * texture bound and 2D texturing enabled.
 */
package app.render.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
    public static final String TAG = Texture.class.getSimpleName();
    public GL10 gl;
    public Context context;
    public int textureId;
    public String fileName;
    
    public Texture (GL10 gl, Context context) {
        fileName = "";
        this.gl = gl;
        this.context = context;
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        int[] texTemp = new int[1];
        this.gl.glGenTextures(1, texTemp, 0);
        textureId = texTemp[0];
        this.bind();
        this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
    }

    public void bind() {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    public void load(String file) {
        InputStream in = null;
        if (file != null) {
            // Loading the name already held by this texture does nothing, so a repeated load skips
            // decoding and uploading the image again.
            if (file.equals(fileName)) {
                return;
            } else {
                fileName = file;
            }
            try {
                in = context.getAssets().open(fileName);
                Bitmap tmp = BitmapFactory.decodeStream(in);
                this.bind();
                // Level 0 is the base image. GL copies the pixels during this call, so the Bitmap
                // can be recycled right after.
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tmp, 0);
                tmp.recycle();
            } catch (Exception ex) {
                Log.e(TAG, "Error loading texture map :" + fileName);
                // not loaded, so a later load of the same name tries again
                fileName = "";
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException ex) {
                    Log.d(TAG, "Closing of input stream failed.");
                }
            }
        }
    }

    public void release() {
        // The texture is deleted only while gl is still set, so a second release does not delete
        // the name again.
        if (gl != null) {
            gl.glDeleteTextures(1, new int[] {textureId}, 0);
        }
        gl = null;
        context = null;
    }
}
