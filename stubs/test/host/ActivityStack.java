/*
 * Stand-in for Android's activity stack, which Robolectric does not keep: the screens of the start
 * command, top first. A started screen is created, started and resumed, and the one it covers is
 * paused and stopped. A screen that finishes is paused, stopped and destroyed; the one below comes
 * back (restart, start), gets the results of the screens it had started for a result, with the
 * request code it used, and resumes. What the screens start or finish in these calls is followed
 * until nothing changes. A started intent that no activity of the app takes opens an app outside,
 * which covers the screen that started it until back (or, for the barcode scanner's scan, a scan)
 * answers it. After a step of its own (answer, changePreference), the caller follows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class ActivityStack {

    /** A screen: an activity of the app, or an app outside (no controller). */
    public static final class Screen {
        public final Intent intent;
        final int requestCode;
        final Screen resultTo;
        ActivityController<? extends Activity> controller;
        boolean paused;
        boolean stopped;
        /** Results waiting for this screen to come back: request code, result code, data. */
        final List<Object[]> results = new ArrayList<>();

        Screen(Intent intent, int requestCode, Screen resultTo) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.resultTo = resultTo;
        }

        public Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    /** Robolectric keeps the started intents of all activities in one place, which any activity's shadow reads. */
    private ShadowActivity starts;

    public Screen top() {
        return screens.peek();
    }

    public boolean isEmpty() {
        return screens.isEmpty();
    }

    /** Starts the app with an intent and follows what its first screen does. */
    public void launch(Intent intent) throws ClassNotFoundException {
        start(intent, -1, null);
        follow();
    }

    /** Follows what the screens started and finished until nothing changes. */
    public void follow() throws ClassNotFoundException {
        for (boolean changed = true; changed; ) {
            Host.settle();
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next = starts.getNextStartedActivityForResult(); next != null;
                    next = starts.getNextStartedActivityForResult()) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult next : started) {
                // Each intent is taken as started by the screen on top when it is pushed, which
                // after the first is the screen just started; Android gives a result back to the
                // activity that asked for it.
                start(next.intent, next.requestCode, top());
                changed = true;
            }
            for (Screen screen : new ArrayList<>(screens)) {
                if (screen.controller != null && screen.activity().isFinishing()) {
                    finishActivity(screen);
                    changed = true;
                }
            }
        }
    }

    /** The top screen is answered: an app outside closes with this result. */
    public void answer(int resultCode, Intent data) {
        finish(top(), resultCode, data);
    }

    /**
     * The app's preference file is changed from outside while the app is in the background: the
     * top screen is paused and stopped, and comes back after the change.
     */
    public void changePreference(String key, String value) {
        Screen top = top();
        if (top.controller != null) {
            top.controller.pause().windowFocusChanged(false).stop();
            top.paused = top.stopped = true;
        }
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
        if (top.controller != null) {
            comeBack(top);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, Screen from) throws ClassNotFoundException {
        Screen covered = top();
        // Every start pushes a new screen, and launch modes and flags such as
        // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are not read, unlike Android.
        Screen screen = new Screen(intent, requestCode, from);
        Context app = RuntimeEnvironment.getApplication();
        if (covered != null && covered.controller != null && !covered.paused) {
            covered.controller.pause();
            covered.paused = true;
        }
        screens.push(screen);
        // Only an explicit intent naming this app's package opens an activity; an implicit intent
        // goes outside even where the app's own manifest has a filter for it, which Android would
        // resolve to that activity.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screen.controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
            starts = shadowOf(screen.activity());
        } else {
            System.out.println("Started outside the app: " + intent);
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
        }
        if (covered != null && covered.controller != null) {
            if (covered.activity().isFinishing()) {
                finishActivity(covered);
            } else if (!covered.stopped) {
                covered.controller.windowFocusChanged(false).stop();
                covered.stopped = true;
            }
        }
    }

    /** Closes a screen of the app with the result that its activity set. */
    private void finishActivity(Screen screen) {
        finish(screen, shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
    }

    /** Closes a screen; its result waits for the screen that asked for it. */
    private void finish(Screen screen, int resultCode, Intent data) {
        boolean wasTop = screen == top();
        if (screen.controller != null && !screen.paused) {
            screen.controller.pause();
        }
        screens.remove(screen);
        if (screen.requestCode >= 0 && screens.contains(screen.resultTo)) {
            screen.resultTo.results.add(new Object[] {screen.requestCode, resultCode, data});
        }
        if (wasTop && top() != null && top().controller != null) {
            comeBack(top());
        }
        if (screen.controller != null) {
            if (!screen.stopped) {
                screen.controller.windowFocusChanged(false).stop();
            }
            screen.controller.destroy();
        }
    }

    /** A stopped screen comes back to the top: restart, start, its results, resume. */
    private static void comeBack(Screen screen) {
        screen.controller.restart();
        for (Object[] result : screen.results) {
            shadowOf(screen.activity()).callOnActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
        }
        screen.results.clear();
        screen.controller.resume().windowFocusChanged(true);
        screen.paused = screen.stopped = false;
    }
}
