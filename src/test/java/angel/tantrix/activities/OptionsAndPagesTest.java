/*
 * Drives the options screen and the pages reached from it under Robolectric, using AppTestCase's
 * helpers such as click, prefs and toast. Each test follows the real navigation: a screen is
 * built, a button is clicked, and the intent that click recorded is used to build the next
 * activity, so the tests depend on the started intents as much as on the screens. Host.settle is
 * called after steps whose effects are checked only once it has run. Preferences and singletons
 * such as SoundManager and LevelCache are read directly to confirm that choices were both saved
 * and applied.
 */
package angel.tantrix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import achievements.Achievement;
import achievements.LocalAchievementDB;
import app.audio.SoundManager;
import app.quatalor.LevelCache;
import app.ui.dialog.ConfirmationDialog;
import app.ui.dialog.InfoDialog;
import app.ui.dialog.ListDialog;
import host.Host;
import support.AppTestCase;
import support.Progress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class OptionsAndPagesTest extends AppTestCase {

    /**
     * Opens options, clicks the given button, checks that the recorded intent names the expected
     * activity class, and builds that activity from the same intent so any extras it carries reach
     * it.
     */
    private static <T extends PersistentActivity> T openFromOptions(int button, Class<T> type) {
        Options options = openOptions();
        options.findViewById(button).performClick();
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Reaches options through the main menu's button instead of building it directly, so the
     * intent the menu sends is the one exercised.
     */
    private static Options openOptions() {
        TQUIZActivity menu = mainMenu();
        menu.findViewById(R.id.main_button_options).performClick();
        Options options = Robolectric.buildActivity(Options.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        Host.settle();
        return options;
    }

    /**
     * Each switch is checked on both sides where possible, the stored preference key and the live
     * SoundManager state, since either could change without the other.
     */
    @Test
    public void musicSpeechAndSoundAreSavedAndApplied() {
        Options options = openOptions();
        assertTrue(options.findViewById(R.id.options_button_music_on).isShown());
        click(options, R.id.options_button_music_on);
        assertTrue(prefs().getBoolean("MUSIC_STATE", false));
        assertTrue(SoundManager.isMusicPlaying());
        // Turning music off is checked only against the player state; the stored flag is not read
        // back here.
        click(options, R.id.options_button_music_off);
        assertFalse(SoundManager.isMusicPlaying());
        click(options, R.id.options_button_tts_on);
        assertTrue(SoundManager.getSpeechEnabled() && prefs().getBoolean("TTS_STATE", false));
        click(options, R.id.options_button_sound_on);
        assertTrue(SoundManager.getSoundEnabled() && prefs().getBoolean("SOUND_STATE", false));
        click(options, R.id.options_button_sound_off);
        // The default of true means this passes only if SOUND_STATE was written as false, not
        // merely left absent.
        assertFalse(SoundManager.getSoundEnabled() || prefs().getBoolean("SOUND_STATE", true));
        // Turning sound off brings the on button back into view, matching the music on button
        // shown at the start.
        assertTrue(options.findViewById(R.id.options_button_sound_on).isShown());
    }

    @Test
    public void pickingArabicStoresItAndRestartsTheScreenInArabic() {
        Options options = openOptions();
        assertEquals("English", ((Button) options.findViewById(R.id.options_button_language)).getText().toString());
        click(options, R.id.options_button_language);
        ListDialog languages = (ListDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, languages.listView.getAdapter().getCount());
        // Row 1 of the two-row list is the second language; its row view is clicked as a tap would
        // be, which stores the code and restarts the screen.
        languages.listView.getAdapter().getView(1, null, languages.listView).performClick();
        Host.settle();

        // The choice is stored as a three-letter code under LOCALE_639_3; the empty default makes
        // a missing key fail the check.
        assertEquals("ara", prefs().getString("LOCALE_639_3", ""));
        assertTrue(options.isFinishing());
        // The old options screen finishes and starts a fresh copy of itself; only the copy built
        // from that intent shows the new language.
        Intent restart = shadowOf(options).getNextStartedActivity();
        assertEquals(Options.class.getName(), restart.getComponent().getClassName());
        Options arabic = Robolectric.buildActivity(Options.class, restart).setup().get();
        assertEquals("إعادة تعيين اللعبة كلها",
                ((Button) arabic.findViewById(R.id.options_button_reset_all_game)).getText().toString());
        assertEquals("العربية", ((Button) arabic.findViewById(R.id.options_button_language)).getText().toString());
        // localizeDigits replaces each Western digit with the locale's digit and leaves other
        // characters such as the colon in place.
        assertEquals("٠٢:١٥", TQUIZApplication.localizeDigits(arabic, "02:15"));
    }

    @Test
    public void theMainMenuRestartsItselfWhenTheOptionsReturn() {
        TQUIZActivity menu = mainMenu();
        click(menu, R.id.main_button_options);
        // Even a RESULT_CANCELED return carrying no data makes the menu finish and start a new
        // TQUIZActivity.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Host.settle();
        assertTrue(menu.isFinishing());
        assertEquals(TQUIZActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetAllGameAsksThenClearsScoresSolutionsHonoursAndAchievements() {
        // Seeds every kind of progress the reset must clear: a completed level, an achievement
        // count, an honour flag and a stored solution.
        Progress.completeLevel("1");
        LocalAchievementDB.getInstance().incrementAchievement(Achievement.WARM_UP_LEVEL_SOLVED, 3);
        prefs().edit().putBoolean("level.1.honored", true).putString("1.1.solution", "x").commit();
        Options options = openOptions();
        click(options, R.id.options_button_reset_all_game);
        ConfirmationDialog confirm = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        assertEquals(options.getString(R.string.dialog_resetgame_title), confirm.titleView.getText().toString());
        // Nothing is cleared until the dialog's OK button is clicked; the settle lets the reset
        // run before the checks below.
        confirm.findViewById(R.id.confdialog_button_ok).performClick();
        Host.settle();

        // One combined check: none of the score, solution or honour keys for level 1 quiz 1 may
        // remain.
        assertFalse(prefs().contains("1.1.score") || prefs().contains("1.1.solution") || prefs().contains("level.1.honored"));
        // The cached level is asked as well, so a reset that touched only preferences and left
        // LevelCache holding old progress would fail here.
        assertFalse(LevelCache.getInstance(options).getLevel("1").getScoreboard().isCompleted());
        assertNull(LocalAchievementDB.getInstance().findRecord(Achievement.WARM_UP_LEVEL_SOLVED));
        // After the reset an InfoDialog, not the confirmation, is the latest dialog shown.
        InfoDialog done = (InfoDialog) ShadowDialog.getLatestDialog();
        assertEquals(options.getString(R.string.dialog_resetgame_done_title), done.titleView.getText().toString());
    }

    @Test
    public void helpAboutAndTheSocialLinksStartTheirIntents() {
        Options options = openOptions();
        click(options, R.id.options_button_help);
        assertEquals(Help.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        click(options, R.id.options_button_about);
        assertEquals(Credits.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // The social buttons are checked only for starting a view intent; where they point is not
        // asserted.
        click(options, R.id.options_button_twitter);
        assertEquals(Intent.ACTION_VIEW, shadowOf(options).getNextStartedActivity().getAction());
        click(options, R.id.options_button_facebook);
        assertEquals(Intent.ACTION_VIEW, shadowOf(options).getNextStartedActivity().getAction());
    }

    @Test
    public void theHelpPageLoadsTheManualWithALinkForEachBranch() throws Exception {
        Help help = openFromOptions(R.id.options_button_help, Help.class);
        String url = "file:///android_asset/" + help.getString(R.string.options_manual_page);
        assertEquals(url, shadowOf(help.webView).getLastLoadedUrl());
        String page;
        // The manual file is read back from assets to check that it holds each link kind the help
        // screen handles.
        try (InputStream in = help.getAssets().open(help.getString(R.string.options_manual_page))) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String link : new String[] {"gms://leaderboards", "gms://achievements", "mailto:", "market:", "speech", "rules.html"}) {
            // Each marker is matched as a substring, and the failure message names the one that is
            // missing.
            assertTrue(link, page.contains(link));
        }
    }

    @Test
    public void helpLinksStartTheirIntentsAndBackWalksThePageHistory() {
        Help help = openFromOptions(R.id.options_button_help, Help.class);
        android.webkit.WebViewClient client = shadowOf(help.webView).getWebViewClient();
        // A mailto link is passed on unchanged as the data of a started intent.
        client.shouldOverrideUrlLoading(help.webView, "mailto:support@example.org");
        assertEquals("mailto:support@example.org", shadowOf(help).getNextStartedActivity().getDataString());
        // This market link leads to the TextToSpeech install-data action, as the assertion below
        // requires.
        client.shouldOverrideUrlLoading(help.webView, "market://details?id=com.example.speech");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(help).getNextStartedActivity().getAction());
        // An asset page link is loaded in the web view itself, which gives the view a page to go
        // back from.
        client.shouldOverrideUrlLoading(help.webView, "file:///android_asset/manual/rules.html");
        assertEquals("file:///android_asset/manual/rules.html", shadowOf(help.webView).getLastLoadedUrl());

        // The first back press returns from the rules page and keeps Help open; the second, with
        // no page left to return to, finishes it.
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(help.isFinishing());
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpsGmsLinkSignsInThenOpensTheLeaderboards() {
        Help help = openFromOptions(R.id.options_button_help, Help.class);
        // The gms link goes through sign-in, which the settle lets finish, and only then is the
        // leaderboards intent started for a result.
        shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, "gms://leaderboards");
        Host.settle();
        Intent shown = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals(c.a.a.a.h.a_2.ACTION_SHOW_LEADERBOARDS, shown.getAction());
        // The menu calls are checked only for reporting that they handled the event; item id 1 is
        // the one selected.
        assertTrue(help.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(help)));
        assertTrue(help.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1)));
    }

    @Test
    public void theCreditsPageLoadsWithTheLoaderShownUntilItIsDone() {
        Credits credits = openFromOptions(R.id.options_button_about, Credits.class);
        // Credits must use AutoScrollWebView rather than a plain web view.
        assertTrue(credits.webView instanceof angel.tantrix.util.AutoScrollWebView);
        assertEquals("file:///android_asset/" + credits.getString(R.string.options_credits_page), shadowOf(credits.webView).getLastLoadedUrl());
        // shown when the page starts loading, and faded out once it has loaded
        assertSame(credits.rootView, credits.loaderView.getParent());
        Host.settle();
        assertNull(credits.loaderView.getParent());
    }

    @Test
    public void theLevelEndStoresTheHonourSpeaksAndItsButtonsUploadOrGoBack() {
        // Speech is switched on in preferences, applied, and given a TextToSpeech with US English
        // available, so the level-end screen can speak and the shadow records what was said.
        TQUIZApplication.getInstance().setBooleanPref(PropertyTags.TTS_STATE, true);
        TQUIZApplication.getInstance().applyAudioStates();
        SoundManager.setTts(new TextToSpeech(TQUIZApplication.getInstance(), TQUIZApplication.getInstance()));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
        Progress.completeLevel("1");
        // LEVEL_ID is passed as an int extra, not a string.
        Intent intent = new Intent(TQUIZApplication.getInstance(), LevelEndActivity.class).putExtra("LEVEL_ID", 1);
        LevelEndActivity end = Robolectric.buildActivity(LevelEndActivity.class, intent).setup().get();
        Host.settle();
        assertEquals(end.getString(R.string.level_completed), ((TextView) end.findViewById(R.id.congatulationsText)).getText().toString());
        assertEquals(end.getString(R.string.level_completed), shadowOf(SoundManager.tts).getLastSpokenText());
        assertTrue(prefs().getBoolean("level.1.honored", false));
        // Clearing the cached instance forces a fresh load, so the honour is shown to come back
        // from storage rather than from memory.
        LevelCache.instance = null;
        assertTrue(LevelCache.getInstance(end).getLevel("1").isHonored());

        // The upload button reports success with a toast; continue then finishes the screen.
        click(end, R.id.levelend_button_upoad);
        assertEquals(end.getString(R.string.google_services_score_uploaded), toast());
        click(end, R.id.levelend_button_continue);
        assertTrue(end.isFinishing());
    }

    @Test
    public void aPreferenceChangedBehindTheAppsBackIsCaughtWhenTheMenuResumes() {
        Progress.complete("1", "1", 100, 3);
        // A full menu lifecycle over consistent stored progress shows no toast, so the toast
        // checked later can only come from the edit below.
        Robolectric.buildActivity(TQUIZActivity.class).setup().pause().stop().destroy();
        assertNull(ShadowToast.getLatestToast());
        // Writes a score directly into preferences, bypassing the app, so the stored data no
        // longer agrees with what the app itself saved.
        prefs().edit().putString("1.1.score", "3,99999,1000,0,0,2,0,0,true,false").commit();

        Robolectric.buildActivity(TQUIZActivity.class).setup();
        // The next menu start notices the change, shows the initializing toast and removes the
        // changed score key.
        assertEquals(TQUIZApplication.getInstance().getString(R.string.main_initializing), toast());
        assertFalse(prefs().contains("1.1.score"));
        assertNotNull(prefs().getAll());
    }
}
