/*
 * Stand-in for the Google Analytics event builder, which no public registry serves.
 */
package c.a.a.a.b;

import java.util.HashMap;
import java.util.Map;

public class e {

    private final Map<String, String> hit = new HashMap<>();

    public e() {
        // Plain keys are used here, unlike Google Analytics, whose builders use parameter keys
        // such as &t.
        hit.put("type", "event");
    }

    /** Sets the category. */
    public e d(String category) {
        hit.put("category", category);
        return this;
    }

    /** Sets the action. */
    public e c(String action) {
        hit.put("action", action);
        return this;
    }

    /** Sets the label. */
    public e e(String label) {
        hit.put("label", label);
        return this;
    }

    /** Builds the hit. */
    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
