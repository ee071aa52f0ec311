/*
 * Holds the app's audio state in static fields: a sound pool with six preloaded effects, one
 * looping music player, a text-to-speech engine and the vibrator. initialize must run before
 * playSound or vibrate, because it is what fills soundPool, soundIds and vibrator. It does that
 * only while context is null, so repeated calls do nothing until cleanUp clears context again. The
 * enabled flags are set from outside and checked on each play, stop or speak call. The
 * TextToSpeech engine is handed in through setTts rather than created here.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import achievements.TantrixTracker;
import app.quatalor.Quiz;

public final class SoundManager {
    public static final String TAG = SoundManager.class.getSimpleName();

    public static Context context;
    public static SoundPool soundPool;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean speechEnabled;
    public static TextToSpeech tts;
    public static int soundIds[];
    public static MediaPlayer musicPlayer;
    public static int currentMusic;
    public static Vibrator vibrator;

    /**
     * Stops music first, then unloads each pooled sound before releasing the pool. Every field is
     * nulled, so a later initialize call sees context == null and rebuilds everything.
     */
    public static synchronized void cleanUp() {
        Log.v(TAG, "SoundManager.cleanUp");
        stopMusic();
        if (soundPool != null) {
            for (int i = 0; i < soundIds.length; i++) {
                soundPool.unload(soundIds[i]);
            }
            soundPool.release();
            soundPool = null;
        }
        soundIds = null;
        // stopMusic leaves the player alone when music is disabled, so this release covers that
        // case.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            Log.d(TAG, "TTS Destroyed");
            tts = null;
        }
        context = null;
    }

    /**
     * Only works after initialize, since vibrator is assigned there and nulled again by cleanUp.
     */
    public static void vibrate(int millis) {
        vibrator.vibrate(millis);
    }

    public static synchronized boolean getMusicEnabled() {
        return musicEnabled;
    }

    public static synchronized boolean getSoundEnabled() {
        return soundEnabled;
    }

    public static synchronized boolean getSpeechEnabled() {
        return speechEnabled;
    }

    public static void initialize(Context c) {
        Log.v(TAG, "initSoundManager, context = " + c + "_context = " + context);
        if (context == null) {
            context = c;
            // At most 6 streams play at once, on the music stream. The six slots
            // of soundIds match the six sounds loaded below.
            SoundManager.soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
            SoundManager.soundIds = new int[6];
            SoundManager.soundIds[0] = SoundManager.soundPool.load(c, R.raw.shaking, 1);
            SoundManager.soundIds[1] = SoundManager.soundPool.load(c, R.raw.pulling, 1);
            SoundManager.soundIds[2] = SoundManager.soundPool.load(c, R.raw.puttingdown, 1);
            SoundManager.soundIds[3] = SoundManager.soundPool.load(c, R.raw.won, 1);
            SoundManager.soundIds[4] = SoundManager.soundPool.load(c, R.raw.lose, 1);
            SoundManager.soundIds[5] = SoundManager.soundPool.load(c, R.raw.click, 1);
            SoundManager.vibrator = (Vibrator) SoundManager.context.getSystemService(
                    Context.VIBRATOR_SERVICE);
        }
    }

    public static synchronized boolean isMusicPlaying() {
        return musicPlayer != null && musicPlayer.isPlaying();
    }

    /**
     * Starts looping music at 70% volume unless resId is already the current track with a live
     * player. Example: the menu track is playing and resId is a different track, so the old player
     * is stopped and released, a new one is created for resId and started. A resId of 0 changes
     * nothing. When music is disabled, currentMusic is still updated, so a later call with the
     * same resId and no player will start it.
     */
    public static synchronized void playMusic(int resId) {
        Log.v(TAG, "playMusic, _actualMusic!!!=" + currentMusic);
        Log.v(TAG, "playMusic, music!!!=" + resId);
        if (resId != 0) {
            if ((getMusicEnabled() && currentMusic != resId) || (getMusicEnabled() && musicPlayer == null)) {
                if (musicPlayer != null && musicPlayer.isPlaying()) {
                    stopMusic();
                }
                if (musicPlayer == null) {
                    musicPlayer = MediaPlayer.create(context, resId);
                }
                musicPlayer.setVolume(0.7f, 0.7f);
                musicPlayer.setLooping(true);
                musicPlayer.start();
            }
            currentMusic = resId;
        }
    }

    /**
     * resId is an index into soundIds (0 to 5, in the load order of initialize), not an Android
     * resource id. The sound plays at full volume on both channels, priority 1, with no loop and
     * normal rate.
     */
    public static void playSound(int resId) {
        if (SoundManager.getSoundEnabled()) {
            soundPool.play(soundIds[resId],
                    1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /**
     * The hint read is reported to the tracker only when an engine is set; whether anything is
     * spoken still depends on speechEnabled inside speak.
     */
    public static synchronized void speakResourceWithFeedback(Context context, int resourceId, Quiz quiz) {
        if (tts != null) {
            TantrixTracker.getInstance().sendReadHints(quiz);
            String toSpeak = context.getString(resourceId);
            SoundManager.speak(toSpeak);
        }
    }

    public static synchronized void setMusicEnabled(boolean _musicEnabled) {
        musicEnabled = _musicEnabled;
    }

    public static synchronized void setTts(TextToSpeech _tts) {
        tts = _tts;
    }

    public static synchronized void setSoundEnabled(boolean _soundEnabled) {
        soundEnabled = _soundEnabled;
    }

    public static synchronized void setSpeechEnabled(boolean _speechEnabled) {
        speechEnabled = _speechEnabled;
    }

    public static synchronized void speakResource(Context context, int resourceId) {
        String toSpeak = context.getString(resourceId);
        speak(toSpeak);
    }

    /**
     * Cuts off any utterance in progress, then speaks only if speech is enabled, an engine is set
     * and ensureTtsLanguage returns true. Queue mode 0 is TextToSpeech.QUEUE_FLUSH, which drops
     * anything already queued.
     */
    public static synchronized void speak(String toSpeak) {
        if (SoundManager.getSpeechEnabled()) {
            if (tts != null) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
                if (TQUIZApplication.ensureTtsLanguage()) {
                    tts.speak(toSpeak, 0, null);
                }
            }
        }
    }

    /**
     * Does nothing when music is disabled, so in that case the player survives this call.
     */
    public static synchronized void stopMusic() {
        if (getMusicEnabled()) {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            }
        }
    }
}
