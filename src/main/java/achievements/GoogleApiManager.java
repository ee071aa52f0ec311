package achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import achievements.LeaderBoardWrapper.LeaderBoard;
import app.quatalor.Level;
import app.quatalor.LevelCache;

import c.a.a.a.e.k.j;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton used for handling Googles Play services.
 */
public class GoogleApiManager implements 
		c.a.a.a.e.k.f.b_2, 
		c.a.a.a.e.k.f.c_2 {

	/**
	 * Callbacks are forwarded only when the activity set via setActivity implements this
	 * interface.
	 */
	public static interface ConnectionListener {
		void onConnected(Bundle connectionHint);
		
		void onConnectionFailed(ConnectionResult result);
	}
	
	public static final String TAG = GoogleApiManager.class.getSimpleName();
	
	/**
	 * Created eagerly at class load, but every entry point that calls ensureInitialized throws
	 * until init(Context) has run. Most state is static and shared.
	 */
	public static GoogleApiManager instance = new GoogleApiManager();
	
	public static boolean initialized;
	
	public static Context appContext;
	
	// Used for connecting, signingn in and thereby interacting with Google services. 
	public c.a.a.a.e.k.f gamesClient;
	
	public Activity activity = null;
	
	/**
	 * True from the moment c() starts a resolution until setResolvingConnectionError(false) is
	 * called. While it is true, connect() makes no client call and further failures are ignored.
	 */
	public boolean resolvingConnectionError = false;	

	public static List<LeaderBoardWrapper> leaderBoardWrappers = new ArrayList<LeaderBoardWrapper>();
	
	public static boolean scoreSyncRunning = false;
	
	public static boolean scoresSynchronized = false;
	
	/**
	 * Number of leaderboard loads still waiting for a callback. It is set to the count of
	 * LeaderBoard values before any request goes out.
	 */
	public static int synchCounter = 0;
	
	/**
	 * 0 means idle. synchronizeAchievements sets Integer.MAX_VALUE while the load is outstanding,
	 * then the number of entries left to process. Any value above 0 blocks a new run.
	 */
	public static Integer achievementSyncStatus = 0;
	
	public GoogleApiManager() {
		Log.i(TAG, "AccomplishmentManager() called.");
	}
	
	/**
	 * Returns the Instance of this class.
	 * @return the instance
	 */
	public static GoogleApiManager getInstance() {
		return instance;
	}
	
	/**
	 * @return The tag used for logging.
	 */
	public static String getTag() {
		return TAG;
	}
	
	/**
	 * Checks if there is a network available to reach Google Play services.
	 * @return true if a network is connected.
	 */
	public final boolean isNetworkAvailable() {
		// Does not call ensureInitialized, but appContext is only set by init, so this needs init
		// to have run.
		ConnectivityManager cm =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
							  activeNetwork.isConnected();
		return isConnected;
	}
	
	public static c.a.a.a.e.k.f getGamesClient(GoogleApiManager act) {
		return act.gamesClient;
	}

	/**
	 * @return the achievementSyncStatus
	 */
	public static Integer getAchievementSyncStatus() {
		return achievementSyncStatus;
	}

	/**
	 * @param achievementSyncStatus the achievementSyncStatus to set
	 * @return The new achievementSyncStatus.
	 */
	public static Integer setAchievementSyncStatus(Integer achievementSyncStatus) {
		GoogleApiManager.achievementSyncStatus = achievementSyncStatus;
		return GoogleApiManager.achievementSyncStatus;
	}

	/**
	 * @return the synchCounter
	 */
	public static int getSynchCounter() {
		return synchCounter;
	}

	/**
	 * Decrements the synchCounter.
	 * @return the synchCounter before decrementing
	 */
	public static int decrementSynchCounter() {
		// Post-decrement: with the counter at 1 this returns 1 and leaves 0, so callers read
		// getSynchCounter() afterwards.
		return synchCounter--;
	}

	public static void applyLeaderBoardScore(
			GoogleApiManager gameClientManager,
			LeaderBoard leaderBoard, long score) {
		gameClientManager.addOrUpdateLeaderBoard(leaderBoard, score);
	}

	/**
	 * @param scoreSyncRunning the scoreSyncRunning to set
	 * @return The scoreSyncRunning flag.
	 */
	public static boolean setScoreSyncRunning(boolean scoreSyncRunning) {
		GoogleApiManager.scoreSyncRunning = scoreSyncRunning;
		return GoogleApiManager.scoreSyncRunning;
	}

	/**
	 * @param scoresSynchronized the scoresSynchronized to set
	 * @return The scoresSynchronized flag.
	 */
	public static boolean setScoresSynchronized(boolean scoresSynchronized) {
		GoogleApiManager.scoresSynchronized = scoresSynchronized;
		return GoogleApiManager.scoresSynchronized;
	}

	public static void notifySynchronizationFinished(GoogleApiManager gameClientManager) {
		gameClientManager.logLeaderBoards();
	}

	public final void logLeaderBoards() {
		Log.i(TAG, "LeaderBoard synchronization finished, data:");
		for( LeaderBoardWrapper wrapper : leaderBoardWrappers) {
			Log.i(TAG, wrapper.toString());
		}
	}

	/**
	 * Sets the activity which will perform the connection.
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Flag to mark when a connection error is resolved.
	 * @param resolvingConnectionError
	 */
	public void setResolvingConnectionError(boolean resolvingConnectionError) {
		this.resolvingConnectionError = resolvingConnectionError;
	}

	/**
	 * Shows the activity representing the Google Play Achievements.
	 */
	 public synchronized void showAchievements() {
		ensureInitialized();
		
		if( activity == null ) {
			Log.w(TAG, "There is no activity associated to the connect!");
			return;
		}
		
		if( isSignedIn() ) {
			Intent intent = c.a.a.a.h.a_2.h.c(gamesClient);
			// Both screens and the availability dialog in connect() use request code 5001, so a
			// result handler cannot tell them apart by code.
			activity.startActivityForResult(intent, 5001);
		} else {
			Log.i(TAG, "Accomplishments are not available.");
			TQUIZApplication.showToast(appContext, appContext.getResources().getString(R.string.achievements_not_available));
		}
	}
	 
	 /**
	  * Shows the activity representing the Google Play Leaderboards.
	  */
	 public synchronized void showLeaderBoards() {
		 ensureInitialized();
		 
		 if( activity == null ) {
			 Log.w(TAG, "There is no activity associated to the connect!");
			 return;
		 }
		 
		 if( isSignedIn() ) {
			Intent intent = c.a.a.a.h.a_2.i.c(gamesClient);
			activity.startActivityForResult(intent, 5001);
		} else {
			Log.i(TAG, "Leaderboards is not available.");
			TQUIZApplication.showToast(appContext, appContext.getResources().getString(R.string.leaderboards_not_available));
		}
	}

	 /**
	  * Uploads the local achievement progress which is not yet known at Google services.
	  */
	 public void synchronizeAchievements() {
		 Log.i(TAG, "GoogleAPIManager.synchronizeAchievements(): called.");
		 if( !isSignedIn() ) return;
		 if( achievementSyncStatus > 0 ) {
			 Log.i(TAG, "GoogleAPIManager.synchronizeAchievements(): synchronization already running. status: " + achievementSyncStatus);
			 return;
		 }
		 // Marked busy before the asynchronous request, so a call arriving before the callback
		 // returns early.
		 achievementSyncStatus = Integer.MAX_VALUE;
		 c.a.a.a.h.a_2.h.a(gamesClient, false)
		 	.c(new j<c.a.a.a.h.f.b_2.a_2>() {
				@Override
				public void a(c.a.a.a.h.f.b_2.a_2 result) {
					if( result.o0().s0() != ConnectionResult.SUCCESS ) {
						// Reset to 0 so a later call can retry.
						GoogleApiManager.setAchievementSyncStatus(0);
						Log.i(GoogleApiManager.getTag(), "GoogleAPIManager.synchronizeAchievements(): error status code: " + result.o0().s0());
						return;
					}
					
					// The achievements loaded from Google services.
					
					c.a.a.a.e.m.a_2 GAchievements = result.L();
					Iterator<Achievement> iter = GAchievements.iterator();
					GoogleApiManager.setAchievementSyncStatus(GAchievements.getCount());
					while(iter.hasNext()) {
						Achievement prog = iter.next();
						
						// Decremented before any skip, so after the last entry the status is back
						// to 0 whatever was skipped.
						GoogleApiManager.setAchievementSyncStatus(GoogleApiManager.getAchievementSyncStatus() - 1);
						if( prog.getState() == Achievement.STATE_UNLOCKED ) continue;

						// Google entries are mapped back to local achievements by name. Entries
						// with no local counterpart are logged and skipped.
						achievements.Achievement internalAchievementRef = achievements.Achievement.fromName(prog.n());
						if( internalAchievementRef == null ) {
							Log.e(GoogleApiManager.getTag(), "GoogleAPIManager.synchronizeAchievements(): unknown achievement: " + prog.getName());
							continue;
						}
						
						// Compare local progress with Google progress:
						AchievementData achData = LocalAchievementDB.getInstance().findRecord(internalAchievementRef);
						
						// Without a local record there is nothing to upload.
						if( achData == null ) continue;
						
						switch( prog.getType() ) {						
							case Achievement.TYPE_INCREMENTAL: {
								// Compare local and google achievement. if local is bigger, then update Google:
								int diff = achData.getProgress() - prog.e0();
								if( diff > 0 ) {
									// Sign-in is checked again because this runs asynchronously,
									// possibly after a disconnect.
									if( isSignedIn() ) {
										Log.i(GoogleApiManager.getTag(), "GoogleAPIManager.synchronizeAchievements(): updating achievement: " + prog.getName() + " diff: " + diff);
										c.a.a.a.h.a_2.h.b(getGamesClient(GoogleApiManager.this), prog.n(), diff);
									}
								}
							}
							break;
							case Achievement.TYPE_STANDARD: {
								if( achData.isUnlocked() ) {
									if( isSignedIn() ) {
										Log.i(GoogleApiManager.getTag(), "GoogleAPIManager.synchronizeAchievements(): unlocking achievement: " + prog.getName());
										c.a.a.a.h.a_2.h.d(getGamesClient(GoogleApiManager.this), prog.n());
									}
								}
							}
							break;
						}
					}
					
					if( GoogleApiManager.getAchievementSyncStatus() == 0 ) {
						Log.i(GoogleApiManager.getTag(), "GoogleAPIManager.synchronizeAchievements(): finished.");
					}
				}
			});			 
	 }
	 
	public synchronized void unlockAchievement(achievements.Achievement accomplishment) {
		ensureInitialized();
		// The Achivement must be of type STANDARD
		if( !accomplishment.getType().equals(achievements.Achievement.AchievementType.STANDARD) ) {
			Log.e(TAG, "GoogleAPIManager.unlockAchievement(): error unlocking achievement, not STANDAR type.");
			return;
		}
		
		// Update Data base:
		LocalAchievementDB.getInstance().unlockAchievement(accomplishment);
		
		// While signed out, only the local database holds the unlock; synchronizeAchievements
		// uploads it on the next connection.
		if( isSignedIn() ) {
			c.a.a.a.h.a_2.h.d(gamesClient, accomplishment.getName());
		}
		
		// Tracking is sent whether or not the user is signed in.
		TantrixTracker.getInstance().sendAchievementUnlocked(accomplishment);
	}

	/**
	 * Stores the score of the leaderboard into the local cache.
	 * @param leaderBoard
	 * @param score
	 */
	public final void addOrUpdateLeaderBoard(LeaderBoard leaderBoard, long score) {
		// Entries are matched by resolved display name, so this needs the application resources. A
		// new leaderboard is appended; an existing one is overwritten, even with a lower score.
		for( LeaderBoardWrapper wrapper : leaderBoardWrappers) {
			if( wrapper.getLeaderBoardData().getName().equals(leaderBoard.getName())) {
				wrapper.setScoreAtGoogle(score);
				return;
			}
		}
		leaderBoardWrappers.add(new LeaderBoardWrapper(leaderBoard, score));
	}

	/**
	 * Uploads the score of all levels to Google Play.
	 */
	public synchronized void uploadAllScores(boolean showMessages) {
		ensureInitialized();
		if( isSignedIn() ) {
			TQUIZApplication app = TQUIZApplication.getInstance();
			
			LevelCache manager = LevelCache.getInstance(app);
			String[] visibleIds = manager.getLevelIds();
			boolean foundCompletedLevels = false;
			if( visibleIds != null ) {
				for( String levelId : visibleIds ) {
					Level level = manager.getLevel(levelId);
					if( level != null ) {
						// foundCompletedLevels only chooses the message. updateScore is called for
						// every level and does its own filtering.
						if( level.getScoreboard() != null && level.getScoreboard().isCompleted() && level.getScoreboard().getScore() > 0 ) {
							foundCompletedLevels = true;
						}
						// Update score:
						updateScore(level);
					}
				}
			
				// No message is shown when the cache returns no level ids.
				if( showMessages && activity != null ) {
					if( foundCompletedLevels) {
						TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.google_services_score_uploaded));
					} else {
						TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.no_finished_levels));
					}
				}
			}
		}
	}

	/**
	 * Update the score of the leaderboard
	 */
	public synchronized void updateScore(Level level) {
		if( level == null ) {
			Log.e(TAG, "updateScore called with invalid level!");
			return;
		}
		final LeaderBoard leaderBoard = LeaderBoard.fromId(level.getLevelId());
		if( leaderBoard == null ) {
			Log.e(TAG, "updateScore: unknown leaderboard for level: " + level);
			return;
		}
		if( isSignedIn() ) {
			final int score = level.getScoreboard().getScore();
			// Incomplete levels and scores of 0 or less are never sent.
			if( !level.getScoreboard().isCompleted() ) {
				return;
			}
			if( score > 0 ) {
				c.a.a.a.h.a_2.i.b(gamesClient, leaderBoard.getName(), level.getScoreboard().getScore());
				
				// Cached right after the submit call, before any result is known, so
				// uploadLevelScore treats this score as uploaded.
				addOrUpdateLeaderBoard(leaderBoard, score);
			}
		}
	}
	
	/**
	 * Uploads the score of the specified level and informs the user about the result.
	 * On the first upload the scores of all levels are uploaded.
	 */
	public synchronized void uploadLevelScore(Level level, boolean checkFirstSynchronization) {
		if( level == null ) return;
		
		// Until the first-synchronization flag is set, any upload request becomes a full upload of
		// all levels. The flag is set before uploading. While signed out it stays unset, so the
		// next request tries again.
		if( checkFirstSynchronization && !TQUIZApplication.getInstance().getBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, false) ) {
			if( isSignedIn() ) {
				TQUIZApplication.getInstance().setBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, true);
				uploadAllScores(true);
			} else {
				TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.google_services_failed_to_connect));
			}
			return;
		}
		
		if( !level.getScoreboard().isCompleted() ) {
			TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.dialog_score_upload_text_not_yet_completed));
			return;
		}
		
		if( level.getScoreboard().getScore() <= 0 ) return;
		
		// The score at Google is already up to date:
		if( getScoreAtGoogle(level.getLevelId()) >= level.getScoreboard().getScore() ) {
			TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.score_already_uploaded));
			return;
		}
		
		if( isSignedIn() ) {
			updateScore(level);
			TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.google_services_score_uploaded));
		} else {
			TQUIZApplication.showToast(activity, activity.getResources().getString(R.string.google_services_failed_to_connect));
		}
	}
	
	/**
	 * Called when the client is connected.
	 */
	@Override
	public void a(Bundle connectionHint) {
		Log.i(TAG, "onConnected called.");
		
		// Achievement sync and the leaderboard load run before the activity check, so they happen
		// even with no activity set.
		synchronizeAchievements();
		
		// Loads only when no load is running and none has finished. Once scoresSynchronized is
		// true, later connections skip it.
		if( !scoreSyncRunning && !scoresSynchronized ) {
			loadAllLeaderBoardScores();
		}
		
		if( activity == null ) {
			Log.w(TAG, "There is no activity associated to the connect!");
			return;
		}
		
		if( activity instanceof ConnectionListener ) {
			((ConnectionListener) activity).onConnected(connectionHint);
		}
	}
	
	@Override
	public void b(int cause) {
		Log.i(TAG, "onConnectionSuspended called. ");
		// The same client call that connect() uses.
		gamesClient.d();
	}

	/**
	 * Called when the connection failed.
	 */
	@Override
	public void c(ConnectionResult result) {
		Log.i(TAG, "onConnectionFailed: result: " + result);

		// Don't attempt to resolve connection failure while already resolving connection
		if (resolvingConnectionError) {
			Log.d(TAG, "onConnectionFailed(): already resolving");
			return;
		}
		
		if( activity == null ) {
			Log.e(TAG, "onConnectionFailed: There is no connecting activity set!");
			return;
		}
		
		// Set before starting the resolution, so failure callbacks that arrive meanwhile return
		// early. It is cleared below only when nothing was started.
		resolvingConnectionError = true;
		
		// Try to resolve the failure:
		boolean resolved = resolveConnectionFailure(this.activity, gamesClient,
											 result, 9001,
											 "Whatever error");
		
		// The listener is told only when no resolution was started; otherwise the flag stays set.
		if( !resolved ) {
			resolvingConnectionError = false;
			
			if( activity instanceof ConnectionListener ) {
				((ConnectionListener) activity).onConnectionFailed(result);
			}
		}
	}
	
	/**
	 * Try to resolve the connection failure and returns if the error was resolved.
	 * @return true if a resolution was started.
	 */
	public static boolean resolveConnectionFailure(Activity activity,
			c.a.a.a.e.k.f apiClient, ConnectionResult connResult,
			int requestCode, String fallbackErrorMessage) {

		Log.i(TAG, "resolveConnectionFailure called. ");
		
		// True is returned only when the resolution call returns without throwing. The dialog path
		// and the exception path both return false, and the exception path also calls the client
		// again.
		if (connResult.v0()) {
			try {
				// tries to resolve the problem:
				Log.i(TAG,"handling Resolution. ");
				connResult.x0(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				Log.i(TAG,"Got SendIntentException, reconnect.  ");
				apiClient.d();
				return false;
			}
		} else {
			Log.i(TAG, "not resolvable... ");
			// not resolvable... so show an error message
			Dialog dialog = c.a.a.a.e.f.l(connResult.s0(), activity, requestCode);
			
			if (dialog != null) {
				dialog.show();
			} else {
				// no built-in dialog: show a generic error message
				TQUIZApplication.showToast(appContext, appContext.getResources().getString(R.string.google_services_failed_to_connect));
			}
			return false;
		}
	}
	
	public final void ensureInitialized() {
		if( !initialized ) {
			// Unchecked, so callers fail at once instead of using a null gamesClient.
			throw new RuntimeException("GoogleAPIManager is not initialized. Call GoogleAPIManager.init() before.");
		}
	}
	
	/**
	 * Initiate a sign in with Google if that has not been done before. 
	 */
	public synchronized void connect() {
		Log.i(TAG, "connect called. ");
		
		ensureInitialized();
		
		// Checked before the activity, so the toast shows even with no activity set.
		if( !isNetworkAvailable() ) {
			Log.w(TAG, "No internet connection.");
			TQUIZApplication.showToast(appContext, appContext.getResources().getString(R.string.google_services_requires_internet));
			return;
		}
		
		if( activity == null ) {
			Log.w(TAG, "There is no activity associated to the connect!");
			return;
		}
		
		// Check if Google play services is available:
		final int statusCode = c.a.a.a.e.f.e(activity);
		
		if( statusCode != ConnectionResult.SUCCESS ) {
			Log.w(TAG, "Google play services is not available.");
			c.a.a.a.e.f.l(statusCode, activity, 5001).show();
			return;
		}
		
		if (!resolvingConnectionError) {
			// The client call is made only while no resolution is pending and both m() and l()
			// return false.
			if( !gamesClient.m() && !gamesClient.l()) gamesClient.d();
		} else {
			Log.i(TAG, "Resolving connect error ongoing.");
		}
	}
	
	/**
	 * Performs a signout from Google services.
	 */
	public synchronized void disconnect() {
		ensureInitialized();
		Log.i(TAG, "disconnect called. ");
		
		if( gamesClient.l() ) {
			gamesClient.e();
		}
	}
	
	/**
	 * Getter for mCurrentPlayerName.
	 * @return the mCurrentPlayerName. If not connected nor signed in, an empty <code>String</code> is returned.
	 */
	public synchronized String getCurrentPlayerName() {
		ensureInitialized();
		final Player player = c.a.a.a.h.a_2.j.a(gamesClient);
		if( player == null ) {
			Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
			// Returns an empty string, never null, when no player is available.
			return "";
		}
		return player.getDisplayName();
	}
	
	/**
	 * @return the scoreAtGoogle by leaderboard id, or -1 if unknown
	 */
	public synchronized long getScoreAtGoogle(String leaderBoardId) {
		for( LeaderBoardWrapper wrapper : leaderBoardWrappers) {
			// Null wrappers are skipped. The ids compared are LeaderBoard ids, which
			// uploadLevelScore passes as level ids.
			if( wrapper != null && wrapper.getLeaderBoardId().equals(leaderBoardId) ) return wrapper.getScoreAtGoogle();
		}
		return -1;
	}
	
	/**
	 * @param localAchievement
	 * @param numSteps
	 * @return true if achievement is incremented
	 */
	public synchronized boolean incrementAchievement(final achievements.Achievement localAchievement, int numSteps) {
		ensureInitialized();
		
		if( !localAchievement.getType().equals(achievements.Achievement.AchievementType.INCREMENTAL) ) {
			Log.e(TAG, "GoogleAPIManager.unlockAchievement(): error unlocking achievement, not INCREMENTAL type.");
			// A wrong type returns false without touching the local database.
			return false;
		}
		
		// Update local achievement data:
		boolean achUnlocked = LocalAchievementDB.getInstance().incrementAchievement(localAchievement, numSteps);
		
		// Synchronize with Google services:
		if( isSignedIn() ) {
			c.a.a.a.h.a_2.h.a(gamesClient, false).c(new j<c.a.a.a.h.f.b_2.a_2>() {

				@Override
				public void a(c.a.a.a.h.f.b_2.a_2 result) {
					if( result.o0().s0() != ConnectionResult.SUCCESS ) return;
					for( Achievement ach : result.L() ) {
						if( ach.n().equals(localAchievement.getName()) ) {
							if( ach.getType() != Achievement.TYPE_INCREMENTAL ) {
								Log.e(GoogleApiManager.getTag(), "GoogleAPIManager.incrementAchievement().onResult(): Invalid achievement type!");
								break;
							}
	
							// Increment achievement:
							if( ach.getState() != Achievement.STATE_UNLOCKED ) {
								AchievementData achData = LocalAchievementDB.getInstance().findRecord(localAchievement);
								// The sent difference is read from the local record at callback
								// time, not from numSteps. Progress below 1 sends nothing.
								if( achData != null && achData.getProgress() >= 1 ) {
									int diff = achData.getProgress() - ach.e0();
									if( diff > 0 ) {
										if( isSignedIn() ) {
											c.a.a.a.h.a_2.h.b(getGamesClient(GoogleApiManager.this), localAchievement.getName(), diff);
										}
									}
								}
							}
							break;
						}
					}
				}
				
			});
		}
		
		if( achUnlocked ) {
			// Send usage to tracking:
			TantrixTracker.getInstance().sendAchievementUnlocked(localAchievement);
		}
		return achUnlocked;
	}
	
	/**
	 * Creates the client used for Google services.
	 */
	public synchronized void init(Context context) {
		// Registers this instance for both callback interfaces before building the client.
		// initialized is set last, so ensureInitialized only passes once gamesClient exists.
		// appContext is the application, not the passed context.
		c.a.a.a.e.k.f.a_2 builder = new c.a.a.a.e.k.f.a_2(context);
		builder.b(this);
		builder.c(this);
		
		builder.a(c.a.a.a.j.a_2.c);
		builder.d(c.a.a.a.j.a_2.d);
		
		// Initialize Game Services Games API to submit achievements and leaderboards.
		builder.a(c.a.a.a.h.a_2.f);
		builder.d(c.a.a.a.h.a_2.d);
		gamesClient = builder.e();
		appContext = TQUIZApplication.getInstance();
		initialized = true;
	}
	
	/**
	 * @return if the user has signed in and the current session is still active.
	 */
	public synchronized boolean isSignedIn() {
		// Returns false before init instead of throwing.
		return gamesClient != null && gamesClient.l();
	}
	
	/**
	 * Loads all score data of all local existing leaderboards from Google services
	 * and stores it into a local cache in order to be able to compare those
	 * values with the actual scores stores in the local database.
	 */
	public final void loadAllLeaderBoardScores() {
		ensureInitialized();
		
		Log.i(TAG, "loadAllLeaderBoardScoresFromGoogle called.");
		if( !isSignedIn() ) {
			Log.i(TAG, "Unable to synchronize scores, no user is signed in.");
			return;
		}
		// The flag and counter are set before any request, so no callback can see the counter at 0
		// early; with 9 leaderboards it starts at 9.
		scoreSyncRunning = true;
		synchCounter = LeaderBoard.values().length;
		Log.i(TAG, "synchCounter = " + LeaderBoard.values().length);
		for( LeaderBoard leaderBoard : LeaderBoard.values() ) {
			loadLeaderBoardScore(leaderBoard);
		}
	}

	/**
	 * Loads the score of the specified leaderboard from Google services.
	 * @param leaderBoard
	 */
	public final void loadLeaderBoardScore(final LeaderBoard leaderBoard) {
		Log.i(TAG, "loadLeaderBoardScoreFromGoogle called.");
		c.a.a.a.h.a_2.i.a(gamesClient, leaderBoard.getName(), 2, 0)
		  					  .c(new j<c.a.a.a.h.h.e.a_2>() {
						@Override
						public void a(c.a.a.a.h.h.e.a_2 result) {
							// Decrement synchronization counter:
							decrementSynchCounter();
							if( result != null && result.o0().s0() == ConnectionResult.SUCCESS ) {
								if( result.P() != null ) {
									final long leaderBoardScore = result.P().I();
									applyLeaderBoardScore(GoogleApiManager.this, leaderBoard, leaderBoardScore);
								}
							}
							
							// Once all leaderboards are loaded, the synchronization is finished:
							if( getSynchCounter() == 0 ){
								setScoreSyncRunning(false);
								setScoresSynchronized(true);
								notifySynchronizationFinished(GoogleApiManager.this);
							}
						}
					});
	}
}
