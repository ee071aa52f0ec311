/*
 * Loads a Wavefront OBJ asset into a list of Mesh objects, one per run of faces that share a
 * usemtl name. load() reads positions, texture coordinates and normals into shared lists,
 * converted to 16.16 fixed point, and collects triangulated face indices. It calls buildMesh
 * whenever the material name changes and once at the end. buildMesh copies the referenced values
 * per corner into a new Mesh and clears only the face lists, because OBJ indices address the whole
 * file. All meshes share this model's single Transform, so setPosition, setRotation and setScale
 * move every mesh together.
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
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ObjModel {
    public static final String TAG = ObjModel.class.getSimpleName();
    public GL10 gl;
    public Context context;
    public Vector<Mesh> meshes;
    public Transform transform;
    /**
     * Stays null unless load is told to read mtllib lines; while it is null, every mesh keeps the
     * default material.
     */
    public String mtlLibrary = null;
    public Vector<int[]> vertices;
    public Vector<int[]> texCoords;
    public Vector<int[]> normals;
    public Vector<int[]> faceVertexIndices;
    public Vector<int[]> faceTexIndices;
    public Vector<int[]> faceNormalIndices;

    /**
     * Convert float from ObJ file to fixed point integer format required by OpenGL
     *
     * @param in value from obj file
     *
     * @return  fixed point integer used by OpenGLES
     */
    public static int toFixed(float in) {
        // Multiplying by 65536 shifts the value into 16.16 fixed point, so 1.5 becomes 98304 and
        // -0.25 becomes -16384; the cast truncates toward zero.
        return (int)(in * 65536.f);
    }

    public static int parseIndex(String index) {
        // An empty field yields -1, which parseFaceIndex then turns into -2, so the callers' ">
        // -1" tests treat it as absent.
        if ( index.length() == 0 ) {
            return -1;
        } else {
            return Integer.parseInt(index);
        }
    }

    /**
     * Splits one face corner of the form v, v/t, v//n or v/t/n and converts the one-based OBJ
     * numbers to zero-based ones. For example, "3/5/7" gives {2, 4, 6}, "3//7" gives {2, -2, 6}
     * and "4" gives {3}.
     */
    public static int[] parseFaceIndex(String index) {
        int sep1 = index.indexOf("/");
        if (sep1 == -1) {
            return new int[]{Integer.parseInt(index)-1};
        } else {
            int sep2 =  index.indexOf("/", sep1+1);
            if ( sep2 == -1 ) {
                return new int[]{Integer.parseInt(index.substring(0, sep1))-1, Integer.parseInt(index.substring(sep1+1))-1};
            } else {
                return new int[]{parseIndex(index.substring(0, sep1))-1,
                        parseIndex(index.substring(sep1+1, sep2))-1,
                        parseIndex(index.substring(sep2+1))-1};
            }
        }
    }

    public ObjModel(GL10 gl, Context context) {
        this.gl = gl;
        this.context = context;
        meshes = new Vector<>();
        transform = new Transform();
    }

    public ObjModel(GL10 gl, Context context, String fileName, Boolean fileLoadMtl) {
        this(gl, context);
        load(fileName, fileLoadMtl);
    }

    public void load(String fileName, Boolean fileLoadMtl) {
        // Faces that come before any usemtl line are grouped under the name default.
        String meshName = "default";
        vertices = new Vector<>();
        texCoords = new Vector<>();
        normals = new Vector<>();
        faceVertexIndices = new Vector<>();
        faceTexIndices = new Vector<>();
        faceNormalIndices = new Vector<>();
        InputStream in = null;
        InputStreamReader reader = null;
        LineNumberReader lineReader = null;
        String line = null;
        try {
            in = context.getAssets().open(fileName);
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            lineReader = new LineNumberReader(reader);
            line = lineReader.readLine();
            while (line != null) {
                if ( line.length() != 0 ) {
                    if ( line.startsWith("v ") ) {
                        int[] v3 = new int[3];
                        StringTokenizer tok = new StringTokenizer(line);
                        tok.nextToken();
                        v3[0] = toFixed(Float.parseFloat(tok.nextToken()));
                        v3[1] = toFixed(Float.parseFloat(tok.nextToken()));
                        v3[2] = toFixed(Float.parseFloat(tok.nextToken()));
                        vertices.add(v3);
                    } else if ( line.startsWith("vt ") ) {
                        int[] vt = new int[2];
                        StringTokenizer tok = new StringTokenizer(line);
                        tok.nextToken();
                        vt[0] = toFixed(Float.parseFloat(tok.nextToken()));
                        vt[1] = toFixed(Float.parseFloat(tok.nextToken()));
                        texCoords.add(vt);
                    } else if ( line.startsWith("vn ") ) {
                        int[] vn = new int[3];
                        StringTokenizer tok = new StringTokenizer(line);
                        tok.nextToken();
                        vn[0] = toFixed(Float.parseFloat(tok.nextToken()));
                        vn[1] = toFixed(Float.parseFloat(tok.nextToken()));
                        vn[2] = toFixed(Float.parseFloat(tok.nextToken()));
                        normals.add(vn);
                    } else if ( line.startsWith("f ") ) {
                        // ti and ni start at zero, so a corner without a texture or normal index
                        // points at entry 0 of that list.
                        int[] vi = new int[3];
                        int[] ti = new int[3];
                        int[] ni = new int[3];
                        StringTokenizer tok = new StringTokenizer(line);
                        tok.nextToken();
                        int[] index;
                        index = parseFaceIndex(tok.nextToken());
                        vi[0] = index[0];
                        if ( index.length > 1 && index[1] > -1 ) ti[0] = index[1];
                        if ( index.length > 2 && index[2] > -1 ) ni[0] = index[2];
                        index = parseFaceIndex(tok.nextToken());
                        vi[1] = index[0];
                        if ( index.length > 1 && index[1] > -1 ) ti[1] = index[1];
                        if ( index.length > 2 && index[2] > -1 ) ni[1] = index[2];
                        index = parseFaceIndex(tok.nextToken());
                        vi[2] = index[0];
                        // A face's texture and normal triples are recorded only when its third
                        // corner has them. buildMesh later reads these lists by the same position
                        // as the face list, so every face is expected to use the same corner
                        // layout.
                        if ( index.length > 1 && index[1] > -1 ) {
                            ti[2] = index[1];
                            faceTexIndices.add(ti);
                        }
                        if ( index.length > 2 && index[2] > -1 ) {
                            ni[2] = index[2];
                            faceNormalIndices.add(ni);
                        }
                        faceVertexIndices.add(vi);
                        // A fourth corner turns the quad into a second triangle built from corners
                        // one, three and four. For example, "f 1 2 3 4" yields {0, 1, 2} and {0,
                        // 2, 3}; a fifth corner is not read.
                        if (tok.hasMoreTokens()) {
                            // second triangle of a quad needs its own index arrays
                            vi = vi.clone();
                            ti = ti.clone();
                            ni = ni.clone();
                            index = parseFaceIndex(tok.nextToken());
                            vi[1] = vi[2];
                            vi[2] = index[0];
                            if ( index.length > 1 && index[1] > -1 ) {
                                ti[1] = ti[2];
                                ti[2] = index[1];
                                faceTexIndices.add(ti);
                            }
                            if ( index.length > 2 && index[2] > -1 ) {
                                ni[1] = ni[2];
                                ni[2] = index[2];
                                faceNormalIndices.add(ni);
                            }
                            faceVertexIndices.add(vi);
                        }
                    } else if ( line.startsWith("usemtl ") ) {
                        StringTokenizer tok = new StringTokenizer(line);
                        tok.nextToken();
                        String currentMesh = tok.nextToken();
                        // A mesh is built only when the name really changes and faces are pending.
                        // Repeated usemtl lines with the same name, or one that comes before any
                        // face, therefore add no empty mesh.
                        if ( meshName.compareTo(currentMesh) != 0 && faceVertexIndices.size() > 0 ) {
                            buildMesh(meshName);
                        }
                        meshName = currentMesh;
                    } else if ( fileLoadMtl && line.startsWith("mtllib ") ) {
                      StringTokenizer tok = new StringTokenizer(line);
                      tok.nextToken();
                      mtlLibrary = tok.nextToken();
                    }
                }
                line = lineReader.readLine();
            }
            lineReader.close();
            reader.close();
            in.close();
        } catch (IOException e) {
            // Parsing stops at the failing line, but faces collected up to that point still become
            // a mesh below.
            if (lineReader != null) Log.e(TAG, "Error parsing file at " + lineReader.getLineNumber() + " : " + line);
            try {
                if (lineReader != null) lineReader.close();
                if (reader != null) reader.close();
                if (in != null) in.close();
            } catch (Exception ex) {
                Log.d(TAG, "Closing of input sream failed.");
            }
        }
        // The last run of faces has no following usemtl line, so it is built here.
        if (faceVertexIndices.size() > 0) {
            buildMesh(meshName);
        }
        // The shared value lists are dropped after loading, so buildMesh cannot be called again
        // until another load fills them.
        vertices.clear();
        texCoords.clear();
        normals.clear();
        faceVertexIndices.clear();
        faceTexIndices.clear();
        faceNormalIndices.clear();
        vertices = null;
        texCoords = null;
        normals = null;
        faceVertexIndices = null;
        faceTexIndices = null;
        faceNormalIndices = null;
    }

    public void buildMesh(String meshName) {
        // The mesh is sized from the face count before the face lists are cleared further down.
        Mesh newMesh = new Mesh(gl, context, mtlLibrary, meshName, faceVertexIndices.size(), transform);
        // Indices simply count 0, 1, 2 and so on, because every corner gets its own copied
        // position, normal and texture coordinate rather than sharing them.
        short currentIndex = 0;
        int i = -1;
        for (int[] vi : faceVertexIndices) {
            i++;
            // Faces without texture coordinates or normals leave those buffers at zero.
            int[] ti = faceTexIndices.isEmpty() ? null : faceTexIndices.get(i);
            int[] ni = faceNormalIndices.isEmpty() ? null : faceNormalIndices.get(i);
            for (int a : new int[]{0, 1, 2}) {
                newMesh.addVertices(vertices.get(vi[a]));
                if (ti != null) newMesh.addTexCoords(texCoords.get(ti[a]));
                if (ni != null) newMesh.addNormals(normals.get(ni[a]));
                newMesh.addIndex(currentIndex++);
            }
        }
        newMesh.rewind();
        meshes.add(newMesh);
        // Only the face lists are cleared. Positions, texture coordinates and normals stay,
        // because later faces index into the same file-wide lists.
        faceVertexIndices.clear();
        faceTexIndices.clear();
        faceNormalIndices.clear();
    }

    public void drawMesh(int index) {
        if (index >= 0 && index < meshes.size()) {
            meshes.get(index).draw();
        }
    }

    public void drawAll() {
        for (Mesh m : meshes) {
            m.draw();
        }
    }

    public Material getMaterial(int index) {
        if (index >= 0 && index < meshes.size()) {
            return meshes.get(index).getMaterial();
        } else {
            return null;
        }
    }

    /**
     * Each mesh releases its own material, and each material releases its texture.
     */
    public void release() {
        gl = null;
        context = null;
        if (meshes != null) {
            for (Mesh m : meshes) {
                m.release();
            }
            meshes.clear();
            meshes = null;
        }
        mtlLibrary = null;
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
        if (faceVertexIndices != null) {
            faceVertexIndices.clear();
            faceVertexIndices = null;
        }
        if (faceTexIndices != null) {
            faceTexIndices.clear();
            faceTexIndices = null;
        }
        if (faceNormalIndices != null) {
            faceNormalIndices.clear();
            faceNormalIndices = null;
        }
    }

    public void setMaterial(int index, Material material) {
        if (index >= 0 && index < meshes.size()) {
            meshes.get(index).setMaterial(material);
        }
    }

    /**
     * Materials are assigned in mesh order. Passing more materials than meshes throws from
     * Vector.get, and passing fewer leaves the later meshes unchanged.
     */
    public void setMaterials(Material... materials) {
        for (int i = 0; i < materials.length; i++) {
            meshes.get(i).setMaterial(materials[i]);
        }
    }

    /**
     * Every mesh holds this same Transform, so the new values apply to all of them on the next
     * draw.
     */
    public void setPosition(float x, float y, float z) {
        transform.x = x;
        transform.y = y;
        transform.z = z;
    }

    public void setRotation(float rotX, float rotY, float rotZ) {
        transform.rotX = rotX;
        transform.rotY = rotY;
        transform.rotZ = rotZ;
    }

    public void setScale(float scaleX, float scaleY, float scaleZ) {
        transform.scaleX = scaleX;
        transform.scaleY = scaleY;
        transform.scaleZ = scaleZ;
    }

}
