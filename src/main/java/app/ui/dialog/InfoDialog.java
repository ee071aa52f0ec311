/*
 * Single-button information dialog: OK plays a click sound, then either dismisses when no listener
 * is set or reports BUTTON_OK. updateViews binds its title and text views before MessageDialog
 * fills them.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import angel.tantrix.activities.R;

import app.audio.SoundManager;

public class InfoDialog extends MessageDialog {
    public InfoDialog(final Context context,
                      final int titleId,
                      final int textId) {
        super(context, titleId, textId);
    }

    @Override
    public void updateViews() {
        // Bound before super.updateViews, which leaves null views untouched.
        titleView = (TextView) findViewById(R.id.infodialog_textview_title);
        textView = (TextView) findViewById(R.id.infodialog_textview_text);
        super.updateViews();
    }

    @Override
    public void onClick(View view) {
        SoundManager.playSound(5);
        // With a listener set, a click does not dismiss; only the listener's response follows.
        if (listener == null) {
            dismiss();
        } else {
            if (view.getId() == R.id.infodialog_button_ok) {
                listener.onResult(this, Result.BUTTON_OK);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infodialog_button_ok).setOnClickListener(this);
        updateViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_info;
    }
}
