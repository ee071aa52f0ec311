/*
 * Host set-up for Robolectric, which stands in for the device: the display draws the windows each
 * 16 ms of the clock, as a device does, and view animations run as they are drawn (Robolectric would
 * otherwise run them frame after frame until they end, and the game's spinning loader never ends);
 * the media player knows the app's raw sounds, as a device's player can play them. settle() lets
 * the clock run; touch() and screenOf() are the finger and the eye of the start command and the
 * tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.game.gesture.HexGRIDRenderer;
import app.game.gesture.SceneCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Host {

    private static final long FRAME_MILLIS = 16;
    private static Bitmap frame;

    private Host() {
    }

    /** Sets the display up; call it at the start of each run. */
    public static void start() {
        ShadowView.setUseRealViewAnimations(true);
        final Handler display = new Handler(Looper.getMainLooper());
        display.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawWindows();
                display.postDelayed(this, FRAME_MILLIS);
            }
        }, FRAME_MILLIS);
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (Field raw : Class.forName(app.getPackageName() + ".R$raw").getFields()) {
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw.getInt(null)),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws every window, as the display does each frame. */
    @SuppressWarnings("unchecked")
    private static void drawWindows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) views.get(global))) {
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                        frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    // the frame time, which a device's view root sets as it draws, times the animations
                    Field attachInfo = View.class.getDeclaredField("mAttachInfo");
                    attachInfo.setAccessible(true);
                    Object info = attachInfo.get(root);
                    if (info != null) {
                        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
                        drawingTime.setAccessible(true);
                        drawingTime.setLong(info, SystemClock.uptimeMillis());
                    }
                    root.draw(new Canvas(frame));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen pixel of the centre of a board cell, as the GL camera shows it. */
    public static PointF screenOf(HexGRIDRenderer renderer, int x, int y) {
        PointF world = renderer.quizScene.cellCenter(x, y);
        return screenOfWorld(renderer, world.x, world.y);
    }

    /** The screen pixel of a point of the board plane. */
    public static PointF screenOfWorld(HexGRIDRenderer renderer, float x, float y) {
        SceneCamera camera = renderer.sceneState;
        float[] win = new float[3];
        GLU.gluProject(x, y, 0, camera.glModelView, 0, camera.projection, 0, camera.viewport, 0, win, 0);
        return new PointF(win[0], camera.viewport[3] - 1 - win[1]);
    }

    /**
     * A quick touch: a tap at {x, y}, or a drag from {x, y} to {x, y}, lifted at its end. A short
     * move is added first, as a finger makes one when it starts to drag.
     */
    public static void touch(View view, float... p) {
        long down = SystemClock.uptimeMillis();
        float endX = p[p.length - 2];
        float endY = p[p.length - 1];
        send(view, down, MotionEvent.ACTION_DOWN, p[0], p[1]);
        if (p.length > 2) {
            send(view, down, MotionEvent.ACTION_MOVE, (p[0] + endX) / 2 + 20, (p[1] + endY) / 2 + 20);
            send(view, down, MotionEvent.ACTION_MOVE, endX, endY);
        }
        send(view, down, MotionEvent.ACTION_UP, endX, endY);
    }

    private static void send(View view, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Lets the clock run for a moment, so that layout, frames and posted work happen. As on a
     * device, the clock moves on while the tasks run, a millisecond each, so that work that posts
     * itself again until its time is up (a gallery's scroll) ends.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 500;
        for (Duration next = looper.getNextScheduledTaskTime();
                !next.isZero() && next.toMillis() <= end;
                next = looper.getNextScheduledTaskTime()) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        if (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }
}
