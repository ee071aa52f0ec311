package angel.tantrix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import angel.tantrix.openGL.HexGRIDView;

import achievements.TantrixTracker;
import app.hex.Color;
import app.hex.Quiz;
import app.audio.SoundManager;
import app.game.gesture.OverlayHandler;
import app.quatalor.Level;
import app.quatalor.LevelCache;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * HexGRIDView activity (the main activity of the game)
 */
public class HexGRIDActivity extends PersistentActivity implements View.OnClickListener
{

	/** log tag */
	public static final String logTag = HexGRIDActivity.class.getSimpleName();
	/** overlay handler */
	public OverlayHandler overlayHandler;
	/** clock view */
	public TextView clockView;
	/** quiz id view */
	public TextView quizIdView;
	/** hint view */
	public TextView hintView;
	/** the 'game end' result layout */
	public LinearLayout gameEndResultLayout;
	/** loader view for starting up a level */
	public ImageView loaderView;
	/** menu view */
	public FrameLayout menuLayout;
	/** game end layout */
	public RelativeLayout gameEndLayout;
	/** hint layout */
	public RelativeLayout hintLayout;
	/** hint button */
	public ImageButton hintButton;
	/** menu button */
	public ImageButton menuButton;
	/** layout root */
	public FrameLayout rootView;
	/** sensor going to give us events about shaking */
	public SensorManager sensorManager;
	/** listener in order to receive acceleration info */
	public ShakeEventListener	shakeListener;
	/** TantriX view */
	public HexGRIDView gridView = null;
	/** flag to know if game running i.e. not in menus, hints or ended states */
	public boolean gameRunning = false;

	/** set game running */
	public void setGameRunning(final boolean GameRunning)
	{
		this.gameRunning = GameRunning;
	}

	/** provide the grid view to the main game logic modules */
	public HexGRIDView getGridView()
	{
		return this.gridView;
	}

