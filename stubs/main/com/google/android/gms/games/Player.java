/*
 * Stand-in for Google Play Games' Player, which no public registry serves: the signed-in player of
 * the games stand-in (c.a.a.a.e.k.f).
 */
package com.google.android.gms.games;

public class Player {

    private final String displayName;

    public Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
