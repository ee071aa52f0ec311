/*
 * Stand-in for the GL thread and surface of GLSurfaceView, which Robolectric does not have: it
 * keeps the renderer from setRenderer and calls it on the main looper, with a GL context stand-in
 * (GlStandIn). When the view resumes and is laid out, the surface is created and changed to the
 * view's size and a frame is drawn; requestRender draws a frame and queueEvent runs its runnable.
 */
package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    @RealObject
    private GLSurfaceView realView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GL10 gl = GlStandIn.create();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean resumed;
    private boolean surfaceReady;
    private boolean framePending;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // A second call replaces the renderer here, where GLSurfaceView throws an
        // IllegalStateException.
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // Any value is kept here, where GLSurfaceView throws an IllegalArgumentException for a
        // mode other than its two.
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void onResume() {
        resumed = true;
        surfaceReady = false;
        mainHandler.post(this::createSurfaceWhenLaidOut);
    }

    @Implementation
    protected void onPause() {
        resumed = false;
        surfaceReady = false;
    }

    @Implementation
    protected void requestRender() {
        if (!framePending) {
            framePending = true;
            mainHandler.post(() -> {
                framePending = false;
                drawFrame();
            });
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        mainHandler.post(r);
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void createSurfaceWhenLaidOut() {
        if (!resumed || renderer == null) {
            return;
        }
        if (realView.getWidth() > 0 && realView.getHeight() > 0) {
            createSurface();
            return;
        }
        realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && b - t > 0) {
                    v.removeOnLayoutChangeListener(this);
                    mainHandler.post(ShadowGLSurfaceView.this::createSurfaceWhenLaidOut);
                }
            }
        });
    }

    private void createSurface() {
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, realView.getWidth(), realView.getHeight());
        surfaceReady = true;
        drawFrame();
    }

    /**
     * Frames are drawn only when the surface is created and on requestRender, even in continuous
     * mode, where GLSurfaceView draws again and again.
     */
    private void drawFrame() {
        if (resumed && surfaceReady && renderer != null) {
            renderer.onDrawFrame(gl);
        }
    }
}
