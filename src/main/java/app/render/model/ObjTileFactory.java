/*
 * Loads the tile materials and 3D meshes once in the constructor, then draws tiles, frames,
 * symmetry markers and the board background by reusing those shared objects on each call. Each
 * draw method moves, rotates and recolours a shared model before drawing it. Any state it does not
 * reset, such as the symmetry model's scale or a material's alpha and shininess, carries over to
 * the next call. drawTile picks a model by tile pattern and maps the tile's three side colours
 * onto that model's line meshes. It then draws either the whole tile or, for an open tile, a
 * placeholder plus only the lines that have a colour. dispose releases every GL resource and
 * leaves the factory unusable.
 */
package app.render.model;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import app.hex.Color;
import app.hex.RingState;
import app.hex.TileType;

import javax.microedition.khronos.opengles.GL10;

public class ObjTileFactory {
    public GL10 gl;
    public Context context;

    public Material baseMaterial;
    public Material redMaterial;
    public Material yellowMaterial;
    public Material greenMaterial;
    public Material blueMaterial;
    public Material whiteMaterial;
    public Material grayMaterial;

    public ObjModel backgroundModel;
    public ObjModel placeholderModel;

    public ObjModel sintModel;
    public ObjModel bridModel;
    public ObjModel rondModel;
    public ObjModel chinModel;
    public ObjModel fallbackModel;

    public ObjModel frameModel;
    public ObjModel symmetryModel;

    /**
     * Needs a usable GL context, because every Material and ObjModel is built against gl right
     * away. grayMaterial is built from baseMaterial and then given a mid-grey diffuse. It is used
     * both for locked tiles and for the frame.
     */
    public ObjTileFactory(GL10 gl, Context context) {
        this.gl = gl;
        this.context = context;

        baseMaterial = new Material(gl, context, "tiles_material.mtl", "MaterialBase");
        redMaterial = new Material(gl, context, "tiles_material.mtl", "MaterialRed");
        yellowMaterial = new Material(gl, context, "tiles_material.mtl", "MaterialYellow");
        greenMaterial = new Material(gl, context, "tiles_material.mtl", "MaterialGreen");
        blueMaterial = new Material(gl, context, "tiles_material.mtl", "MaterialBlue");
        whiteMaterial = new Material(gl, context, "tiles_material.mtl", "MaterialWhite");
        grayMaterial = new Material(gl, context, baseMaterial);
        grayMaterial.setDiffuse(0.5f, 0.5f, 0.5f, 1f);

        backgroundModel = new ObjModel(gl, context, "background.wfo", true);
        placeholderModel = new ObjModel(gl, context, "tile_placeholder.wfo", true);

        sintModel = new ObjModel(gl, context, "tile01.wfo", false);
        bridModel = new ObjModel(gl, context, "tile02.wfo", false);
        rondModel = new ObjModel(gl, context, "tile03.wfo", false);
        chinModel = new ObjModel(gl, context, "tile04.wfo", false);
        fallbackModel = new ObjModel(gl, context, "tile57.wfo", false);
        frameModel = new ObjModel(gl, context, "tile_frame.wfo", false);
        // One material for each of the four frame meshes, 0 to 3, that drawFrame chooses between.
        frameModel.setMaterials(new Material[] {grayMaterial, grayMaterial, grayMaterial, grayMaterial});
        symmetryModel = new ObjModel(gl, context, "tile_symmetry.wfo", true);
    }

    /**
     * Draws meshes 2 and 3 at rotation, then mesh 3 again turned 180 degrees. Scale is not set
     * here, so the result keeps whatever scale drawSymmetryTriple or drawSymmetryHalf last left on
     * symmetryModel.
     */
    public void drawSymmetryPair(float x, float y, float z, float rotation) {
        symmetryModel.setPosition(x, y, z);

        symmetryModel.setRotation(0, 0, rotation);
        symmetryModel.drawMesh(2);
        symmetryModel.drawMesh(3);

        symmetryModel.setRotation(0, 0, rotation + 180);
        symmetryModel.drawMesh(3);
    }

