/*
 * Stand-in for a Google Analytics tracker, which no public registry serves: a hit is logged, and
 * kept for reading back.
 */
package c.a.a.a.b;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class j {

    private final String trackingId;
    /** The hits sent so far. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    public j(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sends a hit. */
    public void Y(Map<String, String> hit) {
        // The hit is only logged and kept, never sent over the network, unlike in Google
        // Analytics.
        hits.add(hit);
        Log.i("Analytics", trackingId + " " + hit);
    }
}
