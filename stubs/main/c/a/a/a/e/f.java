/*
 * Stand-in for Google Play services' availability check, which no public registry serves: the
 * stand-in services are always available.
 */
package c.a.a.a.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class f {

    private f() {
    }

    /** The availability of the services for a context. */
    public static int e(Context context) {
        // This always gives SUCCESS, whatever the device, whereas the real check reports services
        // that are missing or out of date.
        return ConnectionResult.SUCCESS;
    }

    /** The error dialog for an error code. */
    public static Dialog l(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
