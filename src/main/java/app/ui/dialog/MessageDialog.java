/*
 * Base for the app's dialogs: subclasses supply a layout id, bind titleView and textView, then
 * call updateViews to copy title and text into them. The constructors apply the stored locale
 * before resolving string resources, and the dialog is cancelable. Clicks go to the subclass's
 * onClick, which reports a Result to the Listener. Regaining window focus restarts menu music when
 * enabled and not already playing.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import app.audio.SoundManager;

public abstract class MessageDialog
        extends Dialog
        implements View.OnClickListener {
    /**
     * UNKNOWN is not reported by any onClick in these dialogs.
     */
    public enum Result {
        UNKNOWN,
        ITEM_SELECTED,
        BUTTON_OK,
        BUTTON_CANCEL
    }

    public interface Listener {
        void onResult(MessageDialog dlg,
                       Result result);
    }

    public Listener listener = null;

    public String title = null;
    public String text = null;

    public TextView titleView = null;
    public TextView textView = null;

    /**
     * Locale is applied before any string is resolved, so the dialog's text follows the stored
     * locale.
     */
    public MessageDialog(final Context context) {
        super(context, R.style.tantrix_dialog);
        TQUIZApplication.applyStoredLocale(context);
        setCancelable(true);
    }

    public MessageDialog(final Context context,
                         final int titleId,
                         final int textId) {
        this(context);
        TQUIZApplication.applyStoredLocale(context);
        title = context.getString(titleId);
        text = context.getString(textId);
    }

    public abstract int getLayoutId();

    /**
     * A missing title makes the title view INVISIBLE, keeping its space in the layout. Text is
     * copied even when null, and null views are skipped so calls before binding do nothing.
     */
    public void updateViews() {
        if (null != titleView && null != title) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else if (null != titleView) {
            titleView.setVisibility(View.INVISIBLE);
        }

        if (null != textView) {
            textView.setText(text);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content is set from the subclass's layout id; subclasses call super.onCreate first so
        // their findViewById calls find these views.
        this.setContentView(getLayoutId());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Start music only if enabled in preferences and not already playing
            if (SoundManager.getMusicEnabled()
                    && !SoundManager.isMusicPlaying()) {
                SoundManager.playMusic(R.raw.menu);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource into the stored title and refreshes views, so a later updateViews
        // keeps it.
        this.title = this.getContext().getString(titleId);
        updateViews();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public void setTitleText(final String title) {
        this.title = title;
        updateViews();
    }
}
