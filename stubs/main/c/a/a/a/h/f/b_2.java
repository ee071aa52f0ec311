/*
 * Stand-in for Google Play Games' achievement results, which no public registry serves.
 */
package c.a.a.a.h.f;

import com.google.android.gms.common.ConnectionResult;

public final class b_2 {

    private b_2() {
    }

    /** The result of loading the achievements. */
    public interface a_2 {
        /** The status. */
        ConnectionResult o0();

        /** The achievements. */
        c.a.a.a.e.m.a_2 L();
    }
}