	/**
	 * method called up in order to create the main game activity <br>
	 * NOTE: this switches between the following states: <br>
	 * - unsolved puzzle<br>
	 * - solved puzzle<br>
	 * - unsolved mandala<br>
	 * - solved mandala
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// -a- call up super method
		super.onCreate(savedInstanceState);
		// -a- set activity view
		this.setContentView(R.layout.hexgrid_overlay);

		// -a- get reference to the layout root
		this.rootView = (FrameLayout) this.findViewById(R.id.hexgrid_RootView);

		// -a- initialize loader
		this.initLoader();

		// -a- get the clock view
		this.clockView = (TextView) this.findViewById(R.id.game_textview_clock);
		this.clockView.setVisibility(View.GONE);

		// -a- quiz id
		this.quizIdView = (TextView) this.findViewById(R.id.game_textview_quizid);
		this.quizIdView.setVisibility(View.GONE);

		// -a- hint text view - take reference
		this.hintView = (TextView) this.findViewById(R.id.gamehint_textview_hint);

		// -a- game end result layout - take reference
		this.gameEndResultLayout = (LinearLayout) this.findViewById(R.id.gameend_result);

		// -a- get reference to the menu layout
		this.menuLayout = (FrameLayout) this.findViewById(R.id.game_layout_menu);
		this.menuLayout.setVisibility(View.GONE);

		// -a- get reference to the game end layout
		this.gameEndLayout = (RelativeLayout) this.findViewById(R.id.game_layout_end);
		this.gameEndLayout.setVisibility(View.GONE);

		// -a- get reference to the hint layout
		this.hintLayout = (RelativeLayout) this.findViewById(R.id.game_layout_hint);
		this.hintLayout.setVisibility(View.GONE);

		// -a- take buttons and toggle display states
		this.hintButton = (ImageButton) this.findViewById(R.id.game_button_hint);
		this.hintButton.setVisibility(View.GONE);
		this.menuButton = (ImageButton) this.findViewById(R.id.game_button_menu);
		this.menuButton.setVisibility(View.GONE);

		// -a- construct the overlay handler
		this.overlayHandler = new OverlayHandler(
			this.hintView,
			this.clockView,
			this.quizIdView,
			this.gameEndResultLayout,
			this.menuLayout,
			this.gameEndLayout,
			this.hintLayout,
			this.hintButton,
			this.menuButton,
			this.getApplicationContext(),
			this
			);

		// -a- set views ready in the canvas
		this.gridView = (HexGRIDView) this.findViewById(R.id.hexGridSurfaceView);
		this.gridView.setOverlayHandler(this.overlayHandler);
		this.gridView.setActivity(this);
		// -a- set listeners for buttons
		this.findViewById(R.id.game_button_hint).setOnClickListener(this);
		this.findViewById(R.id.game_button_menu).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_music_off).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_music_on).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_sound_off).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_sound_on).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_share).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_help).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_reset_game).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_select_menu).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_colors).setOnClickListener(this);
		this.findViewById(R.id.gamemenu_button_continue).setOnClickListener(this);
		this.findViewById(R.id.gameend_button_reset_game).setOnClickListener(this);
		this.findViewById(R.id.gameend_button_continue).setOnClickListener(this);
		this.findViewById(R.id.game_layout_end).setOnClickListener(this);
		this.findViewById(R.id.gamehint_textview_hint).setOnClickListener(this);

		// -a- get the SensorManager system service:
		// -this allows us to register a listener for the event
		this.sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
		this.shakeListener = new ShakeEventListener();
		this.shakeListener.setOnShakeListener(new ShakeEventListener.OnShakeListener()
		{
			// -b- define callback for when a shake gesture detected
			public void onShake()
			{
				// Shakes reset the puzzle only while the game is running and the color panel is
				// not open, so shakes during menus, hints, the end screen or color editing are
				// ignored. The clock is re-enabled before it is started again.
				if (HexGRIDActivity.this.gameRunning &&
					!HexGRIDActivity.this.overlayHandler.compact)
				{
					SoundManager.playSound(0);
					HexGRIDActivity.this.gridView.resetView();
					Log.v(HexGRIDActivity.logTag, "onClick - game reseted");
					HexGRIDActivity.this.overlayHandler.setClockDisabled(false);
					HexGRIDActivity.this.overlayHandler.startClock();
				}
			}
		});

		// -a- call up the text to speech init
		this.initTextToSpeech();

		// A "QR_String" extra in the launch intent replaces the quiz and shows its level label. If
		// there are no extras or no such key, nothing is loaded here.
		final Bundle extras = launchIntent.getExtras();

		if (null != extras)
		{
			final String qrCodeStr = extras.getString("QR_String");

			if (null != qrCodeStr)
			{
				this.gridView.setQuizFromQRCode(qrCodeStr);
				this.overlayHandler.showLevelLabel();
			}
		}
	}

	/**
	 * method called up in order to start up empty activity
	 */
	@Override
	public void onStart()
	{
		// -a- call up super method
		super.onStart();
		// -a- trace back
		Log.v(logTag, "onStart");
	}

	/**
	 * method called up when activity resumed
	 */
	@Override
	public void onResume()
	{

		// -a- call up super method
		super.onResume();
		// -a- trace back
		Log.v(HexGRIDActivity.logTag, "onResume called up");

		this.overlayHandler.pauseClock();
		this.gridView.getRenderer().setSurfaceRendered(false);
		Log.v(HexGRIDActivity.logTag, "onResume - start clock again");

		// -a- hand the activity over to the renderer
		this.gridView.getRenderer().bindColoringViews(this);
		// -a- refresh the color views
		this.gridView.getRenderer().setLinkText();

		this.refreshOverlayVisibility();

		// -a- resume the GL view
		this.gridView.onResume();

		// -a- register as listener for the shaking gestures:
		this.sensorManager.registerListener(
			this.shakeListener,
			sensorManager.getDefaultSensor(
			Sensor.TYPE_ACCELEROMETER
			),
			SensorManager.SENSOR_DELAY_UI
			);

		// The game is marked running only after the GL view has resumed and the shake listener is
		// registered.
		this.setGameRunning(true);
	}

