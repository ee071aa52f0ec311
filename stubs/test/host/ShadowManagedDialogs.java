/*
 * Stand-in for the managed dialogs of the device's activities: Robolectric's own showDialog calls
 * onCreateDialog(id) and onPrepareDialog(id, dialog), where Android calls the forms that take the
 * arguments bundle, which the app overrides. This shadow runs Android's own code instead.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(AndroidDialogs.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(AndroidDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(AndroidDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(AndroidDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface AndroidDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
