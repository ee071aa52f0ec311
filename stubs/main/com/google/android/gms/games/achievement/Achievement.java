/*
 * Stand-in for Google Play Games' Achievement entry, which no public registry serves. The games
 * stand-in (c.a.a.a.h.a_2) builds one for each achievement id that it keeps.
 */
package com.google.android.gms.games.achievement;

public class Achievement {

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String id;
    private final int type;
    private final int state;
    private final int currentSteps;

    public Achievement(String id, int type, int state, int currentSteps) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    /** The display name; this stand-in names an achievement by its id. */
    public String getName() {
        return id;
    }

    /** The achievement id. */
    public String n() {
        return id;
    }

    /** The current steps of an incremental achievement. */
    public int e0() {
        return currentSteps;
    }
}