	/**
	 * method called up in order to pause game movie
	 */
	@Override
	public void onPause()
	{
		// -a- cancels clock
		this.overlayHandler.pauseClock();
		// -a- trace back
		Log.v(logTag, "onPause called up");
		// -a- pause the GL view
		this.gridView.onPause();
		// -a- stop any TTS activity
		stopSpeech();
		// -a- unregister the listener
		this.sensorManager.unregisterListener(this.shakeListener);
		// -a- call up super method
		super.onPause();
	}

	/**
	 * method called up when activity closed
	 */
	@Override
	public void onStop()
	{
		// -a- traceback
		Log.v(logTag, "onStop called up");
		// -a- stop any TTS activity
		stopSpeech();
		// -a- call up super method
		super.onStop();
	}

	/**
	 * method called up when activity destroyed
	 */
	@Override
	public void onDestroy()
	{
		// -a- traceback
		Log.v(logTag, "onDestroy");
		this.overlayHandler.pauseClock();
		Log.v(logTag, "onDestroy - pause clock");
		// -a- stop any TTS activity
		stopSpeech();

		// -a- de-instantiate root
		if (null != this.rootView)
		{
			// Each view hierarchy is torn down and its field is cleared. The null checks let this
			// pass over fields that are already cleared.
			destroyViewHierarchy(this.rootView);
			this.rootView = null;
		}

		// -a- call up release method to nullify a couple references
		if (null != this.overlayHandler)
		{
			this.overlayHandler.release();
			this.overlayHandler = null;
		}

		if (null != this.loaderView)
		{
			destroyViewHierarchy(this.loaderView);
			this.loaderView = null;
		}

		if (null != this.clockView)
		{
			destroyViewHierarchy(this.clockView);
			this.clockView = null;
		}

		if (null != this.quizIdView)
		{
			destroyViewHierarchy(this.quizIdView);
			this.quizIdView = null;
		}

		if (null != this.hintView)
		{
			destroyViewHierarchy(this.hintView);
			this.hintView = null;
		}

		if (null != this.gameEndResultLayout)
		{
			destroyViewHierarchy(this.gameEndResultLayout);
			this.gameEndResultLayout = null;
		}

		if (null != this.hintButton)
		{
			destroyViewHierarchy(this.hintButton);
			this.hintButton = null;
		}

		if (null != this.menuButton)
		{
			destroyViewHierarchy(this.menuButton);
			this.menuButton = null;
		}

		if (null != this.menuLayout)
		{
			destroyViewHierarchy(this.menuLayout);
			this.menuLayout = null;
		}

		if (null != this.gameEndLayout)
		{
			destroyViewHierarchy(this.gameEndLayout);
			this.gameEndLayout = null;
		}

		if (null != this.hintLayout)
		{
			destroyViewHierarchy(this.hintLayout);
			this.hintLayout = null;
		}

		if (null != this.gridView)
		{
			// The grid view is released last, after the overlay handler that refers to it.
			this.gridView.release();
			this.gridView = null;
		}

		// -a- call up super method
		super.onDestroy();
	}

