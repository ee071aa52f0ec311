/*
 * Main menu screen. Its five buttons are routed through onClick: it launches the game, level
 * chooser and options with request codes, and opens the leaderboards or achievements. When the
 * player is not yet signed in, those two buttons set a pending flag and start a connection, and
 * onConnected then opens the pending screen. When launched with ACTION_VIEW on an image, the QR
 * code in it is decoded into a "levelId@quizId" code, checked against HexBoard, saved and played.
 * On the first run, initAchievements rebuilds the local achievement database from the saved
 * scoreboards.
 */
package angel.tantrix.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import achievements.Achievement;
import achievements.GoogleApiManager;
import achievements.LocalAchievementDB;
import achievements.TantrixTracker;
import app.audio.SoundManager;
import app.hex.GrayBitmap;
import app.hex.HexBoard;
import app.quatalor.Level;
import app.quatalor.LevelCache;
import app.quatalor.Quiz;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class TQUIZActivity extends PersistentActivity implements View.OnClickListener
{
	public static final String TQUIZ_LOG_TAG = TQUIZActivity.class.getSimpleName();	
	/**
	 * Each pending flag records a request made while signed out; onConnected consumes it once and
	 * clears it.
	 */
	public boolean pendingLeaderBoards = false;
	public boolean pendingAchievements = false;
	
	
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		super.onConnected(connectionHint);
		
		if (pendingLeaderBoards)
		{
			pendingLeaderBoards = false;						
			GoogleApiManager.getInstance().showLeaderBoards();
		}
		
		if (pendingAchievements)
		{
			pendingAchievements = false;						
			GoogleApiManager.getInstance().showAchievements();
		}
	}
	
	/**
	 * Rebuilds the local achievement database from every level's scoreboards: it unlocks the level
	 * after each completed level and adds each level's counts of solved and three-star quizzes. It
	 * sets the preference that makes onCreate skip the rebuild next time.
	 */
	public final void initAchievements()
	{
		Log.i(TQUIZ_LOG_TAG, "TQUIZActivity.initAchievements() called.");
				
		LevelCache levelCache = LevelCache.getInstance(getApplicationContext());
		
		// init the local DB
		LocalAchievementDB.getInstance().reset();
		
		boolean updated = false;
		String[] levelIds = levelCache.getLevelIds();
		for (String id : levelIds)
		{
			Level l = levelCache.getLevel(id);
			if ((l != null) && (l.getScoreboard() != null))
			{
				if (l.getScoreboard().isCompleted())
				{
					// unlock the next level, if available
					Level nextLevel = levelCache.getLevel(String.valueOf(Integer.parseInt(id) + 1));
					// Level ids are treated as decimal numbers; completing level "3" looks up
					// level "4", and nothing is unlocked when that level does not exist.
					if (nextLevel != null)
					{
						Achievement a = Achievement.fromKeyAndGoal(nextLevel.getLevelId(), Achievement.AchievementGoal.UNLOCKED);
						if (a != null)
						{
							Log.i(TQUIZ_LOG_TAG, "TQUIZActivity.initAchievements() unlocking achievement: " + a);
							LocalAchievementDB.getInstance().unlockAchievement(a);
							updated = true;
						}
					}
				}
				
				// now look at individual quizes
				String[] qzIds = l.getQuizIds();
				// Counting stops at the first quiz without a scoreboard, so with quizzes q1, q2,
				// q3 where q2 lacks one, only q1 is counted.
				int nrSolved = 0;
				int nrPerfect = 0;
				for (String qid : qzIds)
				{
					Quiz q = l.getQuiz(qid);
					
					if ((q != null) && (q.getScoreboard() != null))
					{
						if (q.getScoreboard().isCompleted()) nrSolved++;
						// A quiz counts as perfect only with exactly three stars, and this is
						// independent of its completed flag.
						if (q.getScoreboard().getStars() == 3) nrPerfect++;
					}
					else
					{
						break;
					}
				}
				// update the "solved" achievement
				if (nrSolved > 0)
				{
					Achievement a = Achievement.fromKeyAndGoal(id, Achievement.AchievementGoal.SOLVED);
					if (a != null)
					{
						Log.i(TQUIZ_LOG_TAG, "TQUIZActivity.initAchievements() updating achievement: " + a);
						// Adds nrSolved to the achievement's progress; the database was reset
						// first, so the totals are not added twice.
						LocalAchievementDB.getInstance().incrementAchievement(a, nrSolved);
					}
				}
				
				// update the "perfect" achievement
				if (nrPerfect > 0)
				{
					Achievement a = Achievement.fromKeyAndGoal(id, Achievement.AchievementGoal.PERFECT);
					if (a != null)
					{
						Log.i(TQUIZ_LOG_TAG, "TQUIZActivity.initAchievements() updating achievement: " + a);
						LocalAchievementDB.getInstance().incrementAchievement(a, nrPerfect);
					}
				}
				
				// update the "completed" achievement
				if ((nrSolved == qzIds.length) || (nrSolved == qzIds.length))
				{
					// Set when every quiz of the level is solved, which includes a level with no
					// quizzes, where 0 equals 0.
					updated = true;
				}
			}
		}		
		
		TQUIZApplication app = TQUIZApplication.getInstance();
	 	// Stored even when nothing changed, so the rebuild runs at most once until the preference
	 	// is cleared.
	 	app.setBooleanPref(PropertyTags.ACHIEVEMENT_INIT_DONE, true);
		
	 	if (updated)
		{
			// Only shown when something was unlocked or a level was fully solved.
			TQUIZApplication.showToast(this, getResources().getString(R.string.gameend_achievement_completed_title));
		}
		
		Log.i(TQUIZ_LOG_TAG, "TQUIZActivity.initAchievements() finished.");			 	
	}
	
	public final void loadQuizFromCode(String code)
	{		
		// The code must split into exactly two non-empty tokens around "@"; "12@5" yields level
		// "12" and quiz "5", while "12@5@7" or "12" shows dialog 2.
		StringTokenizer tok = new StringTokenizer(code, "@");				
				
		if (tok.countTokens() != 2)
		{
			showDialog(2);
		}
		else
		{
			String levelId = tok.nextToken();
			String quizId = tok.nextToken();
			
			if (code != null && !code.equals(""))
	        {	        	
				HexBoard table = new HexBoard();
				
				// A null result means the level and quiz pair could not be resolved into a board,
				// so nothing is saved or launched.
				if (table.parseHintSet(levelId, quizId) != null)
				{
					((TQUIZApplication) getApplication()).saveQrQuiz(code);					
					
					Intent myIntent = new Intent(getApplicationContext(), HexGRIDActivity.class);					
					// Keeps the menu music playing while the game activity starts.
					reallyStopMusic = false;
					startActivityForResult(myIntent, 0);					
				}
				else
				{
					showDialog(2);
				}
				// Logs the board in both outcomes, including a board that failed to parse.
				Log.v(TQUIZ_LOG_TAG, "TABLE:" + table.serialize());
	        }
		}
	}
	
	public final void loadQuizFromImage()
	{
		Bitmap img = null;
		try
		{			    	        
			// The image comes from the data URI of the intent that started this activity.
			if ((getContentResolver() != null) && (getIntent() != null))
			{
				InputStream imgStream = getContentResolver().openInputStream(getIntent().getData());
				if (imgStream != null)
				{					    		
					img = BitmapFactory.decodeStream(imgStream);
			    	imgStream.close();
				}
		    }
	    }
	    catch (FileNotFoundException e)
	    {
	    	showDialog(2);
	    }
	    catch (IOException e)
	    {
	    	showDialog(2);
	    }
				    		
		if (img != null)
	    {
	    	// The bitmap is wrapped as a luminance source and binarized, then MultiFormatReader
	    	// tries the barcode formats it supports.
	    	GrayBitmap data = new GrayBitmap(img);	    	
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(data));																			    			    						

			Reader reader = new MultiFormatReader();
			Result result = null;						
	        try
	        {		        	
	            result = reader.decode(bitmap);	            
	            // The decoded text goes through the same validation as a typed code.
	            String code = result.getText();	            
	            loadQuizFromCode(code);
	        }
	        catch (NotFoundException e)
	        {
	        	showDialog(2);
	        }
	        catch (ChecksumException e)
	        {
	        	showDialog(2);
	        }
	        catch (FormatException e)
	        {
	        	showDialog(2);
	        }		        			
	    }
	    else
	    {
	    	showDialog(2);
	    }
	}		
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Music stops by default on the next pause unless a branch below keeps it.
		reallyStopMusic = true;
		Log.i(TQUIZ_LOG_TAG, "onActivityResult called, requestCode = " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
		// Returning from options marks the application dirty and restarts this activity, keeping
		// the music through the relaunch.
		if (requestCode == 19760505)
		{
			// returning from the options: restart the main activity so the changes are applied
			TQUIZApplication.setDirty(true);
			reallyStopMusic = false;
			restartActivity();
		}
	}

	@Override
	public void onClick(View v) 
	{	
		Log.v(TQUIZ_LOG_TAG, "onClick");
		int id = v.getId();
		
		Log.v(TQUIZ_LOG_TAG, "onClick - clicked id:" + id);
		SoundManager.playSound(5);
		
		// Each launching case below resets it to false so the music continues into the child
		// activity.
		reallyStopMusic = true;
		
		switch (id)
		{			
		case R.id.main_button_play:			
			Intent iPlay = new Intent(getApplicationContext(), HexGRIDActivity.class);
			reallyStopMusic = false;
			startActivityForResult(iPlay, 19780505); 												
			break;
			
		case R.id.main_button_custom_game:		
			Intent customGame = new Intent(getApplicationContext(), ChooseLevel.class);
			customGame.putExtra("startFromMain", true);
			reallyStopMusic = false;
			startActivityForResult(customGame, 19770505);						
			break;
			
		case R.id.main_button_options:			
			Intent iOptions = new Intent(getApplicationContext(), Options.class);
			reallyStopMusic = false;
			startActivityForResult(iOptions, 19760505);						
			break;
			
		case R.id.main_button_leader_board:			
			// When signed in, the leaderboards open at once and the event is tracked; otherwise
			// the request waits in pendingLeaderBoards until onConnected.
			if (GoogleApiManager.getInstance().isSignedIn())
			{
				pendingLeaderBoards = false;						
				TantrixTracker.getInstance().sendLeaderboardsShow();
				GoogleApiManager.getInstance().showLeaderBoards();
			}
			else
			{
				pendingLeaderBoards = true;
				GoogleApiManager.getInstance().connect();
			}
			break;
			
		case R.id.main_button_achievements:			
			if (GoogleApiManager.getInstance().isSignedIn())
			{
				pendingAchievements = false;
				TantrixTracker.getInstance().sendAchievementsShow();
				GoogleApiManager.getInstance().showAchievements();
			}
			else
			{
				pendingAchievements = true;
				GoogleApiManager.getInstance().connect();
			}
			break;
			
		default:
			Log.v(TQUIZ_LOG_TAG, "Unhandled view with ID = " + id);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.main);
        
		findViewById(R.id.main_button_play).setOnClickListener(this);	
		findViewById(R.id.main_button_custom_game).setOnClickListener(this);	
		findViewById(R.id.main_button_options).setOnClickListener(this);				
		findViewById(R.id.main_button_leader_board).setOnClickListener(this);				
		findViewById(R.id.main_button_achievements).setOnClickListener(this);				
		
		// Only ACTION_VIEW launches are handled: image types are decoded, other types show dialog
		// 2 and a null type is ignored.
		if ((launchIntent != null) 
				&& (launchIntent.getAction() != null) 
				&& (launchIntent.getAction().equals(Intent.ACTION_VIEW)))
		{							
			if ((launchIntent.getType() != null))
			{					
				if (launchIntent.getType().startsWith("image/"))
				{
					loadQuizFromImage();
				}
				else
				{
					showDialog(2);
				}
			}
		}
		
		// init achievements here (once per install)
		if (!TQUIZApplication.getInstance().getBooleanPref(PropertyTags.ACHIEVEMENT_INIT_DONE, false))
		{
			// Runs only while the init preference is false, as set at the end of initAchievements.
			initAchievements();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Disconnects from the services and detaches the menu's view tree before the base teardown
		// stops speech.
		GoogleApiManager.getInstance().disconnect();
		destroyViewHierarchy(findViewById(R.id.main_RootView));
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// Verifies the checksum that the base onPause saves on every pause.
		super.onResume();							
		((TQUIZApplication) getApplication()).verifyChecksum(getApplicationContext());
	}

	@Override
	public void onStart()
	{
		// Audio states are applied after the base onStart has reapplied the stored locale.
		super.onStart();						
		((TQUIZApplication) getApplication()).applyAudioStates();		
	}
}
