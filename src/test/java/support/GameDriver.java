/*
 * Drives the game screen for tests: a GameDriver is opened from the intent that the main menu or
 * another activity started, and it then turns and drops tiles with touches at the screen pixels of
 * board cells. play takes moves of the form {tile number, x, y, offset}; solve gets such moves
 * from QuizSolver, using the renderer's quiz state, and plays them. Each gesture is followed by
 * Host.settle, so the next step sees the board after any double-tap wait and posted work. Other
 * helpers read the end panel's score, the loose tiles and whether views are shown.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import angel.tantrix.activities.HexGRIDActivity;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZActivity;
import angel.tantrix.openGL.HexGRIDView;
import app.game.gesture.HexGRIDRenderer;
import app.hex.Cell;
import host.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** Plays the game screen the way a person does: through its views, with touches in screen pixels. */
public final class GameDriver {

    public final ActivityController<HexGRIDActivity> controller;
    public final HexGRIDActivity activity;

    private GameDriver(ActivityController<HexGRIDActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Settling here lets the work that the activity posts while it starts run before the first
        // gesture.
        Host.settle();
    }

    /** Starts the app and presses Play on the main menu. */
    public static GameDriver playFromMainMenu() {
        TQUIZActivity menu = AppTestCase.mainMenu();
        menu.findViewById(R.id.main_button_play).performClick();
        return open(menu);
    }

    /** Opens the game screen that an activity started. */
    public static GameDriver open(Activity from) {
        // getNextStartedActivity takes the intent off the queue of started activities, so calling
        // open twice on the same activity needs a second start in between.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(HexGRIDActivity.class.getName(), intent.getComponent().getClassName());
        // The game activity is built from the very intent the app sent, so its extras, such as
        // which quiz to play, arrive as in the app.
        return new GameDriver(Robolectric.buildActivity(HexGRIDActivity.class, intent).setup());
    }

    public HexGRIDView view() {
        return activity.getGridView();
    }

    public HexGRIDRenderer renderer() {
        return view().getRenderer();
    }

    /** The screen pixel of the centre of a board cell. */
    public PointF screenOf(int x, int y) {
        return Host.screenOf(renderer(), x, y);
    }

    public PointF screenOfWorld(float x, float y) {
        return Host.screenOfWorld(renderer(), x, y);
    }

    public PointF screenOf(Cell cell) {
        return screenOf(cell.x, cell.y);
    }

    /** Touches down at a point, moves to another and lifts there, quickly. */
    public void drag(PointF from, PointF to) {
        // The whole press, move and lift is sent at once, and the pause afterwards lets the drop
        // and its posted work finish before the next move.
        Host.touch(view(), from.x, from.y, to.x, to.y);
        pause();
    }

    /** A short tap. */
    public void tap(PointF at) {
        Host.touch(view(), at.x, at.y);
        pause();
    }

    /** Lets the clock run past the double-tap time, and the posted work happen. */
    public void pause() {
        Host.settle();
    }

    /** Two fingers spread apart about the centre of the view by a factor, and move sideways by a shift. */
    public void pinch(float factor, float shift) {
        Host.pinch(view(), view().getWidth() / 2f, view().getHeight() / 2f, factor, shift);
        pause();
    }

    public void touch(long downTime, int action, PointF at) {
        // The caller passes the down time of the gesture, and every event of one gesture should
        // carry the same one; the event time is now, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
        view().dispatchTouchEvent(e);
        // The event goes back to the pool after it is dispatched, so it must not be used again.
        e.recycle();
    }

    /** Turns each loose tile as the moves say, by taps, and drags it onto its cell. */
    public void play(List<int[]> moves) {
        for (int[] move : moves) {
            Cell tile = looseTile(move[0]);
            // Each tap turns the tile, and the taps go on until its offset, 0 to 5, equals the
            // move's offset; the tile's position is read again after each tap.
            while (tile.getTile().getOffset() != move[3]) {
                tap(screenOf(tile));
            }
            // The drag starts from the tile's current place and ends at the centre of the target
            // cell.
            drag(screenOf(tile), screenOf(move[1], move[2]));
        }
    }

    /** Solves the quiz on the board with the solver's moves. */
    public void solve() {
        // The solver leaves the board as it found it, so the moves are then played through the
        // views against an untouched board.
        List<int[]> moves = QuizSolver.solve(renderer().quizScene.state.grid, renderer().quizScene.state.cells.values());
        assertNotNull(moves);
        play(moves);
    }

    /** The points that the end panel shows. */
    public int overlayScore() {
        // The first word of the score text is taken; for example "120 points" gives 120, and text
        // that does not start with a number throws NumberFormatException.
        return Integer.parseInt(text(R.id.gameend_textview_score).split(" ")[0]);
    }

    public Cell looseTile(int number) {
        for (Cell c : renderer().quizScene.state.cells.values()) {
            // The first loose tile with that number is returned; if there is none, the test fails
            // with an AssertionError.
            if (c.getTile().getNumber() == number) {
                return c;
            }
        }
        throw new AssertionError("no loose tile " + number);
    }

    public boolean shown(int id) {
        View v = activity.findViewById(id);
        // A view that this screen does not have counts as not shown, just as an invisible or gone
        // one does.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    public void idle(Duration d) {
        // The main looper's clock moves on by d, and the tasks that fall due meanwhile are run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(d);
    }
}
