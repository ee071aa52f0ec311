/*
 * Stand-in for Google Play services' ConnectionResult, which no public registry serves. Only the
 * members this project calls are here; it also serves as the status of the games stand-in's results.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /** Whether a resolution can be started for this result. */
    public boolean v0() {
        return errorCode != SUCCESS && resolution != null;
    }

    /** Starts the resolution for a result with the given request code. */
    public void x0(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (v0()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    /** The error code, SUCCESS when there is none. */
    public int s0() {
        return errorCode;
    }

    /**
     * Google Play services' toString also gives the resolution and the message, while this one
     * gives only the code.
     */
    @Override
    public String toString() {
        return "ConnectionResult{code=" + errorCode + "}";
    }
}