    /**
     * Scales uniformly on all three axes and always places the background at z = 0.
     */
    public void drawBackground(PointF center, float scale) {
        backgroundModel.setPosition(center.x, center.y, 0f);
        backgroundModel.setScale(scale, scale, scale);
        backgroundModel.drawAll();
    }

    /**
     * relation picks one of six hex directions: rotation = 210 - 60 * relation, with 360 added
     * while the result is below -180. Example: relation 5 gives 210 - 300 = -90 with no wrap,
     * while relation 7 gives -210, which wraps to 150.
     */
    public void drawFrame(int relation, float x, float y, boolean isLeft, boolean isRight) {
        float rotation = 210 - 60 * relation;
        while (rotation < -180) {
            rotation = rotation + 360;
        }
        frameModel.setRotation(0, 0, rotation);
        frameModel.setPosition(x, y, 0f);


        // Encodes the two flags as 6 for left or 2 for not left, plus 1 for right, so state is
        // always 2, 3, 6 or 7 and one case always matches. Example: isLeft true and isRight false
        // give 6, which draws mesh 1.
        int state = 0;
        if (isLeft) {
            state = state + 6;
        } else {
            state = state + 2;
        }
        if (isRight) {
            state = state + 1;
        }
        switch (state) {
            case 2:
                frameModel.drawMesh(2);
                break;
            case 3:
                frameModel.drawMesh(0);
                break;
            case 6:
                frameModel.drawMesh(1);
                break;
            case 7:
                frameModel.drawMesh(3);
                break;
            default:
                Log.v("ObjTileFactory", "Unhandled type : " + state);
                break;
        }
    }

    /**
     * Draws mesh 0 three times, at 0, 120 and 240 degrees, at 0.6 scale. That scale stays on
     * symmetryModel after return.
     */
    public void drawSymmetryTriple(float x, float y, float z) {
        symmetryModel.setScale(0.6f, 0.6f, 0.6f);
        symmetryModel.setPosition(x, y, z);
        symmetryModel.setRotation(0, 0, 0);
        symmetryModel.drawMesh(0);
        symmetryModel.setRotation(0, 0, 120);
        symmetryModel.drawMesh(0);
        symmetryModel.setRotation(0, 0, 240);
        symmetryModel.drawMesh(0);
    }

    /**
     * Draws mesh 0 at rotation and again at rotation + 180, then mesh 1 at that second angle, all
     * at 0.8 scale.
     */
    public void drawSymmetryHalf(float x, float y, float z, float rotation) {
        symmetryModel.setScale(0.8f, 0.8f, 0.8f);
        symmetryModel.setPosition(x, y, z);
        symmetryModel.setRotation(0, 0, rotation);
        symmetryModel.drawMesh(0);
        symmetryModel.setRotation(0, 0, rotation + 180);
        symmetryModel.drawMesh(0);
        symmetryModel.drawMesh(1);
    }

