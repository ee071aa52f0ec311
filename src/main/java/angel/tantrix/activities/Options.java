/*
 * Settings screen that toggles music, speech and sound effects, picks the app language, resets
 * game progress, and opens help, credits and two external web pages. Each setting is a pair of
 * buttons with one visible; when a setting is on, its off button shows. onClick flips the pair,
 * applies the change to SoundManager and stores it as a boolean preference, and
 * applyStoredSettings rebuilds the same state from those preferences on every onStart. Dialog ids
 * 1, 2 and 3 are the reset confirmation, the reset-done notice and the language list. A language
 * pick stores the locale code, applies it and restarts the activity so resources reload.
 */
package angel.tantrix.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.audio.SoundManager;
import app.quatalor.LevelCache;
import app.ui.dialog.ConfirmationDialog;
import app.ui.dialog.InfoDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class Options extends PersistentActivity implements View.OnClickListener, MessageDialog.Listener
{
	public static final String TAG = Options.class.getSimpleName();

	/**
	 * Parallel arrays loaded in onCreate: languageNames[i] labels localeCodes[i], so both resource
	 * arrays must keep the same order and length.
	 */
	public String[] languageNames = null;
	public String[] localeCodes = null;

	/**
	 * Dialogs are created once per id and prepared on every show. The language list is refilled
	 * here, and this activity receives the pick through onResult.
	 */
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// Only the language list needs setup on each show: its items are rebuilt from
		// languageNames and its result goes to this activity's onResult.
		if (dialog instanceof ListDialog) {
			ListDialog ld = (ListDialog) dialog;
			ld.setTitle(R.string.options_language_prompt);
			ld.setItems(this, new ArrayList<String>(Arrays.asList(languageNames)));
			ld.setListener(this);

		} else {
			super.onPrepareDialog(id, dialog, args);
		}
	}
	

	public Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog;
		// Each dialog is created once per id; id 1 gets its listener here, while id 3's is
		// attached in onPrepareDialog.
		switch (id) {

		case 3:
			dialog = new ListDialog(this);
			break;

		case 2:
			dialog = new InfoDialog(
					Options.this,
					R.string.dialog_resetgame_done_title,
					R.string.dialog_resetgame_done_text);
			break;

		case 1:
			// Declared final so the anonymous listener below can use it.
			final LevelCache levelCache = LevelCache.getInstance(getApplicationContext());
			dialog = new ConfirmationDialog(
					Options.this,
					R.string.dialog_resetgame_title,
					R.string.dialog_resetgame_text);

			((MessageDialog) dialog).setListener(new MessageDialog.Listener() {
				public void onResult(MessageDialog dialog, MessageDialog.Result which) {

					dialog.dismiss();
					// Any other result only closes the dialog; on OK the toggles are reapplied
					// from stored preferences and dialog 2 confirms the reset.
					if (which == MessageDialog.Result.BUTTON_OK) {
						levelCache.resetProgress((TQUIZApplication)getApplication());
						refreshToggles(Options.this);
						showDialog(2);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	public void onResult(MessageDialog dialog, MessageDialog.Result which) {

		// Only an item pick from the language list is handled here; the reset dialog reports to
		// its own listener instead.
		if (dialog instanceof ListDialog && which == MessageDialog.Result.ITEM_SELECTED) {
			ListDialog ld = (ListDialog) dialog;
			ld.dismiss();
			
			// One index serves both arrays: index 2 stores localeCodes[2] and labels the button
			// languageNames[2].
			int pos = ld.getSelectedIndex();
			((TQUIZApplication) getApplication()).setStringPref(PropertyTags.LOCALE_639_3, localeCodes[pos]);
			TQUIZApplication.setLocale(getBaseContext(), localeCodes[pos]);
		
			String localeName = languageNames[pos];
			Button btn = (Button) findViewById(R.id.options_button_language);
			// The button text marks the current language, so picking the language already shown
			// saves it again but skips the restart.
			if (!btn.getText().toString().equals(localeName)) {
				btn.setText(localeName);
				TQUIZApplication.setDirty(true);
				reallyStopMusic = false; // keep the background music playing while the Activity restarts
				restartActivity(); // restart to apply the newly selected locale
			}
		}
	}
	

    /**
     * Static entry used by the reset listener; it reapplies the stored settings on the given
     * instance.
     */
    public static void refreshToggles(Options options) {
    	
		options.applyStoredSettings();
    }
    
    /**
     * Each setting defaults to false when never stored, so a fresh start has music, speech and
     * sound effects off, with their on buttons showing.
     */
    public final void applyStoredSettings() {

		boolean musicState = ((TQUIZApplication)getApplication()).getBooleanPref(PropertyTags.MUSIC_STATE, false);
		Log.v(TAG, "onStart, musicState = " + musicState);
		if (musicState) {
			findViewById(R.id.options_button_music_off).setVisibility(View.VISIBLE);
			findViewById(R.id.options_button_music_on).setVisibility(View.INVISIBLE);
			SoundManager.setMusicEnabled(true); // Enable music before call playMusic
			SoundManager.playMusic(R.raw.menu);
			Log.v(TAG, "onStart - music ON");
		}
		else {
			findViewById(R.id.options_button_music_off).setVisibility(View.INVISIBLE);
			findViewById(R.id.options_button_music_on).setVisibility(View.VISIBLE);
			// Stops the music before disabling it, the reverse of the enable-then-play order
			// above.
			SoundManager.stopMusic();
			SoundManager.setMusicEnabled(false);
			Log.v(TAG, "onStart - music OFF");
		}

		boolean ttsState = ((TQUIZApplication)getApplication()).getBooleanPref(PropertyTags.TTS_STATE, false);
		Log.v(TAG, "onStart, ttsState = " + ttsState);
		if (ttsState) {
			findViewById(R.id.options_button_tts_off).setVisibility(View.VISIBLE);
			findViewById(R.id.options_button_tts_on).setVisibility(View.INVISIBLE);
			SoundManager.setSpeechEnabled(true);
			Log.v(TAG, "onStart - TTS ON");
		}
		else {
			findViewById(R.id.options_button_tts_off).setVisibility(View.INVISIBLE);
			findViewById(R.id.options_button_tts_on).setVisibility(View.VISIBLE);
			SoundManager.setSpeechEnabled(false);
			Log.v(TAG, "onStart - TTS OFF");
		}

		boolean soundState = ((TQUIZApplication)getApplication()).getBooleanPref(PropertyTags.SOUND_STATE, false);
		Log.v(TAG, "onStart, soundState = " + soundState);
		if (soundState) {
			findViewById(R.id.options_button_sound_off).setVisibility(View.VISIBLE);
			findViewById(R.id.options_button_sound_on).setVisibility(View.INVISIBLE);
			SoundManager.setSoundEnabled(true);
			Log.v(TAG, "onStart - sound OFF");
		}
		else {
			findViewById(R.id.options_button_sound_off).setVisibility(View.INVISIBLE);
			findViewById(R.id.options_button_sound_on).setVisibility(View.VISIBLE);
			SoundManager.setSoundEnabled(false);
		}
	}

	public void onStart() {

		super.onStart();
		
		// Repeated on every start, so the buttons and SoundManager follow the preferences again
		// after the restart or a return from another screen.
		applyStoredSettings();
	}
    
    
	public void onClick(View view) 
	{
		int viewId = view.getId();
		Log.v(TAG, "onClick - clicked id:" + viewId);
		SoundManager.playSound(5);
		// Defaults to stopping music; only the help and credits branches clear it, so the external
		// pages leave it set.
		reallyStopMusic = true;

		switch (viewId) {

		// Each toggle case hides the pressed button, shows its counterpart, updates SoundManager,
		// then persists the new state for applyStoredSettings to restore.
		case R.id.options_button_music_off:
			findViewById(R.id.options_button_music_off).setVisibility(View.INVISIBLE);
			findViewById(R.id.options_button_music_on).setVisibility(View.VISIBLE);
			SoundManager.stopMusic();
			SoundManager.setMusicEnabled(false);
			((TQUIZApplication)getApplication()).setBooleanPref(PropertyTags.MUSIC_STATE, false);
			break;

		case R.id.options_button_music_on:
			findViewById(R.id.options_button_music_off).setVisibility(View.VISIBLE);
			findViewById(R.id.options_button_music_on).setVisibility(View.INVISIBLE);
			SoundManager.setMusicEnabled(true); // Enable music before call playMusic
			SoundManager.playMusic(R.raw.menu);
			((TQUIZApplication)getApplication()).setBooleanPref(PropertyTags.MUSIC_STATE, true);
			break;
			
		case R.id.options_button_tts_off:
			findViewById(R.id.options_button_tts_off).setVisibility(View.INVISIBLE);
			findViewById(R.id.options_button_tts_on).setVisibility(View.VISIBLE);
			SoundManager.setSpeechEnabled(false);
			((TQUIZApplication) getApplication()).setBooleanPref(PropertyTags.TTS_STATE, false);
			break;

		case R.id.options_button_tts_on:
			findViewById(R.id.options_button_tts_off).setVisibility(View.VISIBLE);
			findViewById(R.id.options_button_tts_on).setVisibility(View.INVISIBLE);
			SoundManager.setSpeechEnabled(true);
			((TQUIZApplication) getApplication()).setBooleanPref(PropertyTags.TTS_STATE, true);
			break;

		case R.id.options_button_sound_off:
			Log.v(TAG, "soundsOffButton - ENTRY");
			findViewById(R.id.options_button_sound_off).setVisibility(View.INVISIBLE);
			findViewById(R.id.options_button_sound_on).setVisibility(View.VISIBLE);
			SoundManager.setSoundEnabled(false);
			((TQUIZApplication) getApplication()).setBooleanPref(PropertyTags.SOUND_STATE, false);
			break;

		case R.id.options_button_sound_on:
			findViewById(R.id.options_button_sound_off).setVisibility(View.VISIBLE);
			findViewById(R.id.options_button_sound_on).setVisibility(View.INVISIBLE);
			SoundManager.setSoundEnabled(true);
			((TQUIZApplication) getApplication()).setBooleanPref(PropertyTags.SOUND_STATE, true);
			break;
			
		case R.id.options_button_reset_all_game:
			// Progress is reset only if the user confirms in dialog 1.
			showDialog(1);
			break;

		case R.id.options_button_language:
			showDialog(3);
			break;

		case R.id.options_button_help:
			Intent helpIntent = new Intent(getApplicationContext(), Help.class);
			reallyStopMusic = false;
			startActivityForResult(helpIntent, 19800705);
			break;

		case R.id.options_button_about:
			Intent aboutIntent = new Intent(getApplicationContext(), Credits.class);
			reallyStopMusic = false;
			startActivityForResult(aboutIntent, 19790605);
			break;

		case R.id.options_button_twitter:
			Intent twitterIntent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("https://twitter.example/AppAccount"));
			startActivityForResult(twitterIntent, 19810705); 
			break;

		case R.id.options_button_facebook:
			Intent facebookIntent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.example/pages/App-Page/100000000000000?sk=info"));
			startActivityForResult(facebookIntent, 19820705); 
			break;

		default:
			Log.v(TAG, "Unhandled view with ID = " + viewId);
			break;
		}
	}


	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);


		findViewById(R.id.options_button_music_off).setOnClickListener(this);
		findViewById(R.id.options_button_music_on).setOnClickListener(this);

		findViewById(R.id.options_button_tts_off).setOnClickListener(this);
		findViewById(R.id.options_button_tts_on).setOnClickListener(this);

		findViewById(R.id.options_button_sound_off).setOnClickListener(this);
		findViewById(R.id.options_button_sound_on).setOnClickListener(this);

		findViewById(R.id.options_button_reset_all_game).setOnClickListener(this);
		findViewById(R.id.options_button_help).setOnClickListener(this);
		findViewById(R.id.options_button_about).setOnClickListener(this);
		findViewById(R.id.options_button_twitter).setOnClickListener(this);
		findViewById(R.id.options_button_facebook).setOnClickListener(this);

		Button langButton = (Button) findViewById(R.id.options_button_language);
		langButton.setOnClickListener(this);
		TQUIZApplication app = (TQUIZApplication) getApplication();

		languageNames = getResources().getStringArray(R.array.options_supported_languages);
		localeCodes = getResources().getStringArray(R.array.options_supported_locales);

		// The device language, in three-letter ISO 639 form, is the fallback when no language has
		// been stored.
		String deviceLang = getResources().getConfiguration().locale.getISO3Language();
		String appLang = app.getStringPref(PropertyTags.LOCALE_639_3, deviceLang);
		Log.v(TAG, "onCreate(): deviceLang=" + deviceLang + ", appLang=" + appLang);

		// The index from indexOfLocale is used directly in languageNames and localeCodes, so it
		// must match their order; an unsupported code falls back to the index of "eng".
		int selectedLang = TQUIZApplication.indexOfLocale(appLang);
		if (selectedLang == -1)
			selectedLang = TQUIZApplication.indexOfLocale("eng");

		Log.v(TAG, "onCreate(): selectedLang=" + localeCodes[selectedLang]);
		langButton.setText(languageNames[selectedLang]);

	}

	
	public void onDestroy() 
	{
		destroyViewHierarchy(findViewById(R.id.options_RootView));
		super.onDestroy();
	}
}
