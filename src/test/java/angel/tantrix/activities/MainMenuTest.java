/*
 * Starts the main menu activity under Robolectric and checks that each of its five menu buttons is
 * visible and carries the label from its expected string resource.
 */
package angel.tantrix.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void mainMenuShowsItsFiveButtons() {
        TQUIZActivity menu = Robolectric.setupActivity(TQUIZActivity.class);
        // The two arrays are parallel: index i pairs a button id with the string resource its
        // label must match, so reordering one without the other breaks the test.
        int[] ids = {R.id.main_button_play, R.id.main_button_custom_game, R.id.main_button_options,
            R.id.main_button_leader_board, R.id.main_button_achievements};
        int[] texts = {R.string.main_play, R.string.main_custom_game, R.string.main_options,
            R.string.main_leader_board, R.string.main_achievements};
        for (int i = 0; i < ids.length; i++) {
            Button button = menu.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(menu.getString(texts[i]), button.getText().toString());
        }
    }
}
