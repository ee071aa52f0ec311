/*
 * Plays quizzes on the game screen through GameDriver. It covers board setup, solving by dragging,
 * rule refusals, taps, zoom and pan gestures, score keeping, level completion, hints, menu
 * toggles, reset by menu or shake, sharing, the colour panel, keys, and saving on pause. A move is
 * an int array of tile number, two grid indices and turns, as QuizSolver produces and as the last
 * test reads back. Results and settings are checked in the shared preferences, keyed for example
 * "1.1.score" for level 1, quiz 1.
 */
package angel.tantrix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.hex.Cell;
import app.hex.Color;
import app.hex.HexBoard;
import app.hex.RingState;
import app.hex.Score;
import app.quatalor.LevelCache;
import host.Host;
import support.AppTestCase;
import support.GameDriver;
import support.Progress;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

public class GameScreenTest extends AppTestCase {

    private static void enableSpeech() {
        // Speech is enabled by preference, and the stored audio states are applied before any game
        // is opened.
        TQUIZApplication.getInstance().setBooleanPref(PropertyTags.TTS_STATE, true);
        TQUIZApplication.getInstance().applyAudioStates();
        // the device has English voice data
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
    }

    private static String spoken() {
        // Reads the last text spoken by SoundManager's static TTS engine, as Robolectric recorded
        // it.
        ShadowTextToSpeech tts = shadowOf(app.audio.SoundManager.tts);
        return tts.getLastSpokenText();
    }

    @Test
    public void playShowsTheBoardItsLooseTilesTheRunningClockAndTheLabel() {
        GameDriver game = GameDriver.playFromMainMenu();
        assertEquals("Warm-up #1", game.text(R.id.game_textview_quizid));
        HexBoard grid = game.renderer().quizScene.state.grid;
        // Quiz 1 of level 1 is a board of size 2 whose cell 2,2 holds the fixed tile 14, with two
        // loose tiles.
        assertEquals(2, grid.getSize().x);
        assertEquals(14, grid.cells[2][2].getTile().getNumber());
        assertEquals(2, game.renderer().quizScene.state.cells.size());
        assertTrue(game.shown(R.id.game_textview_clock));
        // After three seconds of idle time the clock has moved off 00:00.
        game.idle(Duration.ofSeconds(3));
        assertNotEquals("00:00", game.text(R.id.game_textview_clock));
    }

    @Test
    public void quizOneIsSolvedByDraggingItsTilesAndContinueOpensQuizTwo() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.solve();