	/**
	 * callback called up when key pressed down - e.g. the context menu key
	 */
	@Override
	public boolean onKeyDown(final int code, final KeyEvent event)
	{
		// -a- trace back key code, for reference
		Log.v(logTag, "Activity onKeyDown: " + code);

		// -b- stop refresh
		this.setGameRunning(false);
		// Every key first clears the running flag and asks for one frame, so the renderer sees the
		// new state. Only BACK sets the flag again, and MENU leaves it cleared. The local copy
		// lets a key that arrives after onDestroy has nulled the view skip the render request.
		HexGRIDView local = this.gridView;
		if (null != local)
		{
			local.requestRender();
		}

		switch (code)
		{
			// -a-MENU
			case KeyEvent.KEYCODE_MENU:

				// -a- toggle menu
				this.toggleMenu();

				// -a- event handled
				return true;

			// Returning false skips the super call, so this activity does not consume the search
			// key.
			case KeyEvent.KEYCODE_SEARCH:
				return false;

			case KeyEvent.KEYCODE_BACK:

				SoundManager.playSound(5);
				stopSpeech();

				// BACK closes the first visible overlay in the order menu, hint, game end, then
				// color panel, and each of these consumes the key. If none is open, the key goes
				// on to super.
				this.setGameRunning(true);
				if (null != this.gameEndResultLayout)
				{
					OverlayHandler.clearAnimation(this.gameEndResultLayout);
					this.gameEndResultLayout.setVisibility(View.GONE);
				}
				// -a- if menu is shown: back key closes menu
				if (this.isMenuShown())
				{
					this.overlayHandler.setOverlayVisible(false);
					return true;
				}
				else if (this.isHintShown())
				{
					this.overlayHandler.setAchievementVisible(false);
					return true;
				}
				else if (this.isGameEndShown())
				{
					this.overlayHandler.showEndOverlay(false);
					return true;
				}
				else if (this.overlayHandler.compact)
				{
					// When the color panel is left with BACK, the colors are saved to the
					// "angel.tantrix.preferences" file before the normal overlay returns. The
					// clock restarts only if it was not disabled.
					final TQUIZApplication tquizApplication = TQUIZApplication.getInstance();
					final SharedPreferences prefs = tquizApplication.getSharedPreferences(
						"angel.tantrix.preferences",
						Context.MODE_PRIVATE);
					final SharedPreferences.Editor prefsEditor = prefs.edit();

					HexGRIDActivity.this.gridView.getRenderer().saveColorPrefs(prefsEditor);
					tquizApplication.commitPreferences(tquizApplication, prefs, prefsEditor);
					this.overlayHandler.compact = false;
					this.refreshOverlayVisibility();
					if (!this.overlayHandler.isClockDisabled())
					{
						this.overlayHandler.startClock();
					}
					return true;
				}
				else
				{
					break;
				}
		}

		return super.onKeyDown(code, event);
	}

