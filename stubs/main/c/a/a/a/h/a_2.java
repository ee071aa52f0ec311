/*
 * Stand-in for the Google Play Games API, which no public registry serves. Achievement steps,
 * unlocks and leaderboard scores are kept in the client stand-in (c.a.a.a.e.k.f), the best score
 * per leaderboard; loading answers from what was kept. The show-intents are plain Intents.
 */
package c.a.a.a.h;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class a_2 {

    /** The games API. */
    public static final Object f = "games.API";
    /** The games scope. */
    public static final Object d = "games.SCOPE";

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final ConnectionResult OK = new ConnectionResult(ConnectionResult.SUCCESS, null);

    private a_2() {
    }

    /** Achievements. */
    public static final class h {
        private h() {
        }

        /** The intent that shows the achievements. */
        public static Intent c(c.a.a.a.e.k.f client) {
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }

        /** Loads the achievements that were kept. */
        public static c.a.a.a.e.k.g<c.a.a.a.h.f.b_2.a_2> a(c.a.a.a.e.k.f client, boolean forceReload) {
            final List<Achievement> entries = new ArrayList<>();
            // Only achievements that were incremented or unlocked are listed here; Play Games
            // lists every achievement that the game defines.
            for (Map.Entry<String, Integer> e : client.steps.entrySet()) {
                int state = client.unlocked.contains(e.getKey()) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
                entries.add(new Achievement(e.getKey(), Achievement.TYPE_INCREMENTAL, state, e.getValue()));
            }
            for (String id : client.unlocked) {
                if (!client.steps.containsKey(id)) {
                    entries.add(new Achievement(id, Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0));
                }
            }
            return new c.a.a.a.e.k.g<c.a.a.a.h.f.b_2.a_2>(client, new c.a.a.a.h.f.b_2.a_2() {
                @Override
                public ConnectionResult o0() {
                    return OK;
                }

                @Override
                public c.a.a.a.e.m.a_2 L() {
                    return new c.a.a.a.e.m.a_2(entries);
                }
            });
        }

        /** Increments an achievement by a number of steps. */
        public static void b(c.a.a.a.e.k.f client, String id, int numSteps) {
            Integer current = client.steps.get(id);
            // Steps grow without a cap and never unlock the achievement here, unlike Play Games,
            // which unlocks an incremental achievement once its steps reach its total.
            client.steps.put(id, (current == null ? 0 : current) + numSteps);
        }

        /** Unlocks an achievement. */
        public static void d(c.a.a.a.e.k.f client, String id) {
            client.unlocked.add(id);
        }
    }

    /** Leaderboards. */
    public static final class i {
        private i() {
        }

        /** The intent that shows all leaderboards. */
        public static Intent c(c.a.a.a.e.k.f client) {
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }

        /** Submits a score; the best one per leaderboard is kept. */
        public static void b(c.a.a.a.e.k.f client, String leaderboardId, long score) {
            Long best = client.scores.get(leaderboardId);
            // Here a higher score always counts as better, and timeSpan and collection are ignored
            // when loading; Play Games leaderboards may rank lower scores first and keep a best
            // score per time span.
            if (best == null || score > best) {
                client.scores.put(leaderboardId, score);
            }
        }

        /** Loads the player's kept score of a leaderboard. */
        public static c.a.a.a.e.k.g<c.a.a.a.h.h.e.a_2> a(c.a.a.a.e.k.f client, String leaderboardId, int timeSpan, int collection) {
            final Long best = client.scores.get(leaderboardId);
            return new c.a.a.a.e.k.g<c.a.a.a.h.h.e.a_2>(client, new c.a.a.a.h.h.e.a_2() {
                @Override
                public ConnectionResult o0() {
                    return OK;
                }

                @Override
                public Score P() {
                    return best == null ? null : new Score(best);
                }
            });
        }
    }

    /** Players. */
    public static final class j {
        private j() {
        }

        /** The signed-in player, or null. */
        public static Player a(c.a.a.a.e.k.f client) {
            return client.player();
        }
    }
}
