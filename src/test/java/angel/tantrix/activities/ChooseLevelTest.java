/*
 * Exercises the level chooser: its picture gallery and the per-quiz result list with a totals
 * footer. It also covers tapping or long-pressing a quiz to play or replay it, back navigation,
 * and importing a shared quiz from a scanned code or from a QR image opened by another app. Tests
 * reach the chooser the way the app does, from the main menu's started intent, so the extras match
 * real use. Game screens are opened through GameDriver and torn down with pause, stop and destroy
 * when a test opens more than one. Progress stores results before or during a test.
 */
package angel.tantrix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.quatalor.LevelCache;
import app.quatalor.Quiz;
import app.ui.dialog.InfoDialog;
import app.ui.dialog.ListDialog;
import host.Host;
import support.AppTestCase;
import support.GameDriver;
import support.Progress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class ChooseLevelTest extends AppTestCase {

    /**
     * Clicks the custom game button and builds the chooser from the intent the menu started, so it
     * carries the menu's extras.
     */
    private static ChooseLevel openFromMainMenu() {
        TQUIZActivity menu = mainMenu();
        menu.findViewById(R.id.main_button_custom_game).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ChooseLevel chooser = Robolectric.buildActivity(ChooseLevel.class, intent).setup().get();
        Host.settle();
        return chooser;
    }

    private static int imageOf(View view) {
        // Reads the drawable resource id that Robolectric recorded for the image, so tests can
        // compare against R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes each call inflate a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theGalleryShowsEachLevelPictureAndTheLockedPictureForALockedLevel() {
        ChooseLevel chooser = openFromMainMenu();
        // There are nine levels, and level 2 shows the locked picture until level 1 is completed.
        assertEquals(9, chooser.levelGallery.getAdapter().getCount());
        assertEquals(R.drawable.level_warm_up_picture, imageOf(chooser.levelGallery.getAdapter().getView(0, null, chooser.levelGallery)));
        assertEquals(R.drawable.level_locked, imageOf(chooser.levelGallery.getAdapter().getView(1, null, chooser.levelGallery)));

        // Completing level 1 changes the picture without rebuilding the chooser, so the adapter
        // reads progress each time it makes a view.
        Progress.completeLevel("1");
        assertEquals(R.drawable.level_easy_picture, imageOf(chooser.levelGallery.getAdapter().getView(1, null, chooser.levelGallery)));
    }

    @Test
    public void theListShowsEachQuizWithScoreSecondsAndStarsAndTheFooterTheTotals() {
        Progress.complete("1", "2", 120, 2);
        ChooseLevel chooser = openFromMainMenu();
        assertEquals("Warm-up", ((TextView) chooser.findViewById(R.id.chooselevel_textview_levelname)).getText().toString());
        ListView list = chooser.findViewById(R.id.chooselevel_listview_results);
        // Level 1 has three quiz rows plus the footer, which the list's adapter counts as a row.
        assertEquals(3 + 1, list.getAdapter().getCount());
        // Row 1 is quiz 2, stored with 120 points and 2 stars. The footer's total is also 120,
        // since no other quiz has a score.
        View second = row(list, 1);
        assertEquals("2", text(second, R.id.leveldata_textview_quiz_id));
        assertEquals("120", text(second, R.id.leveldata_textview_score));
        assertEquals("20s", text(second, R.id.leveldata_textview_time));
        assertEquals(R.drawable.star_2, imageOf(second.findViewById(R.id.leveldata_imageview_stars)));
        assertEquals("120", text(chooser.footerView, R.id.leveldata_textview_score));
        assertEquals("Σ", text(chooser.footerView, R.id.leveldata_textview_quiz_id));
    }

    @Test
    public void aLockedLevelListsNoQuiz() {
        ChooseLevel chooser = openFromMainMenu();
        chooser.levelGallery.setSelection(1);
        Host.settle();
        assertEquals("Easy", ((TextView) chooser.findViewById(R.id.chooselevel_textview_levelname)).getText().toString());
        // Selecting the locked second level shows its name but leaves the result rows empty.
        assertTrue(chooser.resultRows.isEmpty());
    }

    @Test
    public void aTapOpensEachQuizOfLevelOneOnTheGameScreenWithItsBoard() {
        // A fresh chooser is opened for each position because a tap finishes the chooser. The game
        // is torn down at the end of each round, before the next menu opens.
        for (int position = 0; position < 3; position++) {
            ChooseLevel chooser = openFromMainMenu();
            ListView list = chooser.findViewById(R.id.chooselevel_listview_results);
            list.performItemClick(row(list, position), position, 0);
            assertTrue(chooser.isFinishing());
            GameDriver game = GameDriver.open(chooser);
            Quiz quiz = LevelCache.getInstance(chooser).getLevel("1").getQuiz("" + (position + 1));
            assertEquals("Warm-up #" + (position + 1), game.text(R.id.game_textview_quizid));
            // The board on screen serializes to the quiz's stored table.
            assertEquals(quiz.getTable(), game.renderer().quizScene.state.grid.serialize());
            game.controller.pause().stop().destroy();
        }
    }

    @Test
    public void aLongPressOffersPlayAndReplayAndReplayShowsTheStoredSolution() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.solve();
        String solution = LevelCache.getInstance(game.activity).getLevel("1").getQuiz("1").getSolutionEncoded();
        game.controller.pause().stop().destroy();

        ChooseLevel chooser = openFromMainMenu();
        ListView list = chooser.findViewById(R.id.chooselevel_listview_results);
        // The long-press listener is called directly. The dialog lists two entries, and item 1,
        // replay, stores the saved solution under QUIZ_ENCODED.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        Host.settle();
        ListDialog dialog = (ListDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warm-up #1", dialog.titleView.getText().toString());
        assertEquals(2, dialog.listView.getAdapter().getCount());
        dialog.listView.getAdapter().getView(1, null, dialog.listView).performClick();

        assertEquals(solution, TQUIZApplication.getInstance().getStringPref(PropertyTags.QUIZ_ENCODED, ""));
        GameDriver replay = GameDriver.open(chooser);
        // The replay opens with no loose tiles and the end panel shown, as for a solved quiz.
        assertTrue(replay.renderer().quizScene.state.cells.isEmpty());
        assertTrue(replay.shown(R.id.game_layout_end));
    }

    @Test
    public void backReturnsToTheGameOnlyWhenTheChooserWasNotOpenedFromTheMainMenu() {
        ChooseLevel fromMenu = openFromMainMenu();
        // When the chooser was opened from the main menu, back starts nothing. With startFromMain
        // false, back starts the game screen.
        fromMenu.onBackPressed();
        assertNull(shadowOf(fromMenu).getNextStartedActivity());

        Intent fromGame = new Intent(TQUIZApplication.getInstance(), ChooseLevel.class).putExtra("startFromMain", false);
        ChooseLevel chooser = Robolectric.buildActivity(ChooseLevel.class, fromGame).setup().get();
        chooser.onBackPressed();
        assertEquals(HexGRIDActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    /** The quiz string that the game menu's share sends, for quiz 1 of level 1 with one tile placed. */
    private static String sharedQuiz() {
        // Share starts an ENCODE intent. A single move of tile 8 is played first, so the shared
        // string holds one placed tile and one loose tile.
        installScanner("com.google.zxing.client.android.ENCODE");
        GameDriver game = GameDriver.playFromMainMenu();
        game.play(java.util.Collections.singletonList(new int[] {8, 1, 1, 0}));
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_share);
        // The quiz string travels to the scanner app as the ENCODE_DATA extra.
        String quiz = shadowOf(game.activity).getNextStartedActivity().getStringExtra("ENCODE_DATA");
        game.controller.pause().stop().destroy();
        return quiz;
    }

    private static Intent scanResult(String contents, String format) {
        // Builds the result extras a scanner returns: the scanned text and its barcode format.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }

    @Test
    public void aSharedQuizScannedFromTheChooserOpensOnTheGameScreen() {
        String quiz = sharedQuiz();
        installScanner("com.google.zxing.client.android.SCAN");
        ChooseLevel chooser = openFromMainMenu();
        chooser.findViewById(R.id.main_button_import).performClick();
        Intent scan = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // Feeding the scan result back opens the game with the same quiz string, its one remaining
        // loose tile and the from-QR label.
        shadowOf(chooser).receiveResult(scan, Activity.RESULT_OK, scanResult(quiz, "QR_CODE"));
        GameDriver game = GameDriver.open(chooser);
        assertEquals(quiz, game.view().toQuizString(false));
        assertEquals(1, game.renderer().quizScene.state.cells.size());
        assertEquals(game.activity.getString(R.string.level_from_qr_code), game.text(R.id.game_textview_quizid));
    }

    @Test
    public void aScannedCodeThatIsNoQuizShowsTheImportFailedDialog() {
        installScanner("com.google.zxing.client.android.SCAN");
        ChooseLevel chooser = openFromMainMenu();
        chooser.findViewById(R.id.main_button_import).performClick();
        Intent scan = shadowOf(chooser).getNextStartedActivity();
        // The scanned text does not parse as a quiz, so nothing is started and the import-failed
        // InfoDialog shows instead.
        shadowOf(chooser).receiveResult(scan, Activity.RESULT_OK, scanResult("?,?;?@1,2", "QR_CODE"));
        assertNull(shadowOf(chooser).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InfoDialog && dialog.isShowing());
        assertEquals(chooser.getString(R.string.dialog_import_failed_title), ((InfoDialog) dialog).titleView.getText().toString());
    }

    @Test
    public void aQuizHandedToTheGameThatDoesNotParseShowsTheImportFailedDialogAndIsNotKeptAsFromQr() {
        // The unparseable string goes straight to the game through the QR_String extra. Besides
        // showing the dialog, neither the session nor the FROM_QR preference marks the quiz as
        // coming from a QR code.
        Intent intent = new Intent(TQUIZApplication.getInstance(), HexGRIDActivity.class).putExtra("QR_String", "?,?;?@1,2");
        HexGRIDActivity game = Robolectric.buildActivity(HexGRIDActivity.class, intent).setup().get();
        Host.settle();
        InfoDialog dialog = (InfoDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.dialog_import_failed_title), dialog.titleView.getText().toString());
        assertFalse(game.getGridView().getRenderer().session.fromQR);
        assertFalse(TQUIZApplication.getInstance().getBooleanPref(PropertyTags.FROM_QR, false));
    }

    private static Uri qrImage(String text) throws Exception {
        // The bitmap from Host.codeImage is written as a PNG to a temp file and handed over as a
        // file Uri, as an image shared from another app would be.
        Bitmap bitmap = Host.codeImage(text, 300);
        File file = File.createTempFile("quiz", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aQrImageOfASharedQuizOpenedFromAnotherAppOpensOnTheGameScreen() throws Exception {
        String quiz = sharedQuiz();
        // A VIEW intent carrying a PNG of the shared quiz makes the main menu read it and open the
        // game with that quiz.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(qrImage(quiz), "image/png");
        TQUIZActivity menu = Robolectric.buildActivity(TQUIZActivity.class, view).setup().get();
        GameDriver game = GameDriver.open(menu);
        assertEquals(quiz, game.view().toQuizString(false));
        assertEquals(1, game.renderer().quizScene.state.cells.size());
    }

    @Test
    public void anImageWithoutACodeShowsTheOpenFailedDialog() throws Exception {
        // With null text the image holds no code. The menu starts nothing, shows the open-failed
        // dialog and stays open.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(qrImage(null), "image/png");
        TQUIZActivity menu = Robolectric.buildActivity(TQUIZActivity.class, view).setup().get();
        assertNull(shadowOf(menu).getNextStartedActivity());
        InfoDialog dialog = (InfoDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.dialog_open_failed_title), dialog.titleView.getText().toString());
        assertFalse(menu.isFinishing());
    }
}