    /**
     * A null tile draws nothing. seed matters only for a closed tile, and alpha is written into
     * the shared base and colour materials, so each call overwrites what the last tile set.
     */
    public void drawTile(RingState tile, RingState seed, boolean isOpen, float x, float y, float z, float alpha) {
        if (tile == null) {
            return;
        }

        // mesh indices of the model parts that carry the three coloured lines
        int n1 = 3;
        int n2;
        int n3;
        Color[] sideColors = tile.getSideColors();
        ObjModel model;

        // Each pattern has its own model, and n1, n2 and n3 name the meshes that carry side
        // colours 0, 1 and 2. Example: for ROND, colour 0 goes on mesh 2, colour 1 on mesh 3 and
        // colour 2 on mesh 1. Mesh 0 is always the tile body.
        TileType pattern = tile.getPattern();
        switch (pattern) {
            case SINT:
                model = sintModel;
                n2 = 1;
                n3 = 2;
                break;
            case BRID:
                model = bridModel;
                n2 = 2;
                n3 = 1;
                break;
            case ROND:
                model = rondModel;
                n1 = 2;
                n2 = 3;
                n3 = 1;
                break;
            case CHIN:
                model = chinModel;
                n1 = 1;
                n2 = 2;
                n3 = 3;
                break;
            default:
                model = fallbackModel;
                n1 = 1;
                n2 = 2;
                n3 = 3;
                break;
        }

        if (tile.isLocked()) {
            model.setMaterial(0, grayMaterial);
        } else {
            model.setMaterial(0, baseMaterial);
        }

        // Each offset step turns the tile 60 degrees from a start of 150. Example: offset 0 gives
        // 150, and offset 6 gives -210, which wraps to 150.
        float rotationZ = 150 - 60 * tile.getOffset();
        while (rotationZ < -180) {
            rotationZ = rotationZ + 360;
        }
        model.setRotation(0, 0, rotationZ);

        // materialFor returns null for UNDEF, so a tile with fewer than three colours gets null
        // materials in those slots.
        Material material1 = materialFor(sideColors[0]);
        Material material2 = materialFor(sideColors[1]);
        Material material3 = materialFor(sideColors[2]);
        baseMaterial.setAlpha(alpha);

        // Shininess is reset to the outline value first, so a highlight set on this shared
        // material for a previous tile does not carry over.
        if (material1 != null) {
            applyOutline(material1);
            material1.setAlpha(alpha);
        }
        if (material2 != null) {
            applyOutline(material2);
            material2.setAlpha(alpha);
        }
        if (material3 != null) {
            applyOutline(material3);
            material3.setAlpha(alpha);
        }

        // For a closed tile, each of the six sides where the seed's distance is positive
        // highlights the line whose colour matches that side's colour.
        if (!isOpen && seed != null) {
            for (int i = 0; i < 6; i++) {
                if (seed.distanceAt(i) > 0) {
                    Color colorAt = tile.colorAt(i);
                    if (colorAt == sideColors[0]) {
                        applyHighlight(material1);
                    } else if (colorAt == sideColors[1]) {
                        applyHighlight(material2);
                    } else if (colorAt == sideColors[2]) {
                        applyHighlight(material3);
                    }
                }
            }
        }

        // Assigned after highlighting so the model picks up the final shininess and alpha of each
        // line material.
        model.setMaterial(n1, material1);
        model.setMaterial(n2, material2);
        model.setMaterial(n3, material3);

        // An open tile draws the placeholder at z and the tile's lines at z = -1.
        if (isOpen) {
            placeholderModel.setPosition(x, y, z);
            placeholderModel.drawAll();
            model.setPosition(x, y, -1f);

            // A SINT tile with only colours 0 and 1 draws its first line normally. It then draws
            // mesh n3 in colour 1 at -150 - 60 * offset, which after wrapping is the normal angle
            // plus 60 degrees. Example: offset 0 gives -150, the same as 210 = 150 + 60.
            if (tile.getPattern() == TileType.SINT && sideColors[0] != Color.UNDEF && sideColors[1] != Color.UNDEF && sideColors[2] == Color.UNDEF) {
                model.drawMesh(n1);

                rotationZ = -150 - 60 * tile.getOffset();
                while (rotationZ < -180) {
                    rotationZ = rotationZ + 360;
                }
                model.setRotation(0, 0, rotationZ);
                model.setMaterial(n3, material2);
                model.drawMesh(n3);
                return;
            }

            // A CHIN tile with colours 0 and 2 but no colour 1 draws mesh n3 in colour 2. It then
            // draws n3 again in colour 0 at -30 - 60 * offset, which is the normal angle turned
            // 180 degrees (for offset 0: 150 versus -30).
            if (tile.getPattern() == TileType.CHIN && sideColors[0] != Color.UNDEF && sideColors[1] == Color.UNDEF && sideColors[2] != Color.UNDEF) {
                model.drawMesh(n3);

                rotationZ = -30 - 60 * tile.getOffset();
                while (rotationZ < -180) {
                    rotationZ = rotationZ + 360;
                }
                model.setRotation(0, 0, rotationZ);
                model.setMaterial(n3, material1);
                model.drawMesh(n3);
                return;
            }

            // Otherwise each line with a colour is drawn on its own mesh, and lines marked UNDEF
            // are skipped.
            if (sideColors[0] != Color.UNDEF) {
                model.drawMesh(n1);
            }
            if (sideColors[1] != Color.UNDEF) {
                model.drawMesh(n2);
            }
            if (sideColors[2] != Color.UNDEF) {
                model.drawMesh(n3);
            }
        } else {
            // A closed tile draws every mesh, body and all three lines, at the given z.
            model.setPosition(x, y, z);
            model.drawAll();
        }
    }

