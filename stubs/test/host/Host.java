/*
 * Host set-up for Robolectric, which stands in for the device: the display draws the windows each
 * 16 ms of the clock, as a device does, and view animations run as they are drawn (Robolectric would
 * otherwise run them frame after frame until they end, and the game's spinning loader never ends);
 * the media player knows the app's raw sounds, as a device's player can play them. settle() lets
 * the clock run; touch() and screenOf() are the finger and the eye of the start command and the
 * tests, and the other inputs (keys, holds, double taps, two fingers, shakes) are the device's.
 * device() gives the device what the start command's user has: an accelerometer, English voice
 * data and the barcode scanner app, whose pictures of codes codeImage() and scan() stand for.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import app.game.gesture.HexGRIDRenderer;
import app.game.gesture.SceneCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Host {

    private static final long FRAME_MILLIS = 16;
    private static Bitmap frame;

    private Host() {
    }

    /** Sets the display up; call it at the start of each run. */
    public static void start() {
        ShadowView.setUseRealViewAnimations(true);
        final Handler display = new Handler(Looper.getMainLooper());
        // Every window is redrawn each 16 ms of the clock, whether or not anything was
        // invalidated, where a device draws a frame only when a change asks for one, on its vsync.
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
                // Each raw sound gets a length of 1000 ms and no preparation delay, whatever the
                // file holds, unlike a device's player, which reports the sound's own duration.
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw.getInt(null)),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's accelerometer, English voice data and barcode scanner app (its scan and encode). */
    public static void device() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        installScanner("com.google.zxing.client.android.SCAN");
        installScanner("com.google.zxing.client.android.ENCODE");
    }

    /** Installs the barcode scanner app for an action of its. */
    public static void installScanner(String action) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        // Only an intent match is registered and no activity by this name exists, so starting a
        // scan shows no scanner.
        scanner.activityInfo.name = "ScannerActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, scanner);
    }

    /** A QR code of a text, black on white, as the scanner app shows the code that it encodes. */
    public static Bitmap codeImage(String text, int size) throws WriterException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (code.get(x, y)) {
                        bitmap.setPixel(x, y, 0xFF000000);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * The scanner app's answer to a scan of a picture: SCAN_RESULT is the text of the code in the
     * picture and SCAN_RESULT_FORMAT its format; null where the picture holds no code.
     */
    public static Intent scan(File picture) throws IOException {
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(picture)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            return new Intent().putExtra("SCAN_RESULT", code.getText())
                    .putExtra("SCAN_RESULT_FORMAT", code.getBarcodeFormat().toString());
        } catch (NotFoundException e) {
            return null;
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
                    // The drawing goes into one off-screen bitmap that nothing shows or reads,
                    // where a device puts each window on the screen.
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
            // A drag is sent as just two moves, both stamped with the clock's current time and so
            // with no time between them, where a finger sends a steady stream of moves.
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

    /** A key pressed and let go, as the device sends it to the focused window. */
    public static void key(Window.Callback window, int code) {
        long down = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        window.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** Two taps within the double-tap time. */
    public static void doubleTap(View view, float x, float y) {
        touch(view, x, y);
        settle(100);
        touch(view, x, y);
    }

    /** A long press: down, held past the long-press time (a list counts it from its tap time), and up. */
    public static void hold(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, x, y);
        settle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        send(view, down, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Two fingers on either side of a point move apart to a factor times their distance and a
     * shift sideways, then lift.
     */
    public static void pinch(View view, float cx, float cy, float factor, float shift) {
        float d = 40;
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, cx - d, cy);
        send2(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d, cx + d, cy);
        send2(view, down, MotionEvent.ACTION_MOVE, cx - d, cx + d, cy);
        send2(view, down, MotionEvent.ACTION_MOVE, cx + shift - d * factor, cx + shift + d * factor, cy);
        send2(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + shift - d * factor, cx + shift + d * factor, cy);
        send(view, down, MotionEvent.ACTION_UP, cx + shift - d * factor, cy);
    }

    private static void send2(View view, long downTime, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The accelerometer's readings of a shake: strong movements one after the other. */
    public static void shake() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {i % 2 == 0 ? 15f : -15f, 0f, 9.8f}).build());
            settle(50);
        }
    }

    /** Lets the clock run for a moment. */
    public static void settle() {
        settle(500);
    }

    /**
     * Lets the clock run for some milliseconds, so that layout, frames and posted work happen. As
     * on a device, the clock moves on while the tasks run, a millisecond each, so that work that
     * posts itself again until its time is up (a gallery's scroll) ends.
     */
    public static void settle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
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
