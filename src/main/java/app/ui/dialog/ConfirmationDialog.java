/*
 * Two-button confirmation dialog: the layout wires OK and Cancel to onClick, which plays a click
 * sound and either dismisses when no listener is set or reports BUTTON_OK or BUTTON_CANCEL to the
 * listener. Title and text come from MessageDialog; updateViews binds this layout's views before
 * the base fills them.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import angel.tantrix.activities.R;

import app.audio.SoundManager;

public class ConfirmationDialog extends MessageDialog {
    public ConfirmationDialog(final Context context,
                              final int titleId,
                              final int textId) {
        super(context, titleId, textId);
    }

    @Override
    public void updateViews() {
        // Views must be bound before super.updateViews, which skips null views.
        titleView = findViewById(R.id.confdialog_textview_title);
        textView = findViewById(R.id.confdialog_textview_text);
        super.updateViews();
    }

    @Override
    public void onClick(View view) {
        SoundManager.playSound(5);
        // With a listener this method never dismisses; the listener decides what happens to the
        // dialog.
        if (listener == null) {
            dismiss();
        } else {
            if (view.getId() == R.id.confdialog_button_ok) {
                listener.onResult(this, Result.BUTTON_OK);
            } else if (view.getId() == R.id.confdialog_button_cancel) {
                listener.onResult(this, Result.BUTTON_CANCEL);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.confdialog_button_ok).setOnClickListener(this);
        findViewById(R.id.confdialog_button_cancel).setOnClickListener(this);
        // Called after the content view is set by super.onCreate, so the lookups find this
        // layout's views.
        updateViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_confirmation;
    }
}
