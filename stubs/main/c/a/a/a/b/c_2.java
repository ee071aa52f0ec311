/*
 * Stand-in for the Google Analytics uncaught-exception reporter, which no public registry serves:
 * sends the exception to the tracker, then hands it on to the previous handler.
 */
package c.a.a.a.b;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class c_2 implements Thread.UncaughtExceptionHandler {

    private final j tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private i parser;

    public c_2(j tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
        this.parser = new i(context, null);
    }

    /** Sets the exception parser. */
    public void a(i parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", "exception");
        hit.put("description", parser.describe(thread.getName(), throwable));
        hit.put("fatal", "true");
        tracker.Y(hit);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