	/**
	 * callback called up when menu, hint or end button clicked on
	 */
	public void onClick(final View v)
	{
		// This is set on every click, and only the cases that start another activity clear it
		// again.
		this.reallyStopMusic = true;

		Log.v(logTag, "HexGRIDActivity: onClick");

		final IntentIntegrator integrator = new IntentIntegrator(this);

		SoundManager.playSound(5);
		stopSpeech();

		final int id = v.getId();
		Log.v(logTag, "onClick - clicked id:" + id);

		// -a- control button
		switch (id)
		{
			// The hint stops the game until it is closed by the hint text or by BACK.
			case R.id.game_button_hint:
				this.setGameRunning(false);
				this.overlayHandler.setAchievementVisible(true);
				break;

			case R.id.game_button_menu:
				this.toggleMenu();
				break;

			case R.id.gamemenu_button_select_menu:

				this.overlayHandler.setClockDisabled(false);

				this.openLevelChooser();

				break;

			case R.id.gamemenu_button_help:

				// -a- post toss to a help view activity
				final Intent startHelpIntent = new Intent(this.getApplicationContext(), Help.class);

				// -a- about to start new activity
				reallyStopMusic = false;

				// -a- start help
				this.startActivity(startHelpIntent);

				this.overlayHandler.setOverlayVisible(false);

				break;

			case R.id.gamemenu_button_sound_on:

				SoundManager.setSoundEnabled(true);
				// -a- save sound state
				((TQUIZApplication) this.getApplication()).setBooleanPref(PropertyTags.SOUND_STATE, true);
				this.refreshAudioToggles();
				break;

			case R.id.gamemenu_button_sound_off:

				SoundManager.setSoundEnabled(false);
				// -a- save sound state
				((TQUIZApplication) this.getApplication()).setBooleanPref(PropertyTags.SOUND_STATE, false);
				this.refreshAudioToggles();
				break;

			case R.id.gamemenu_button_music_on:

				SoundManager.setMusicEnabled(true);
				SoundManager.playMusic(R.raw.menu);
				// -a- save music state
				((TQUIZApplication) this.getApplication()).setBooleanPref(PropertyTags.MUSIC_STATE, true);
				this.refreshAudioToggles();
				break;

			case R.id.gamemenu_button_music_off:

				SoundManager.stopMusic();
				SoundManager.setMusicEnabled(false);
				// -a- save music state
				((TQUIZApplication) this.getApplication()).setBooleanPref(PropertyTags.MUSIC_STATE, false);
				this.refreshAudioToggles();
				break;

			case R.id.gamemenu_button_colors:

				// compact must be set before refreshOverlayVisibility, which reads it to hide the
				// clock and buttons and to show the color panel.
				this.overlayHandler.compact = true;
				this.overlayHandler.setOverlayVisible(false);
				this.refreshOverlayVisibility();
				HexGRIDActivity.this.gridView.getRenderer().setLinkText();
				break;

			case R.id.gamemenu_button_continue:

				this.overlayHandler.setOverlayVisible(false);
				this.setGameRunning(true);
				// With the clock disabled, continuing first tries the level end screen. Only if
				// that screen is not launched is the quiz restarted.
				if (this.overlayHandler.isClockDisabled())
				{
					if (!this.launchLevelEndIfComplete())
					{
						// restartQuiz is queued with queueEvent, so it runs on the render thread
						// and not on the UI thread.
						this.gridView.queueEvent(new Runnable()
						{
							public void run()
							{
								HexGRIDActivity.this.gridView.restartQuiz();
							}
						});
						this.overlayHandler.setClockDisabled(false);
						this.overlayHandler.showLevelLabel();
					}
				}
				break;

			case R.id.gamemenu_button_reset_game:

				SoundManager.playSound(0);
				// The quiz id is turned into a string because the level looks its quizzes up by
				// string.
				final String idStr = "" + this.overlayHandler.getQuiz().quizId;
				TantrixTracker.getInstance().sendQuizRestart(
					this.overlayHandler.getQuiz().level.getQuiz(idStr));
				this.gridView.resetView();
				Log.v(HexGRIDActivity.logTag, "onClick - game reseted");
				this.overlayHandler.setClockDisabled(false);
				this.overlayHandler.setOverlayVisible(false);
				break;

			case R.id.gamemenu_button_share:

				integrator.shareText(this.gridView.toQuizString(false));

				this.overlayHandler.setOverlayVisible(false);
				break;

			case R.id.gameend_button_continue:

				if (null != this.gameEndResultLayout)
				{
					OverlayHandler.clearAnimation(this.gameEndResultLayout);
					this.gameEndResultLayout.setVisibility(View.GONE);
				}

				// This matches the menu's continue case: level end screen first, otherwise restart
				// the quiz, re-enable the clock and resume the game.
				if (!this.launchLevelEndIfComplete())
				{
					this.gridView.queueEvent(new Runnable()
					{
						public void run()
						{
							HexGRIDActivity.this.gridView.restartQuiz();
						}
					});
					this.overlayHandler.showEndOverlay(false);
					this.overlayHandler.setClockDisabled(false);
					this.overlayHandler.showLevelLabel();
					this.setGameRunning(true);
				}
				break;

			case R.id.gameend_button_reset_game:

				if (null != this.gameEndResultLayout)
				{
					OverlayHandler.clearAnimation(this.gameEndResultLayout);
					this.gameEndResultLayout.setVisibility(View.GONE);
				}

				SoundManager.playSound(0);
				this.gridView.resetView();
				Log.v(HexGRIDActivity.logTag, "onClick - game again");
				this.overlayHandler.showEndOverlay(false);
				this.overlayHandler.setClockDisabled(false);
				break;

			case R.id.gamehint_textview_hint:

				this.overlayHandler.setAchievementVisible(false);
				this.setGameRunning(true);
				break;

			case R.id.game_layout_end:

				if (null != this.gameEndResultLayout)
				{
					OverlayHandler.clearAnimation(this.gameEndResultLayout);
					this.gameEndResultLayout.setVisibility(View.GONE);
				}
				this.overlayHandler.showEndOverlay(false);
				break;

			default:
			{
				Log.v(logTag, "not handled click on view with ID = " + id);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
		final Intent data)
	{
		// This request code must match the one used in launchLevelEndIfComplete. A missing quiz,
		// level parser or level is rebuilt step by step, so updateHonored always has a level to
		// work on.
		if (requestCode == 19790412) // -j- after end level screen
		{
			// -j- get current quiz
			Quiz tquiz = this.overlayHandler.getQuiz();

			Log.v(logTag, "onActivityResult(): tquiz=" + tquiz);

			if (null == tquiz)
			{
				Log.v(logTag, "onActivityResult(): tquiz IS NULL !!!");
				tquiz = new Quiz();
			}

			if (null == tquiz.levelParser)
			{
				tquiz.levelParser = LevelCache.getInstance(this
					.getApplicationContext());
				tquiz.levelCount = tquiz.levelParser.getLevelCount();
			}

			if (null == tquiz.level)
			{
				tquiz.level = tquiz.levelParser.getLevel(String.valueOf(tquiz.levelId));
			}

			tquiz.level.updateHonored();

			final Level curLevel = tquiz.level;

			// A negative id means there is no next level, so the credits are shown instead of a
			// restart.
			final int levelId = tquiz.nextLevelId(1);

			if (levelId < 0)
			{
				final Intent startFinishIntent = new Intent(this.getApplicationContext(), Credits.class);
				this.reallyStopMusic = false;
				this.startActivityForResult(startFinishIntent, 19750505);
			}
			else
			{
				// The level read before nextLevelId is put back, so the restart uses that level.
				tquiz.level = curLevel;
				this.overlayHandler.showEndOverlay(false);
				this.overlayHandler.setClockDisabled(false);
				this.gridView.restartQuiz();
				this.overlayHandler.showLevelLabel();
			}
		}

		// The activity finishes when the credits return, whatever the result code is.
		if (requestCode == 19750505)
		{
			this.finish();
		}

		// This is the result of the voice data check started in initTextToSpeech. An engine is
		// created only when the check passes, with the application as its init listener. Any other
		// result only shows a toast.
		if (requestCode == 19710623)
		{
			Log.v(HexGRIDActivity.logTag, "onActivityResult, resumed from TTS init");
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				SoundManager.setTts(new TextToSpeech(this.getApplicationContext(),
					(TQUIZApplication) this.getApplication()));
			}
			else
			{
				this.showToast(
					this.getString(R.string.tts_no_data)
					);
			}

		}
	}

	/** refresh the overlay */
	public void refreshOverlayVisibility()
	{
		// The color panel mode hides the clock, the menu, the hint button and the quiz id, and it
		// clears the selected color. The normal mode shows only the clock and the menu button
		// again, and it leaves the hint button and the quiz id as they are.
		if (this.overlayHandler.compact)
		{
			this.clockView.setVisibility(View.GONE);
			this.menuButton.setVisibility(View.GONE);
			this.hintButton.setVisibility(View.GONE);
			this.quizIdView.setVisibility(View.GONE);
			this.overlayHandler.selectedColor = Color.UNDEF;
			this.gridView.getRenderer().colorLinkLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			this.clockView.setVisibility(View.VISIBLE);
			this.menuButton.setVisibility(View.VISIBLE);
			this.overlayHandler.showLevelLabel();
			// The colors edited in the panel are applied when the panel closes.
			this.gridView.getRenderer().applyColors();
			this.gridView.getRenderer().colorLinkLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * This only opens the menu, and only in quiz mode. If a hint is open, it is closed instead. If
	 * the menu is already open, nothing happens here, and it is closed elsewhere.
	 */
	public final void toggleMenu()
	{
		// -b- show menu only if in puzzle mode !
		if (this.overlayHandler.isQuizMode())
		{
			SoundManager.playSound(5);
			stopSpeech();
			if (this.isHintShown())
			{
				this.overlayHandler.setAchievementVisible(false);
			}
			// -a- do not show menu while hint layout displayed !
			else if (!this.isMenuShown())
			{
				// -b- if puzzle finished
				if (this.overlayHandler.isFinished())
				{
					// An open end screen is hidden first, so the menu does not stack on top of it.
					stopSpeech();
					if (null != this.gameEndResultLayout)
					{
						OverlayHandler.clearAnimation(this.gameEndResultLayout);
						this.gameEndResultLayout.setVisibility(View.GONE);
					}
					// -b- hide win dialog
					this.overlayHandler.showEndOverlay(false);
				}

				// -a- refresh state s.t. menu buttons pressable or not
				this.refreshAudioToggles();

				this.overlayHandler.setOverlayVisible(true);
			}
		}
	}

	/**
	 * Returns true only when LevelEndActivity was started. Callers restart the quiz only on false.
	 * The screen is started only for a complete scoreboard on a level that is not yet honored.
	 * updateHonored runs first, so isHonored reflects the current scores.
	 */
	public boolean launchLevelEndIfComplete()
	{
		// -b- check for any valid score board
		final OverlayHandler local = this.overlayHandler;
		if (null != local)
		{
			// -a- get current quiz
			final Quiz quiz = local.getQuiz();
			if (null != quiz)
			{
				// -a- get level
				final Level level = quiz.getLevel();

				if (null != level)
				{
					level.updateHonored();
					final boolean complete = level.getScoreboard().isCompleted();
					if (complete && !level.isHonored())
					{
						final Intent intent = new Intent(this.getApplicationContext(), LevelEndActivity.class);

						// The level id must be numeric, otherwise parseInt throws
						// NumberFormatException.
						intent.putExtra("LEVEL_ID",
							Integer.parseInt(level.getLevelId())
							);

						this.reallyStopMusic = false;
						this.startActivityForResult(intent, 19790412);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * helper method, open level chooser
	 */
	public void openLevelChooser()
	{
		final Intent takeOutMenu = new Intent(this.getApplicationContext(),
			ChooseLevel.class);

		// The chooser is told that it was not opened from the main screen.
		takeOutMenu.putExtra("startFromMain", false);

		// -j- we're about to return
		this.reallyStopMusic = false;
		this.startActivityForResult(takeOutMenu, 0);
		// This activity finishes right after the chooser is started.
		this.finish();
	}

	/**
	 * Each pair shows the button that switches to the other state. For example, with music on,
	 * only the "music off" button is visible.
	 */
	public final void refreshAudioToggles()
	{
		if (SoundManager.getMusicEnabled())
		{
			this.findViewById(R.id.gamemenu_button_music_off).setVisibility(View.VISIBLE);
			this.findViewById(R.id.gamemenu_button_music_on).setVisibility(View.INVISIBLE);
		}
		else
		{
			this.findViewById(R.id.gamemenu_button_music_off).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.gamemenu_button_music_on).setVisibility(View.VISIBLE);
		}

		if (SoundManager.getSoundEnabled())
		{
			this.findViewById(R.id.gamemenu_button_sound_off).setVisibility(View.VISIBLE);
			this.findViewById(R.id.gamemenu_button_sound_on).setVisibility(View.INVISIBLE);
		}
		else
		{
			this.findViewById(R.id.gamemenu_button_sound_off).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.gamemenu_button_sound_on).setVisibility(View.VISIBLE);
		}
	}

	/** method defined in order to show up the loader */
	public void showLoader()
	{
		// The work is posted to the root view, so this can be called from any thread. The parent
		// check keeps the loader from being added twice.
		this.rootView.post(new Runnable()
		{
			public void run()
			{
				if ((HexGRIDActivity.this.loaderView != null) && (HexGRIDActivity.this
					.loaderView
					.getParent() == null))
				{
					// -a- set ID, scale
					HexGRIDActivity.this.loaderView.setId(View.NO_ID);
					HexGRIDActivity.this.loaderView.setScaleType(ImageView.ScaleType.CENTER);
					HexGRIDActivity.this.loaderView.setImageResource(R.drawable.loader);

					// -a- add the view to the root view
					HexGRIDActivity.this.rootView.addView(HexGRIDActivity.this.loaderView);

					// -a- build a new animation
					final AnimationSet anim = new AnimationSet(false);
					final RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

					// The loader spins forever, one full turn every 2000 ms
					// around its center, and fades in over 100 ms.
					rotate.setRepeatCount(Animation.INFINITE);
					rotate.setDuration(2000L);

					anim.addAnimation(rotate);

					final AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);

					alpha.setRepeatCount(0);
					alpha.setDuration(100L);

					anim.addAnimation(alpha);

					HexGRIDActivity.this.loaderView.setAnimation(anim);
				}
			}
		});
	}

	/**
	 * method defined in order to hide the loader
	 */
	public void hideLoader()
	{
		// The work is posted like in showLoader. The fade-out is added to the running animation
		// set.
		this.rootView.post(new Runnable()
		{
			public void run()
			{
				if (HexGRIDActivity.this.loaderView != null)
				{
					final AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);

					alpha.setRepeatCount(0);
					alpha.setDuration(100L);

					alpha.setAnimationListener(new Animation.AnimationListener()
					{

						public void onAnimationStart(final Animation animation)
						{
							// -a- noop
						}

						public void onAnimationRepeat(final Animation animation)
						{
							// -a- noop
						}

						// Removing the view sets its parent back to null, so a later showLoader
						// can add it again.
						public void onAnimationEnd(final Animation animation)
						{
							HexGRIDActivity.this.loaderView.setVisibility(View.INVISIBLE);

							HexGRIDActivity.this.rootView.removeView(HexGRIDActivity.this.loaderView);
						}
					});

					final AnimationSet anim = (AnimationSet) HexGRIDActivity.this
						.loaderView.getAnimation();

					anim.addAnimation(alpha);
				}
			}
		});
	}

	public void initLoader()
	{
		Log.v(logTag, "***************** initLoader *****************");
		// The loader is built once in onCreate and added to the root only while it is shown.
		this.loaderView = new ImageView(this);
	}

	/**
	 * method called up to initialize TTS engine
	 */
	public void initTextToSpeech()
	{
		// -a- check for engine used
		final TQUIZApplication tquizApplication = (TQUIZApplication) this.getApplication();
		// Text to speech starts only if the preference is on, and an engine that already exists is
		// reused.
		if (tquizApplication.getBooleanPref(PropertyTags.TTS_STATE, false))
		{
			// -b- engine already set up
			if (null != SoundManager.tts)
			{
				return;
			}

			// -a- use native SDK TTS
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				SoundManager.setTts(new TextToSpeech(this.getApplicationContext(),
					(TQUIZApplication) this.getApplication()));
			}
			// -b- do a voice test
			else
			{
				// -j- we're about to return
				this.reallyStopMusic = false;
				final Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				this.startActivityForResult(checkIntent, 19710623);
			}
		}
	}

	/**
	 * tell us if the application is in the menu state or not, e.g. returns true iff we're in menu state now
	 */
	public boolean isMenuShown()
	{
		// Only VISIBLE counts as shown, so both INVISIBLE and GONE count as hidden. The same holds
		// for the other two checks.
		return this.menuLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * tell us if the application is in the hint state or not, e.g. returns true iff we're in hint state now
	 */
	public boolean isHintShown()
	{
		return this.hintLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * tell us if the application is in the level end state or not, e.g. returns true iff we're in level end state now
	 */
	public boolean isGameEndShown()
	{
		return this.gameEndLayout.getVisibility() == View.VISIBLE;
	}

} // -end class HexGRIDActivity-
