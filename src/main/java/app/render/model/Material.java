/*
 * Holds the colours, opacity, shininess and optional texture of one surface and pushes them into
 * fixed-function GL state. A material starts from dim grey defaults. It can be copied, or filled
 * from one named block of an MTL-style asset, where each property line overwrites a default.
 * apply() must run before the draw call it should affect, because it sets material, texture and
 * blend state for everything drawn after it.
 */
package app.render.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL10;

public class Material {
    public static final String TAG = Material.class.getSimpleName();
    public GL10 gl;
    public Context context;
    public String materialName;
    public float[] ambient;
    public float[] diffuse;
    public float[] specular;
    public float alpha;
    public float shininess;
    public Texture texture;

    public Material(GL10 gl, Context context) {
        this.gl = gl;
        this.context = context;
        materialName = "default";
        ambient = new float[] {0.2f, 0.2f, 0.2f, 1f};
        diffuse = new float[] {0.2f, 0.2f, 0.2f, 1f};
        specular = new float[] {0f, 0f, 0f, 1f};
        alpha = 1f;
        shininess = 0.1f;
        texture = null;
    }

    /**
     * The colour arrays are cloned, so edits to the copy leave the source alone. The Texture is
     * shared by reference, so releasing either material deletes the GL texture both point to.
     */
    public Material(GL10 gl, Context context, Material source) {
        this.gl = gl;
        this.context = context;
        materialName = source.materialName;
        ambient = source.ambient.clone();
        diffuse = source.diffuse.clone();
        specular = source.specular.clone();
        alpha = source.alpha;
        shininess = source.shininess;
        texture = source.texture;
    }

    public Material(GL10 gl, Context context, String fileName, String materialName) {
        this(gl, context);
        load(fileName, materialName);
    }

    public void apply() {
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambient, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, diffuse, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, specular, 0);
        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, shininess);
        // Texturing is switched off when there is no texture, so a textured mesh drawn earlier
        // does not carry its texture onto this one.
        if ( texture != null ) {
            texture.bind();
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        // Blending is enabled only for partly transparent materials. For example, d 0.5 gives
        // alpha 0.5 and blends half of the source over the destination, while an alpha of 1 or
        // more disables blending.
        if (alpha < 1f) {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL10.GL_BLEND);
        } else {
            gl.glDisable(GL10.GL_BLEND);
        }
    }

    public Texture getTexture() {
        return texture;
    }

    public void load(String fileName, String materialName) {
        this.materialName = materialName;
        InputStream in = null;
        InputStreamReader reader = null;
        LineNumberReader lineReader = null;
        String line = null;
        // The texture is cleared first, so a block without a map_Kd line leaves the material
        // untextured.
        texture = null;
        try {
            in = context.getAssets().open(fileName);
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            lineReader = new LineNumberReader(reader);
            StringTokenizer tok;
            Boolean foundMtl = false;
            line = lineReader.readLine();
            while ( line != null ) {
                if ( line.length() != 0 ) {
                    // The header must match exactly after trimming; for example, "newmtl wood"
                    // selects only the block named wood. Property lines are matched with
                    // startsWith, so they must not be indented.
                    if ( line.trim().equals("newmtl "+materialName) ) {
                        foundMtl = true;
                    } else if ( foundMtl ) {
                        // The next newmtl header ends the selected block. Earlier blocks are
                        // skipped because foundMtl is still false while they are read.
                        if ( line.startsWith("newmtl ") ) {
                            break;
                        } else if ( line.startsWith("Ka ") ) {
                            tok = new StringTokenizer(line);
                            tok.nextToken();
                            ambient[0] = Float.parseFloat(tok.nextToken());
                            ambient[1] = Float.parseFloat(tok.nextToken());
                            ambient[2] = Float.parseFloat(tok.nextToken());
                            // The fourth component takes the alpha read so far, and a later d or
                            // Tr line rewrites it through setAlpha, so line order within the block
                            // does not change the result.
                            ambient[3] = alpha;
                        } else if ( line.startsWith("Kd ") ) {
                            tok = new StringTokenizer(line);
                            tok.nextToken();
                            diffuse[0] = Float.parseFloat(tok.nextToken());
                            diffuse[1] = Float.parseFloat(tok.nextToken());
                            diffuse[2] = Float.parseFloat(tok.nextToken());
                            diffuse[3] = alpha;
                        } else if ( line.startsWith("Ks ") ) {
                            tok = new StringTokenizer(line);
                            tok.nextToken();
                            specular[0] = Float.parseFloat(tok.nextToken());
                            specular[1] = Float.parseFloat(tok.nextToken());
                            specular[2] = Float.parseFloat(tok.nextToken());
                            specular[3] = alpha;
                        } else if ( line.startsWith("d ") || line.startsWith("Tr ") ) { 
                            tok = new StringTokenizer(line);
                            // d is the opacity, Tr the transparency: 1 - d
                            boolean transparency = tok.nextToken().equals("Tr");
                            float value = Float.parseFloat(tok.nextToken());
                            // For example, Tr 0.25 gives alpha 0.75, while d 0.25 gives alpha
                            // 0.25.
                            setAlpha(transparency ? 1f - value : value);
                        } else if ( line.startsWith("Ns ") ) { 
                            tok = new StringTokenizer(line);
                            tok.nextToken();
                            shininess = Float.parseFloat(tok.nextToken());
                        } else if ( line.startsWith("map_Kd ") ) { 
                            tok = new StringTokenizer(line);
                            tok.nextToken();
                            String texFile = tok.nextToken();
                            // Each map_Kd line creates a new GL texture name, which needs the GL
                            // context to be current on this thread.
                            texture = new Texture(gl, context);
                            texture.load(texFile);
                        }
                    }
                }
                line = lineReader.readLine();
            }
            lineReader.close();
            reader.close();
            in.close();
        } catch (IOException e) {
            // Only I/O failures land here, and the material keeps whatever values were parsed
            // before the failure.
            if (lineReader != null) Log.e(TAG, "Error parsing file at " + lineReader.getLineNumber() + " : " + line);
            try {
                if (lineReader != null) lineReader.close();
                if (reader != null) reader.close();
                if (in != null) in.close();
            } catch (Exception ex) {
                Log.d(TAG, "Closing of input sream failed.");
            }
        }
    }

    /**
     * Releasing the texture deletes its GL name, so any copy made with the copying constructor
     * loses its texture too.
     */
    public void release() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
        gl = null;
        context = null;
        materialName = null;
        ambient = null;
        diffuse = null;
        specular = null;
    }

    /**
     * The alpha passed here changes only the ambient array; the alpha field that apply() tests for
     * blending stays as it was.
     */
    public void setAmbient(float r, float g, float b, float alpha) {
        ambient[0] = r;
        ambient[1] = g;
        ambient[2] = b;
        ambient[3] = alpha;
    }

    public void setDiffuse(float r, float g, float b, float alpha) {
        diffuse[0] = r;
        diffuse[1] = g;
        diffuse[2] = b;
        diffuse[3] = alpha;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    /**
     * Alpha is kept in two places: the field, which apply() tests for blending, and the fourth
     * component of each colour array, which GL uses as the lit alpha.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        ambient[3] = alpha;
        diffuse[3] = alpha;
        specular[3] = alpha;
    }
}
