package app.render.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import angel.tantrix.activities.TQUIZApplication;
import host.GlStandIn;
import support.AppTestCase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ModelFilesTest extends AppTestCase {

    /** A context whose assets folder holds the given files: name, text, name, text, ... */
    private static Context assets(String... namesAndTexts) throws IOException {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // AssetManager finds assets under the assets/ folder of an apk, so each name gets
                // that prefix; the arguments go in pairs, and an odd count fails at i + 1.
                zip.putNextEntry(new ZipEntry("assets/" + namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is replaced, so every other call still goes to the application.
        return new ContextWrapper(TQUIZApplication.getInstance()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void facesWithoutTextureCoordinatesOrNormalsMakeAMesh() throws IOException {
        Context context = assets(
                "plain.wfo", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n",
                "normals.wfo", "v 0 0 0\nv 1 0 0\nv 0 1 0\nvn 0 0 1\nf 1//1 2//1 3//1\n");
        ObjModel plain = new ObjModel(GlStandIn.create(), context, "plain.wfo", false);
        assertEquals(1, plain.meshes.size());
        // Index 3 is the second vertex's x when each vertex takes three entries; that x is 1, and
        // the test expects it as 65536, that is 1 × 2^16.
        assertEquals(65536, plain.meshes.get(0).vertices.get(3));
        ObjModel normals = new ObjModel(GlStandIn.create(), context, "normals.wfo", false);
        // Index 2 is the z of the first normal, which is 0 0 1, so 1 is again expected as 65536.
        assertEquals(65536, normals.meshes.get(0).normals.get(2));
    }

    @Test
    public void aMaterialIsReadUnderItsOwnNameAndTrIsItsTransparency() throws IOException {
        // RedDark comes first and has a specular colour, so the checks below show that Red is
        // found by its whole name and takes nothing from RedDark.
        Context context = assets("tiles.mtl",
                "newmtl RedDark\nKs 0.5 0 0\n\nnewmtl Red\nKd 0.8 0 0\nTr 0\n\nnewmtl Glass\nd 0.25\n");
        Material red = new Material(GlStandIn.create(), context, "tiles.mtl", "Red");
        assertEquals(0.8f, red.diffuse[0], 0f);
        assertEquals(0f, red.specular[0], 0f);
        // Tr 0 gives alpha 1, so Tr is read as transparency, the reverse of d, whose 0.25 Glass
        // takes as its alpha directly.
        assertEquals(1f, red.alpha, 0f);
        assertEquals(0.25f, new Material(GlStandIn.create(), context, "tiles.mtl", "Glass").alpha, 0f);
    }
}