        // Once the quiz is solved no loose tile remains, and the end panel shows the score in
        // points. Continue hides the panel and loads quiz 2.
        assertTrue(game.renderer().quizScene.state.cells.isEmpty());
        assertTrue(game.shown(R.id.game_layout_end));
        assertTrue(game.text(R.id.gameend_textview_score).endsWith("points"));
        game.click(R.id.gameend_button_continue);
        assertFalse(game.shown(R.id.game_layout_end));
        assertEquals("Warm-up #2", game.text(R.id.game_textview_quizid));
    }

    @Test
    public void aMoveThatBreaksARuleIsRefusedWithTheRuleAsAToastAndSpoken() {
        enableSpeech();
        GameDriver game = GameDriver.playFromMainMenu();
        // tile 4 turned twice and placed right of the fixed tile leaves no rotation of tile 8 that fits on its left
        game.play(java.util.Collections.singletonList(new int[] {4, 2, 1, 2}));
        // Tile 8 is dropped on cell 1,1 and the move is refused, so one loose tile remains. The
        // toast, which starts with the broken-rule text, matches what was spoken.
        Cell eight = game.looseTile(8);
        game.drag(game.screenOf(eight), game.screenOf(1, 1));

        assertEquals(1, game.renderer().quizScene.state.cells.size());
        assertTrue(toast().startsWith(game.activity.getString(R.string.broken_rule)));
        assertEquals(toast(), spoken());
    }

    @Test
    public void aShortTapTurnsALooseTile() {
        GameDriver game = GameDriver.playFromMainMenu();
        Cell tile = game.renderer().quizScene.state.cells.values().iterator().next();
        int offset = tile.getTile().getOffset();
        game.tap(game.screenOf(tile));
        // A tap turns the tile one step of six and wraps around, so offset 5 becomes 0.
        assertEquals((offset + 1) % 6, tile.getTile().getOffset());
    }

    @Test
    public void twoFingersZoomWithinTheLimitAndPanAndADoubleTapResetsTheView() {
        GameDriver game = GameDriver.playFromMainMenu();
        // The scale fitted at start is the reference for every check below.
        float fitted = game.renderer().sceneState.scale;

        // A 1.5 spread multiplies the scale by 1.5 within 5 percent. For a fitted scale of 2, that
        // is about 3.0, plus or minus 0.1.
        game.pinch(1.5f, 0);
        assertEquals(fitted * 1.5f, game.renderer().sceneState.scale, fitted * 0.05f);
        // Factor 1 with a 30 offset pans without changing the scale, and a factor of 10 is clamped
        // at zoomLimit.
        game.pinch(1f, 30);
        assertTrue(game.renderer().sceneState.panOffset.length() > 1);
        assertEquals(fitted * 1.5f, game.renderer().sceneState.scale, fitted * 0.05f);
        game.pinch(10f, 0);
        assertTrue(game.renderer().sceneState.scale <= game.renderer().sceneState.zoomLimit);

        // A point 5 px in from the left and from viewport[3] serves as an empty spot. A down and
        // up there, 100 ms of idle and a second tap make a double tap, which restores the fitted
        // scale and zero pan.
        PointF empty = new PointF(5, game.renderer().sceneState.viewport[3] - 5);
        long down = SystemClock.uptimeMillis();
        game.touch(down, MotionEvent.ACTION_DOWN, empty);
        game.touch(down, MotionEvent.ACTION_UP, empty);
        game.idle(Duration.ofMillis(100));
        game.tap(empty);
        assertEquals(fitted, game.renderer().sceneState.scale, fitted * 0.01f);
        assertEquals(0f, game.renderer().sceneState.panOffset.x, 0.001f);
    }

    @Test
    public void aBetterResultIsKeptAndAWorseOneIsNot() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.solve();
        // The best result is stored as a serialized Score under "1.1.score" together with the
        // solution, and the level's scoreboard shows the same score.
        Score best = Score.parse(prefs().getString("1.1.score", ""));
        assertTrue(best.isCompleted());
        assertTrue(best.getScore() > 0);
        assertFalse(prefs().getString("1.1.solution", "").isEmpty());
        assertEquals(best.getScore(), LevelCache.getInstance(game.activity).getLevel("1").getScoreboard().getScore());
        assertEquals(game.activity.getString(R.string.table_new_record), game.text(R.id.gameend_result_text));

        // the same quiz again, more slowly
        game.click(R.id.gameend_button_reset_game);
        // Reset puts both tiles back. Solving again 90 seconds later scores worse, shows the
        // too-bad text and leaves the stored score as it was.
        assertEquals(2, game.renderer().quizScene.state.cells.size());
        game.idle(Duration.ofSeconds(90));
        game.solve();
        assertEquals(game.activity.getString(R.string.table_too_bad), game.text(R.id.gameend_result_text));
        assertEquals(best.serialize(), prefs().getString("1.1.score", ""));
    }

    @Test
    public void completingALevelToastsTheUnlockAndOpensTheLevelEndWhoseReturnGoesOn() {
        // Quizzes 2 and 3 are already done, so solving quiz 1 completes level 1 and the toast
        // names the newly unlocked Easy level.
        Progress.complete("1", "2", 50, 1);
        Progress.complete("1", "3", 50, 1);
        GameDriver game = GameDriver.playFromMainMenu();
        game.solve();
        assertEquals("Easy " + game.activity.getString(R.string.level_next_level_unlocked), toast());

        game.click(R.id.gameend_button_continue);
        // Continue after the level's last quiz starts the level end with LEVEL_ID 1. Its OK result
        // moves the game on to Easy #1.
        Intent levelEnd = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(LevelEndActivity.class.getName(), levelEnd.getComponent().getClassName());
        assertEquals(1, levelEnd.getIntExtra("LEVEL_ID", 0));

        shadowOf(game.activity).receiveResult(levelEnd, Activity.RESULT_OK, null);
        game.pause();
        assertEquals("Easy #1", game.text(R.id.game_textview_quizid));
    }

    @Test
    public void achievementsEarnedBySolvingShowAsIcons() {
        GameDriver game = GameDriver.playFromMainMenu();
        // Both warm-up achievements are stepped by 2 beforehand, so solving quiz 1 brings each to
        // 3. That unlocks both and puts two icons on the end panel.
        achievements.LocalAchievementDB.getInstance().incrementAchievement(achievements.Achievement.WARM_UP_LEVEL_SOLVED, 2);
        achievements.LocalAchievementDB.getInstance().incrementAchievement(achievements.Achievement.WARM_UP_LEVEL_PERFECT, 2);
        game.solve();
        LinearLayout icons = game.activity.findViewById(R.id.gameend_achievements);
        assertEquals(2, icons.getChildCount());
        assertTrue(achievements.LocalAchievementDB.getInstance().findRecord(achievements.Achievement.WARM_UP_LEVEL_SOLVED).isUnlocked());
    }

    @Test
    public void theReturnFromTheLastLevelEndOpensTheCredits() {
        // With all quizzes completed, an OK result from the level end started with this request
        // code makes the game open the credits.
        Progress.completeAllQuizzes();
        GameDriver game = GameDriver.playFromMainMenu();
        Intent levelEnd = new Intent(game.activity, LevelEndActivity.class);
        game.activity.startActivityForResult(levelEnd, 19790412);
        shadowOf(game.activity).receiveResult(shadowOf(game.activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent credits = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Credits.class.getName(), credits.getComponent().getClassName());
    }

    @Test
    public void theHintButtonShowsTheQuizHintsInTurnAndSpeaksThem() {
        enableSpeech();
        GameDriver game = GameDriver.playFromMainMenu();
        // The first press shows hint_match_colors and speaks the same text.
        game.click(R.id.game_button_hint);
        assertTrue(game.shown(R.id.game_layout_hint));
        String hint = game.activity.getString(R.string.hint_match_colors);
        assertEquals(hint, game.text(R.id.gamehint_textview_hint));
        assertEquals(hint, spoken());
        // quiz 1 has one hint: the next press closes the panel
        game.click(R.id.game_button_hint);
        assertFalse(game.shown(R.id.game_layout_hint));
    }

    @Test
    public void theGameMenuSwitchesMusicAndSoundAndSavesThem() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.click(R.id.game_button_menu);
        assertTrue(game.shown(R.id.game_layout_menu));
        // Each toggle flips the SoundManager state, swaps the on button for the off one and saves
        // MUSIC_STATE or SOUND_STATE.
        game.click(R.id.gamemenu_button_music_on);
        assertTrue(app.audio.SoundManager.getMusicEnabled());
        assertTrue(game.shown(R.id.gamemenu_button_music_off));
        game.click(R.id.gamemenu_button_sound_on);
        assertTrue(app.audio.SoundManager.getSoundEnabled());
        assertTrue(prefs().getBoolean("MUSIC_STATE", false) && prefs().getBoolean("SOUND_STATE", false));
        game.click(R.id.gamemenu_button_sound_off);
        assertFalse(prefs().getBoolean("SOUND_STATE", true));
        game.click(R.id.gamemenu_button_continue);
        assertFalse(game.shown(R.id.game_layout_menu));
    }

    @Test
    public void resetFromTheMenuOrByShakingPutsThePlacedTilesBack() {
        SensorManager sensors = (SensorManager) TQUIZApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the game is opened, ahead of the shake used below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        GameDriver game = GameDriver.playFromMainMenu();
        List<int[]> moves = support.QuizSolver.solve(game.renderer().quizScene.state.grid, game.renderer().quizScene.state.cells.values());
        // Playing the solver's first move leaves one loose tile. The menu reset and the shake each
        // put it back, giving two again.
        game.play(moves.subList(0, 1));
        assertEquals(1, game.renderer().quizScene.state.cells.size());
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_reset_game);
        assertEquals(2, game.renderer().quizScene.state.cells.size());

        game.play(moves.subList(0, 1));
        Host.shake();
        game.pause();
        assertEquals(2, game.renderer().quizScene.state.cells.size());
    }

    @Test
    public void shareSendsTheQuizAsTextToTheScanner() {
        installScanner("com.google.zxing.client.android.ENCODE");
        GameDriver game = GameDriver.playFromMainMenu();
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_share);
        Intent shared = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.ENCODE", shared.getAction());
        // The shared data is the view's toQuizString(false), the same string the scan import later
        // parses back.
        assertEquals(game.view().toQuizString(false), shared.getStringExtra("ENCODE_DATA"));
    }

    @Test
    public void theMenuOpensHelpAndTheLevelChooser() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_help);
        // Help and the chooser are both started from the menu. The chooser gets startFromMain
        // false, so its back returns to the game, and the game finishes.
        assertEquals(Help.class.getName(), shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_select_menu);
        Intent chooser = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(ChooseLevel.class.getName(), chooser.getComponent().getClassName());
        assertFalse(chooser.getBooleanExtra("startFromMain", true));
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void theColourPanelPicksALinkColourChangesItAndBackSavesIt() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_colors);
        // The colour panel takes the clock's place while it is open.
        assertTrue(game.shown(R.id.colour_link_view));
        assertFalse(game.shown(R.id.game_textview_clock));

        // a touch on the fixed tile, towards its side 0
        RingState fixed = game.renderer().quizScene.state.grid.cells[2][2].getTile();
        // The colour on side 0 of the fixed tile is the one expected to be selected.
        Color side = fixed.colorAt(0);
        PointF centre = game.renderer().quizScene.cellCenter(2, 2);
        PointF corner = game.renderer().quizScene.cellCenter(1, 1);
        // The point is computed in scene coordinates and turned into a screen point before the
        // tap.
        PointF toward = game.screenOfWorld(centre.x + (corner.x - centre.x) / 3, centre.y + (corner.y - centre.y) / 3);
        game.tap(toward);
        assertEquals(side, game.activity.overlayHandler.selectedColor);

        SeekBar red = game.activity.findViewById(R.id.red_param_seekBar);
        // Progress 77 sets that colour's red channel to 0.77, so progress is read as hundredths.
        // The reset button then restores a different value.
        red.setProgress(77);
        assertEquals(0.77f, channel(game, side, 0), 0.001f);
        game.click(R.id.reset_colors_button);
        assertNotEquals(0.77f, channel(game, side, 0), 0.001f);
        red.setProgress(66);

        // Back closes the panel, shows the clock again and saves the last red value, 66, as 0.66
        // under the colour name plus _R.
        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.pause();
        assertFalse(game.shown(R.id.colour_link_view));
        assertTrue(game.shown(R.id.game_textview_clock));
        assertEquals(0.66f, prefs().getFloat(side.name() + "_R", 0f), 0.001f);
    }

    private static float channel(GameDriver game, Color color, int index) {
        // Picks the R, G or B field of a colour's three scene values by index 0, 1 or 2. Any
        // colour not listed falls through to yellow.
        app.game.gesture.SceneLayout s = game.renderer().quizScene;
        switch (color) {
            case RED: return new float[] {s.redR, s.redG, s.redB}[index];
            case GREEN: return new float[] {s.greenR, s.greenG, s.greenB}[index];
            case BLUE: return new float[] {s.blueR, s.blueG, s.blueB}[index];
            default: return new float[] {s.yellowR, s.yellowG, s.yellowB}[index];
        }
    }

    @Test
    public void theMenuKeyOpensTheMenuAndBackClosesItFirstThenLeaves() {
        GameDriver game = GameDriver.playFromMainMenu();
        // The menu key opens the game menu. The first back closes it without finishing, and the
        // second finishes the activity.
        Host.key(game.activity, KeyEvent.KEYCODE_MENU);
        game.pause();
        assertTrue(game.shown(R.id.game_layout_menu));
        Host.key(game.activity, KeyEvent.KEYCODE_BACK);
        game.pause();
        assertFalse(game.shown(R.id.game_layout_menu));
        assertFalse(game.activity.isFinishing());
        Host.key(game.activity, KeyEvent.KEYCODE_BACK);
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void theQuizMovesAndClockAreSavedOnPauseAndRestoredOnReturn() {
        GameDriver game = GameDriver.playFromMainMenu();
        List<int[]> moves = support.QuizSolver.solve(game.renderer().quizScene.state.grid, game.renderer().quizScene.state.cells.values());
        // After one move and five idle seconds, pause and stop save the clock as
        // QUIZ_TIME_ELAPSED, at least 5000 ms.
        game.play(moves.subList(0, 1));
        game.idle(Duration.ofSeconds(5));
        game.controller.pause().stop();
        long elapsed = prefs().getLong("QUIZ_TIME_ELAPSED", 0);
        assertTrue(elapsed >= 5000);

        // Opening the game again restores the placed tile at its cell, leaves one loose tile, and
        // resumes the clock at no less than the saved time.
        GameDriver again = GameDriver.playFromMainMenu();
        assertEquals(1, again.renderer().quizScene.state.cells.size());
        assertEquals(moves.get(0)[0], again.renderer().quizScene.state.grid.cells[moves.get(0)[1]][moves.get(0)[2]].getTile().getNumber());
        assertTrue(again.activity.overlayHandler.getElapsedMillis() >= elapsed);
    }
}
