/*
 * Shows the level-completed screen for the level whose id arrives in the LEVEL_ID launch extra. It
 * marks that level as honored and saves the flag in private preferences, then plays entrance
 * animations with spoken and sound feedback. The upload button sends the level score right away
 * when signed in; otherwise it starts a connection, and onConnected does the upload once
 * connected. The continue button just closes the screen. The level field is set only in onCreate,
 * so both upload paths depend on it having run first.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import achievements.GoogleApiManager;
import app.audio.SoundManager;
import app.quatalor.Level;
import app.quatalor.LevelCache;

public class LevelEndActivity extends PersistentActivity implements View.OnClickListener 
{
	public static final String TAG = LevelEndActivity.class.getSimpleName();
	/**
	 * Set in onCreate from the LEVEL_ID extra; stays null when the extras are missing or the id is
	 * 0.
	 */
	public Level level;

	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);
		// This finishes the upload that the upload button had to defer when it called connect()
		// because the user was not signed in.
		GoogleApiManager.getInstance().uploadLevelScore(level, false);
		
	}

	public void onClick(View view) 
	{
		// Set first so any unhandled click leaves it true; the two handled buttons clear it again.
		reallyStopMusic = true;
		Log.v(TAG, "LevelEndActivity: onClick");
		SoundManager.playSound(5);

		int viewId = view.getId();
		Log.v(TAG, "onClick - clicked id:" + viewId);

		switch (viewId) {

		case R.id.levelend_button_upoad:
			reallyStopMusic = false;
			if(GoogleApiManager.getInstance().isSignedIn()) {
				GoogleApiManager.getInstance().uploadLevelScore(level, false);
			} else {
				// Not signed in yet: start connecting, and let onConnected perform the upload.
				GoogleApiManager.getInstance().connect();
			}
			break;

		case R.id.levelend_button_continue:
			reallyStopMusic = false; // Don't stop the music when returning to the calling Activity
			finish();
			break;

		default:
			Log.v(TAG, "not handled click on view with ID = " + viewId);
			break;
		}


	}

	@SuppressLint("CommitPrefEdits")
	public void onCreate(Bundle savedInstanceState) 	
	{
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 		// Removes title from the dialog window   
		setContentView(R.layout.levelcompleted);

		LevelCache levels = LevelCache.getInstance(getApplicationContext());

		Bundle extras = launchIntent.getExtras();
		if (extras != null)
		{
	    	int level_id = extras.getInt("LEVEL_ID",  0);
	    	
	    	// 0 is the getInt default, so a missing key and an explicit 0 both end in the error
	    	// branch.
	    	if(level_id != 0)
	    	{
	    		// LevelCache looks levels up by string id, so the int becomes its decimal text,
	    		// e.g. 7 becomes "7".
	    		level = levels.getLevel("" + level_id);
	    		level.setHonored(true);
	    		// The honored flag is stored under the level's own key in the private preferences
	    		// file, so it survives restarts; the commit is handed to the application object.
	    		SharedPreferences savedGame = getApplicationContext().getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor savedGameEditor = savedGame.edit();
	    		savedGameEditor.putBoolean(level.getHonoredKey(), true);
	    		((TQUIZApplication)getApplication()).commitPreferences(getApplicationContext(), savedGame, savedGameEditor);
	    	}
	    	else
	    	{
	    		level = null;
	    		Log.e(TAG, "Invalid LEVEL_ID is passed to LevelEndActivity");
	    	}
		}
		else
		{
			Log.e(TAG, "no LEVEL_ID is passed to LevelEndActivity");
		}


		((TextView) findViewById(R.id.congatulationsText)).setText(R.string.level_completed);

		// Fade in the cup and slide in the wreaths from both sides
		ImageView levelCup = (ImageView) findViewById(R.id.cup);
		ImageView leftWreath = (ImageView) findViewById(R.id.leftWreath);
		ImageView rightWreath = (ImageView) findViewById(R.id.rightWreath);

		// The cup's opacity goes from 0 to 1 over 3 seconds.
		Animation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
		    fadeAnim.setDuration(3000);
		    levelCup.setAnimation(fadeAnim);
		    
		// TranslateAnimation offsets are pixels relative to the laid-out position: the left wreath
		// starts 800 px to the left, the right one 800 px to the right, and both end at 0 after 4
		// seconds, one second after the cup fade.
		Animation leftWreathAnim = new TranslateAnimation(-800, 0.0f, 0, 0);
				leftWreathAnim.setDuration(4000);
		    leftWreath.setAnimation(leftWreathAnim);
		    
		Animation rightWreathAnim = new TranslateAnimation(800, 0.0f, 0, 0);
				rightWreathAnim.setDuration(4000);
		    rightWreath.setAnimation(rightWreathAnim);

		SoundManager.speakResource(getApplicationContext(), R.string.level_completed);
	    SoundManager.playSound(3);

	    // Both buttons share this activity's onClick, which dispatches on the view id.
	    findViewById(R.id.levelend_button_upoad).setOnClickListener(this);
		findViewById(R.id.levelend_button_continue).setOnClickListener(this);


    }
	
	/**
	 * Only delegates to the superclass; this activity creates no dialogs of its own.
	 */
	public Dialog onCreateDialog(int id) 	
	{
		Dialog dialog = super.onCreateDialog(id);

		return dialog;
	}

	public void onDestroy() 
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
}
