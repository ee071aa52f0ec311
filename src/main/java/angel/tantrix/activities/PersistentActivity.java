/*
 * Base activity for the game's screens: it applies the stored locale, logs the launch intent,
 * reports Google services connection results as toasts and relaunches itself when the application
 * is marked dirty. Menu music is coordinated through two flags. onPause stops the music only while
 * reallyStopMusic is true. onWindowFocusChanged starts the menu track again once the activity is
 * resumed and focused. Subclasses set reallyStopMusic to false before starting a child activity so
 * the music keeps playing across the switch.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import achievements.GoogleApiManager;
import app.audio.SoundManager;
import app.ui.dialog.InfoDialog;

import com.google.android.gms.common.ConnectionResult;

public abstract class PersistentActivity extends Activity implements GoogleApiManager.ConnectionListener
{
	public static final String LOG_TAG = PersistentActivity.class.getSimpleName();
	
	/**
	 * Read by onPause to decide whether to stop the music; onBackPressed sets it to true only in
	 * TQUIZActivity and to false in every other subclass.
	 */
	public boolean reallyStopMusic = true;
	/**
	 * True from onPause until the end of onResume, so a focus gain that arrives while not resumed
	 * does not start the music.
	 */
	public boolean paused = true;
	/**
	 * Captured in onCreate so subclasses can inspect the intent that started them after calling
	 * super.onCreate.
	 */
	public Intent launchIntent;
	
	
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		Log.i(LOG_TAG, "onConnected: Connected to Google services.");
		
		String playerName = GoogleApiManager.getInstance().getCurrentPlayerName();
		// Falls back to a fixed name when the manager reports a null or empty player name.
		if (TextUtils.isEmpty(playerName)) playerName = "unknown";
		
		TQUIZApplication.showToast(this, getResources().getString(R.string.google_services_welcome, playerName));
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		Log.i(LOG_TAG, "onConnectionFailed: Could not connect to Google Services: " + connectionResult);
		TQUIZApplication.showToast(this, getResources().getString(R.string.google_services_failed_to_connect));
	}
	
	
	
	
	@SuppressLint("NewApi")
	public void enableHardwareLayer(WebView webView)
	{
		if (webView != null)
		{
			// setLayerType exists only from Honeycomb on, so older devices skip the call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}
	
	public void logIntent(Intent i)
	{		
		String className = getClass().getName() + ", ";				
		Log.v(LOG_TAG, className + "INTENT ACTION = " + i.getAction());
		Log.v(LOG_TAG, className + "INTENT TYPE = " + i.getType());
		Log.v(LOG_TAG, className + "INTENT FLAGS = " + i.getFlags());
		Log.v(LOG_TAG, className + "INTENT SCHEME = " + i.getScheme());
		Log.v(LOG_TAG, className + "INTENT DATA = " + i.getData());
		Log.v(LOG_TAG, className + "INTENT EXTRAS = " + i.getExtras());
	}
	
	
	public void restartActivity()
	{
		// Does nothing unless the application-wide dirty flag is set.
		if (TQUIZApplication.dirty)
		{
			// Posting defers the relaunch until the current callback, such as onActivityResult,
			// has returned.
			Handler h = new Handler();
			h.post(new Runnable()
			{

				@Override
				public void run()
				{
					Intent i = getIntent();
					// Relaunches with the activity's own intent; the zero transitions around
					// finish and startActivity suppress the animations.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					finish();
					overridePendingTransition(0, 0);
					startActivity(i);
				}
			});			
			// Only the main menu clears the flag, so any other subclass that restarts leaves it
			// set.
			if (this instanceof TQUIZActivity)
			{
				TQUIZApplication.dirty = false;
			}		
		}
	}
	
	public void showToast(String text)
	{
		TQUIZApplication.showToast(getApplicationContext(), text);		
	}
	
	/**
	 * Stop the current speech and cancel any active toast.
	 */
	public void stopSpeech()
	{
		TQUIZApplication.cancelToast();
		if ((SoundManager.tts != null) && (SoundManager.tts.isSpeaking()))
		{
			SoundManager.tts.stop();
		}		
	}
	
	public void destroyViewHierarchy(View root)
	{
		if (root == null) return;
		root.destroyDrawingCache();
		if (root.getBackground() != null)  {
			root.getBackground().setCallback(null);   
		} 
		// AdapterView does not support removeAllViews, so adapter-backed views are skipped; other
		// groups are torn down depth-first before their children are detached.
		if ((root instanceof ViewGroup) && !(root instanceof AdapterView)) 
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) 
			{  
				destroyViewHierarchy(((ViewGroup) root).getChildAt(i));  
			}
			((ViewGroup) root).removeAllViews();
		}
	}
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Clears the resolving flag whatever the outcome, then reconnects on RESULT_OK or shows
		// the connection-failure toast otherwise.
		if (requestCode == 9001) 
		{
			Log.i(LOG_TAG, "PersistentActivity REQUEST_RESOLVE_ERROR");
			GoogleApiManager.getInstance().setResolvingConnectionError(false);
			if (resultCode == RESULT_OK) 
			{
				Log.i(LOG_TAG, "PersistentActivity RESULT_OK, reconnect.");
				GoogleApiManager.getInstance().connect();
			}
			else
			{
				Log.i(LOG_TAG, "PersistentActivity Could not resolve error: " + resultCode);
				TQUIZApplication.showToast(this, getResources().getString(R.string.google_services_failed_to_connect));		
			}
		} 
		else if ((requestCode == 5001) && (resultCode == 10001))
		{
			GoogleApiManager.getInstance().disconnect();
		}
	}


	
	@Override
	public void onBackPressed()
	{
		if (this instanceof TQUIZActivity)
		{
			Log.v(LOG_TAG, "onBackPressed, TQUIZActivity");
			reallyStopMusic = true;
			stopSpeech();
			SoundManager.setSoundEnabled(false);
		}
		else
		{
			Log.v(LOG_TAG, "onBackPressed, NOT TQUIZActivity");
			reallyStopMusic = false;
		}	
		
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);		
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{ 
		// Applied before super.onCreate so that resources loaded during creation use the stored
		// locale; onStart applies it again.
		TQUIZApplication.applyStoredLocale(getBaseContext());
		super.onCreate(savedInstanceState);
		launchIntent = getIntent();	
		logIntent(launchIntent);		
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		// Dialog ids 1 and 2 map to the import and open failure dialogs; TQUIZActivity raises id 2
		// on each QR-loading failure.
		switch(id)
		{		
		case 1: return new InfoDialog(this, R.string.dialog_import_failed_title, R.string.dialog_import_failed_text);
		case 2: return new InfoDialog(this, R.string.dialog_open_failed_title, R.string.dialog_open_failed_text);
		default: return super.onCreateDialog(id); 
		}
	}
	
	@Override
	public void onDestroy()
	{
		stopSpeech();
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		Log.v(LOG_TAG, "onLowMemory called with class" + this.getClass().getName());
		showToast("LOW_MEMORY !!!");
		super.onLowMemory();
	}

	public void onPause()
	{
		paused = true;
		Log.v(LOG_TAG, "onPause called, reallyStopMusic = " + reallyStopMusic);
		// Music is kept playing when a child activity is being launched or the user backs out of a
		// non-main screen.
		if (reallyStopMusic) SoundManager.stopMusic();	
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		( (TQUIZApplication) getApplication() ).saveChecksum();
		super.onPause();
	}

	public void onResume()
	{
		Log.v(LOG_TAG, "onResume, reallyStopMusic = " + reallyStopMusic);	
		// Re-registers the resumed activity with the services manager each time, so the manager
		// refers to the screen in the foreground.
		GoogleApiManager.getInstance().setActivity(this);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		super.onResume();
		// Cleared only after super.onResume, so focus events before that point cannot start music.
		paused = false;
	}
	
	@Override
	public void onStart()
	{
		TQUIZApplication.applyStoredLocale(getBaseContext());
		super.onStart();
	}	
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{	
		Log.i(LOG_TAG, "onWindowFocusChanged, hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// Starts the menu track only when all four conditions hold, which avoids restarting a
		// track that is already playing.
		if (hasFocus && !paused && SoundManager.getMusicEnabled() && !SoundManager.isMusicPlaying())
		{
			SoundManager.playMusic(R.raw.menu);
		}
	}
	
}
