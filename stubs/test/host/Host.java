/*
 * Host set-up for Robolectric, which stands in for the device: the display draws a frame each
 * 16 ms of the clock, as a device does, instead of drawing frames back to back until every view
 * animation has ended (the game's spinning loader never ends). settle() lets the clock run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

public final class Host {

    private Host() {
    }

    /** Sets the display up; call it at the start of each run. */
    public static void start() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Lets the clock run for a moment, so that layout, frames and posted work happen. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
