/*
 * Stand-in for the Google Play services API client, which no public registry serves. connect (d)
 * signs a local player in and reports onConnected on the main looper; the scores, achievement
 * steps and unlocks that the games stand-in (c.a.a.a.h.a_2) receives are kept here, in memory.
 */
package c.a.a.a.e.k;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class f {

    /** Connection callbacks: a is onConnected, b is onConnectionSuspended. */
    public interface b_2 {
        void a(android.os.Bundle connectionHint);

        void b(int cause);
    }

    /** Connection failure listener. */
    public interface c_2 {
        void c(com.google.android.gms.common.ConnectionResult result);
    }

    /** Builder of the client. */
    public static class a_2 {
        final Context context;
        final List<Object> apis = new ArrayList<>();
        b_2 connectionCallbacks;
        c_2 failedListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Adds an API. */
        public a_2 a(Object api) {
            apis.add(api);
            return this;
        }

        /** Adds a scope. */
        public a_2 d(Object scope) {
            apis.add(scope);
            return this;
        }

        public a_2 b(b_2 callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public a_2 c(c_2 listener) {
            failedListener = listener;
            return this;
        }

        public f e() {
            return new f(this);
        }
    }

    public static final String LOCAL_PLAYER_NAME = "Local player";

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final b_2 connectionCallbacks;
    final c_2 failedListener;
    boolean connected;
    boolean connecting;
    Player player;

    /** Best submitted score per leaderboard id. */
    public final Map<String, Long> scores = new HashMap<>();
    /** Steps per incremental achievement id. */
    public final Map<String, Integer> steps = new HashMap<>();
    /** Unlocked achievement ids. */
    public final Set<String> unlocked = new HashSet<>();

    f(a_2 builder) {
        connectionCallbacks = builder.connectionCallbacks;
        failedListener = builder.failedListener;
    }

    /** Connects: signs the local player in and reports onConnected on the main looper. */
    public void d() {
        // Connecting never fails here: failedListener is never called, unlike in Google Play
        // services, where signing in can fail and report a ConnectionResult. A second call made
        // while connecting or connected does nothing, and the callback runs only once the main
        // looper runs the posted task.
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                player = new Player(LOCAL_PLAYER_NAME);
                if (connectionCallbacks != null) {
                    connectionCallbacks.a(null);
                }
            }
        });
    }

    /** Disconnects the signed-in player. */
    public void e() {
        // Disconnecting does not clear scores, steps or unlocks; they stay in this object until it
        // is dropped.
        connected = false;
        player = null;
    }

    /** Whether a player is connected. */
    public boolean l() {
        return connected;
    }

    /** Whether a connection is under way. */
    public boolean m() {
        return connecting;
    }

    /** The signed-in player, or null. */
    public Player player() {
        return player;
    }

    /** Delivers a result to a callback on the main looper. */
    <R> void deliver(final j<R> callback, final R result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