    /**
     * Shininess 127 marks a line touched by the seed; applyOutline's 5 is the normal value, which
     * drawTile applies before any highlight.
     */
    public final void applyHighlight(Material material) {
        material.setShininess(127);
    }

    public final void applyOutline(Material material) {
        material.setShininess(5);
    }

    /**
     * Maps a colour to its shared material. It returns null for a null colour, for UNDEF and for
     * any unlisted value, and only unlisted values are logged.
     */
    public final Material materialFor(Color color) {
        if (color == null) {
            return null;
        }

        Material toReturn = null;
        switch (color) {
            case RED:
                toReturn = redMaterial;
                break;
            case YELLOW:
                toReturn = yellowMaterial;
                break;
            case GREEN:
                toReturn = greenMaterial;
                break;
            case BLUE:
                toReturn = blueMaterial;
                break;
            case WHITE:
                toReturn = whiteMaterial;
                break;
            case UNDEF:
                break;
            default:
                Log.v("ObjTileFactory", "Unhandled color : " + color);
        }
        return toReturn;
    }

    /**
     * Hands label to the load method of the texture on the background model's material 0, which
     * drawBackground renders.
     */
    public void setLabel(String label) {
        backgroundModel.getMaterial(0).getTexture().load(label);
    }

    /**
     * Releases each material and model and nulls it; the null checks make a second dispose
     * harmless. Every draw method reads these fields, so none of them can be called afterwards.
     */
    public void dispose() {
        gl = null;
        context = null;

        if (baseMaterial != null) {
            baseMaterial.release();
            baseMaterial = null;
        }

        if (grayMaterial != null) {
            grayMaterial.release();
            grayMaterial = null;
        }

        if (redMaterial != null) {
            redMaterial.release();
            redMaterial = null;
        }

        if (yellowMaterial != null) {
            yellowMaterial.release();
            yellowMaterial = null;
        }

        if (greenMaterial != null) {
            greenMaterial.release();
            greenMaterial = null;
        }

        if (blueMaterial != null) {
            blueMaterial.release();
            blueMaterial = null;
        }

        if (whiteMaterial != null) {
            whiteMaterial.release();
            whiteMaterial = null;
        }

        if (backgroundModel != null) {
            backgroundModel.release();
            backgroundModel = null;
        }

        if (placeholderModel != null) {
            placeholderModel.release();
            placeholderModel = null;
        }

        if (sintModel != null) {
            sintModel.release();
            sintModel = null;
        }

        if (bridModel != null) {
            bridModel.release();
            bridModel = null;
        }

        if (rondModel != null) {
            rondModel.release();
            rondModel = null;
        }

        if (chinModel != null) {
            chinModel.release();
            chinModel = null;
        }

        if (fallbackModel != null) {
            fallbackModel.release();
            fallbackModel = null;
        }

        if (frameModel != null) {
            frameModel.release();
            frameModel = null;
        }

        if (symmetryModel != null) {
            symmetryModel.release();
            symmetryModel = null;
        }
    }
}
