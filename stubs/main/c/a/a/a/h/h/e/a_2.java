/*
 * Stand-in for Google Play Games' result of loading one leaderboard score, which no public
 * registry serves.
 */
package c.a.a.a.h.h.e;

import com.google.android.gms.common.ConnectionResult;

public interface a_2 {

    /** The status. */
    ConnectionResult o0();

    /** The player's score, or null when none was submitted. */
    Score P();

    /** A leaderboard score. */
    final class Score {
        private final long rawScore;

        public Score(long rawScore) {
            this.rawScore = rawScore;
        }

        /** The raw score. */
        public long I() {
            return rawScore;
        }
    }
}
