/*
 * Lets the player pick a level in a horizontal gallery and a quiz from a list of that level's
 * per-quiz results, then starts the game activity with the chosen quiz. onCreate reads the stored
 * level id. setupViews builds the result list and its totals footer, and setupGallery wires level
 * changes to refreshResults, which refills the shared resultRows and totalRow maps that the
 * adapter and footer holder display. Tapping a row starts that quiz, while a long press opens a
 * list dialog whose choice comes back through onResult. The submit button and the Google
 * connection callback upload the level score, asking for confirmation first until the
 * first-synchronization preference is set, and a scanned QR code can start a game directly.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import angel.tantrix.util.SingleStepGallery;

import achievements.GoogleApiManager;
import app.audio.SoundManager;
import app.hex.HexBoard;
import app.hex.Score;
import app.quatalor.Level;
import app.quatalor.LevelCache;
import app.ui.dialog.ConfirmationDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.MessageDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ChooseLevel extends PersistentActivity implements OnClickListener, MessageDialog.Listener
{

	public static final String TAG = ChooseLevel.class.getSimpleName();

	public LevelCache levelStore;
	public Level currentLevel;
	/**
	 * 1-based quiz number of the last tapped or long-pressed row; onPrepareDialog and onResult
	 * read it after the long-press dialog opens.
	 */
	public int selectedLevel;
	/**
	 * 1-based level number: gallery position 0 is level 1, and LevelCache is queried with its
	 * decimal string form.
	 */
	public int levelId;
	public Context context;
	public ListView listView;
	public View footerView;
	public TextView levelNameView;
	public SingleStepGallery levelGallery;
	/**
	 * One map per quiz row, keyed QuizID, Score, Seconds and Stars; this same list instance is
	 * handed to the adapter, so refreshResults refills it in place.
	 */
	public ArrayList<HashMap<String, String>> resultRows = null;
	/**
	 * Level totals under the same keys, bound to the footer view.
	 */
	public HashMap<String, String> totalRow = null;
	public ViewHolder footerHolder;

	/**
	 * Must run after currentLevel and context are set, since it resolves the level name;
	 * levelNameView is assigned before refreshResults because refreshResults writes to it.
	 */
	@SuppressLint("InflateParams")
	public final void setupViews()
	{
		levelNameView = (TextView) findViewById(R.id.chooselevel_textview_levelname);
		int levelNameStringId = context.getResources().getIdentifier(currentLevel.getName(), "string", "angel.tantrix.activities");
		levelNameView.setText(levelNameStringId);

		listView = (ListView) findViewById(R.id.chooselevel_listview_results);

		resultRows = new ArrayList<HashMap<String, String>>();
		totalRow = new HashMap<String, String>();
		refreshResults(); // Fill above tables

		// Add a ListView footer view - with total scores etc
		footerView = getLayoutInflater().inflate(R.layout.leveldata, null);
		TextView leveldataTextViewQuizId = (TextView) footerView.findViewById(R.id.leveldata_textview_quiz_id);
		leveldataTextViewQuizId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		leveldataTextViewQuizId.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		leveldataTextViewQuizId.setTextScaleX(2.0f);
		footerView.setBackgroundResource(R.color.footer);
		
		footerHolder = new ViewHolder(context);
		footerHolder.bindViews(footerView);
		footerHolder.bindData(totalRow);
		footerView.setTag(footerHolder);
		// The footer is added before setAdapter, so getAdapter later returns a wrapping adapter,
		// which setupGallery casts to WrapperListAdapter; the false flag keeps the totals row from
		// being selectable.
		listView.addFooterView(footerView, null, false);
		listView.setFooterDividersEnabled(true);

		ListviewAdapter adapter = new ListviewAdapter(this.getApplicationContext(), resultRows);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows are 0-based and quiz ids 1-based: the first row, position 0, starts quiz 1.
				selectedLevel = position + 1;
				startGame(levelId, selectedLevel, null);
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectedLevel = position + 1;
				// Dialog 4 is created once as a ListDialog in onCreateDialog and refilled in
				// onPrepareDialog each time it is shown.
				showDialog(4);
				return true;
			}
		});

	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		super.onConnected(connectionHint);

		// Until the first-synchronization flag is set, the user is asked first through
		// confirmation dialog 5; after that the current level's score uploads right away.
		if (!TQUIZApplication.getInstance().getBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, false)) 
		{
			showDialog(5);	
		}
		else
		{
			GoogleApiManager.getInstance().uploadLevelScore(levelStore.getLevel(""+this.levelId), true);
		}
	}

	@Override
	public void onResult(MessageDialog dialog, MessageDialog.Result result)
	{
		if (dialog instanceof ListDialog && result == MessageDialog.Result.ITEM_SELECTED)
		{
			ListDialog listDialog = (ListDialog) dialog;
			listDialog.dismiss();
			// Index 0 is the first entry of the choselevel_context_menu array that onPrepareDialog
			// puts in the list.
			switch (listDialog.getSelectedIndex())
			{
			case 1:
				// Play with the quiz's stored QR string, if it has one
				String qrString = currentLevel.getQuiz("" + selectedLevel).getSolutionEncoded();
				// An empty stored string becomes null, so startGame saves the quiz with no QR
				// string, just as a plain tap does.
				startGame(levelId, selectedLevel, "".equals(qrString) ? null : qrString);
				break;
			case 0:
				// Play immediately
				startGame(levelId, selectedLevel, null);
				break;
			}
		}
		else if (dialog instanceof ConfirmationDialog)
		{
			dialog.dismiss();
			if (result == MessageDialog.Result.BUTTON_OK)
			{
				GoogleApiManager.getInstance().uploadLevelScore(levelStore.getLevel(""+this.levelId), true);
			}
			else
			{
				// Declining also sets the flag, so dialog 5 is not offered again and later uploads
				// go straight through.
				TQUIZApplication.getInstance().setBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, true);
				TQUIZApplication.showToast(this, getResources().getString(R.string.upload_level_score_possible));
			}
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.i(TAG, "onActivityResult called, requestCode = " + requestCode);

		super.onActivityResult(requestCode, resultCode, intent);
		// Only results with the scanner's request code are parsed as scans. Any other request code
		// falls through to the superclass only.
		if (requestCode == IntentIntegrator.REQUEST_CODE)
		{
			// A null parse result is ignored; an empty or non-QR scan shows dialog 1, which this
			// class leaves to the superclass's onCreateDialog.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null)
			{
				// handle scan result
				String contents = scanResult.getContents();
				String format = scanResult.getFormatName();
				// Check that code is not null and code type is Qr
				if (contents != null && format != null && format.equals("QR_CODE"))
				{
					// A valid code skips the quiz list: the game activity gets the raw contents as
					// the QR_String extra and this activity finishes.
					if (isValidQrCode(contents))
					{
						Intent i = new Intent(getApplicationContext(), HexGRIDActivity.class);
						i.putExtra("QR_String", contents);
						startActivityForResult(i, 0);
						finish();
					}
					else
					{
						// Invalid QR code
						showDialog(1);
					}
				}
				else
				{
					// Null or invalid QR code
					showDialog(1);
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		// Missing extras count as true; otherwise the value is the opposite of the startFromMain
		// flag, so it is also true when that flag is absent.
		boolean startingFromMainMenu = extras == null ? true : !extras.getBoolean("startFromMain", false);

		if (startingFromMainMenu)
		{
			// Not opened from the main screen, so go back to the game
			Intent i = new Intent(getApplicationContext(), HexGRIDActivity.class);
			reallyStopMusic = false;
			startActivityForResult(i, 0);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		final IntentIntegrator integrator = new IntentIntegrator(this);
		// The click sound plays for every view, unhandled ones included, before the id is checked.
		SoundManager.playSound(5);

		switch (id)
		{
		case R.id.chooselevel_imagebutton_submit_to_gms:
			// When not signed in, only connect() runs here; onConnected repeats the same flag
			// check and upload.
			if (GoogleApiManager.getInstance().isSignedIn()) 
			{
				if (!TQUIZApplication.getInstance().getBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, false)) 
				{
					showDialog(5);	
				}
				else
				{
					GoogleApiManager.getInstance().uploadLevelScore(levelStore.getLevel(""+this.levelId), true);
				}
			}
			else
			{
				GoogleApiManager.getInstance().connect();	
			}
			break;
			
		case R.id.main_button_import:
			integrator.initiateScan();
			break;

		default:
			Log.v(TAG, "Unhandled view with ID = " + id);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooselevel);

		context = getApplicationContext();
		levelStore = LevelCache.getInstance(context);

		TQUIZApplication tqa = (TQUIZApplication) getApplication();
		// Defaults to level 1 when no level id is stored.
		levelId = tqa.getIntPref(PropertyTags.LEVEL_ID, 1);
		currentLevel = levelStore.getLevel(String.valueOf(levelId));
		
		findViewById(R.id.chooselevel_imagebutton_submit_to_gms).setOnClickListener(this);
		findViewById(R.id.main_button_import).setOnClickListener(this);
		// setupViews must run before setupGallery: the gallery listener uses listView's wrapping
		// adapter and footerHolder.
		setupViews();
		setupGallery();
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Only ids 4 and 5 are built here; every other id, including 1, goes to the superclass.
		switch (id)
		{
			case 4:
				dialog = new ListDialog(this);
				break;
			case 5:
				dialog = new ConfirmationDialog(this, R.string.tantrix_uses_google_leaderboards, R.string.upload_all_level_score);
	    		((MessageDialog) dialog).setListener(this);
	    		break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public final void onDestroy()
	{
		// The root hierarchy is released first, then each view field is released and nulled only
		// if it was set; the footer holder releases its views last.
		destroyViewHierarchy(findViewById(R.id.chooselevel_layout_root));

		levelStore = null;
		currentLevel = null;
		context = null;
		
		if (listView != null)
		{
			destroyViewHierarchy(listView);
			listView = null;
		}
		
		if (footerView != null)
		{
			destroyViewHierarchy(footerView);
			footerView = null;
		}
		
		if (levelNameView != null)
		{
			destroyViewHierarchy(levelNameView);
			levelNameView = null;
		}
		
		if (levelGallery != null)
		{
			destroyViewHierarchy(levelGallery);
			levelGallery = null;
		}
		
		if (resultRows != null)
		{
			resultRows.clear();
			resultRows = null;
		}
		
		if (totalRow != null)
		{
			totalRow.clear();
			totalRow = null;
		}
		
		if (footerHolder != null)
		{
			footerHolder.releaseViews(this);
			footerHolder = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		if (dialog instanceof ListDialog)
		{
			ListDialog ld = (ListDialog) dialog;

			// The title is the localized level name followed by the 1-based quiz number, for
			// example the name plus " #3" after a long press on the third row.
			String levelstring = getString(getResources().getIdentifier(currentLevel.getName(), "string", "angel.tantrix.activities")) + " " + "#" + selectedLevel;
			ld.setTitleText(levelstring);
			String[] dialogEntries = getResources().getStringArray(R.array.choselevel_context_menu);
			ArrayList<String> entries = new ArrayList<String>(Arrays.asList(dialogEntries));
			ld.setItems(this, entries);
			ld.setListener(this);
		}
		else
		{
			super.onPrepareDialog(id, dialog, args);
		}
	}

	public final boolean isValidQrCode(String qrCode)
	{
		StringTokenizer st = new StringTokenizer(qrCode, "@");
		int nrOfTokens = st.countTokens();
		if (nrOfTokens != 2)
		{
			return false;
		}
		String pos_str = st.nextToken();
		String hex_str = st.nextToken();
		boolean result = (qrCode != null) && !qrCode.equals("") && (new HexBoard().parseHintSet(pos_str, hex_str) != null);
		return result;
	}

	/**
	 * The intent carries no extras: the chosen level, quiz and optional QR string travel only
	 * through saveQuiz on the application object, and this activity finishes once the game
	 * activity is started.
	 */
	public final void startGame(int levelId, int selectedLevel, String qrCode)
	{
		// Start the basic game activity, HexGRIDActivity
		TQUIZApplication tqa = (TQUIZApplication) getApplication();
		tqa.saveQuiz(levelId, selectedLevel, qrCode);
		SoundManager.playSound(5);
		reallyStopMusic = false;
		Intent i = new Intent(context, HexGRIDActivity.class);
		startActivityForResult(i, 0);
		finish();
	}

	/**
	 * A level is unlocked when it is level 1 or the previous level's scoreboard reports completed;
	 * a locked level gets no rows, only the totals footer, and maxQuizes stays 1 so its star total
	 * is shown undivided.
	 */
	public final void refreshResults()
	{
		boolean levelUnlocked = false;
		int maxQuizes = 1;

		TQUIZApplication.applyStoredLocale(getBaseContext());

		if (levelId == 1)
		{
			levelUnlocked = true; // Always open level 1
		}
		else
		{
			if (levelStore.getLevel("" + (levelId - 1)).getScoreboard().isCompleted())
			{
				// We should only open a level if the prev level is complete
				levelUnlocked = true;
			}
		}
		
		// Cleared in place rather than replaced, because setupViews handed these same instances to
		// the adapter and the footer holder.
		resultRows.clear();
		totalRow.clear();

		if (levelUnlocked)
		{
			maxQuizes = currentLevel.getQuizCount();

			for (int i = 1; i <= maxQuizes; i++)
			{
				String qid = "" + i;
				Score score = currentLevel.getQuiz(qid).getScoreboard();

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("QuizID", TQUIZApplication.localizeDigits(context, String.valueOf(i)));
				map.put("Score", TQUIZApplication.localizeDigits(context, String.valueOf(score.getScore())));
				// Integer division drops the fraction: 65432 ms shows as 65 seconds.
				map.put("Seconds", TQUIZApplication.localizeDigits(context, String.valueOf(score.getMilliSeconds() / 1000)));
				map.put("Stars", TQUIZApplication.localizeDigits(context, String.valueOf(score.getStars())));

				resultRows.add(map);
			}
		}

		Score total = currentLevel.getScoreboard();

		totalRow.put("QuizID", "Σ");
		totalRow.put("Score", TQUIZApplication.localizeDigits(context, String.valueOf(total.getScore())));
		totalRow.put("Seconds", TQUIZApplication.localizeDigits(context, String.valueOf(total.getMilliSeconds() / 1000)));
		// The star total is averaged over the quiz count with integer division: 11 stars over 4
		// quizzes shows 2.
		totalRow.put("Stars", TQUIZApplication.localizeDigits(context, String.valueOf(total.getStars() / maxQuizes)));

		// Set these as well:
		levelNameView.setText(context.getResources().getIdentifier(currentLevel.getName(), "string", "angel.tantrix.activities"));
	}

	public final void setupGallery()
	{
		levelGallery = (SingleStepGallery) findViewById(R.id.chooselevel_gallery_level_select);

		LevelGalleryAdapter levelGalleryAdapter = new LevelGalleryAdapter(getApplicationContext(), levelStore);
		levelGallery.setAdapter(levelGalleryAdapter);
		// Gallery positions are 0-based, so level 1 sits at position 0.
		levelGallery.setSelection(levelId - 1, true);
		levelGallery.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				SoundManager.playSound(1);
				levelId = position + 1;
				currentLevel = levelStore.getLevel(String.valueOf(levelId));

				// With a footer present the list returns a wrapping adapter, so the real
				// ListviewAdapter is reached through getWrappedAdapter.
				final WrapperListAdapter baseAdapter = (WrapperListAdapter)listView.getAdapter();
				
				if (baseAdapter != null)
				{
					refreshResults();

					final ListviewAdapter adapter = (ListviewAdapter) baseAdapter.getWrappedAdapter();
					if (adapter != null)
					{
						// The adapter is emptied and then given resultRows again, after
						// refreshResults has refilled that list for the new level.
						adapter.clear();
						adapter.setData(resultRows);
					}
					// totalRow is the same map, rebound so the footer views show the new level's
					// totals.
					footerHolder.bindData(totalRow);

					listView.setSelection(0);
					
					// Animate!
					LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_table);
					listView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE | ViewGroup.PERSISTENT_SCROLLING_CACHE);

					// The stored layout animation plays the row entry animation for the new
					// level's rows.
					listView.setLayoutAnimation(controller);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Do nothing
			}
		});
	}
}
