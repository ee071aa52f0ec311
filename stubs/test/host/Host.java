/*
 * Host set-up for Robolectric, which stands in for the device: the display draws a frame each
 * 16 ms of the clock, as a device does, instead of drawing frames back to back until every view
 * animation has ended (the game's spinning loader never ends); the media player knows the app's raw
 * sounds, as a device's player can play them. settle() lets the clock run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

public final class Host {

    private Host() {
    }

    /** Sets the display up; call it at the start of each run. */
    public static void start() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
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

    /** Lets the clock run for a moment, so that layout, frames and posted work happen. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
