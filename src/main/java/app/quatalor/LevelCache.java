package app.quatalor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.TQUIZApplication;

import achievements.LocalAchievementDB;
import achievements.TantrixTracker;

import app.hex.Score;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * In-memory cache of levels read from level_<id>.xml files. Scores, solutions and honored flags
 * are kept in shared preferences.
 */
public final class LevelCache {

	public static final String
		LOG_TAG = LevelCache.class.getSimpleName();

	public static LevelCache instance;

	/**
	 * Returns the shared cache, creating it from the application assets on first use.
	 */
	public static LevelCache getInstance(Context aContext) {

		if (instance == null) {
			 // An empty folder name lists the root of the assets, and loadLevelFile then opens
			 // each file by its name alone.
			 instance = new LevelCache(aContext, "");
		}
		return instance;
	}

	// ---
	public SharedPreferences preferences;
	public HashMap<String, Level> levels;
	public Context context;  
	public AssetManager assets;

	public LevelCache(Context aContext, String assetsFolderName) {
		
		//  Restore progress made on existing levels/quizzes ...
		this.preferences = aContext.getSharedPreferences(
				"angel.tantrix.preferences", Context.MODE_PRIVATE);
		
		// Initialize ...
		levels = new HashMap<String, Level>();
		context = aContext;

		// The following piece of code fetches XML files from a preconfigured directory
		// on the device, and initializes a cache in memory. All files should be named
		// as "level_#.xml" where '#' is the level number.
		
		// Get current list of files in the levels folder
		// Specifically, what is the path we are dealing with?
		String path;
		String[] fileList = null;
		// A leading '/' selects a folder under external storage. Any other name is an assets
		// folder.
		if (assetsFolderName.startsWith("/")) {
			
			// The required folder is to be located at the SD-card. If it does not exist,
			// make it.
			File root = Environment.getExternalStorageDirectory();
			// The name is appended directly, so it must start with '/' to form a path below root.
			File sdFolder  = new File(root + assetsFolderName);			
			if (!sdFolder.exists()) {									
				Log.v(
						LOG_TAG, 
						"Creating directory on SD-card ... (" + sdFolder.getAbsolutePath() + ")");
				if (!sdFolder.mkdirs()) {
					Log.e(
							LOG_TAG, 
							"Cannot create directory on SD-card (" + sdFolder.getAbsolutePath() + ")");
				} 
			} else {
				Log.v(
						LOG_TAG, 
						"Tantrix directory on SD-card (" + sdFolder.getAbsolutePath() + ") already exists.");				
			}
			// list() gives null if the folder is missing or unreadable, and then nothing is
			// loaded.
			fileList = sdFolder.list();	
			path = sdFolder.getAbsolutePath();
		} else {
			assets = context.getAssets();			
			try {				
				// On failure fileList stays null and no level is loaded.
				fileList = assets.list(assetsFolderName);
			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException: " + e.toString());
			}
			path = assetsFolderName;
		}
		
		// Cache the existing levels
		if (fileList != null) {
			for (String assetName : fileList) {

				String levelId = parseLevelName(assetName);
				// Names that don't match level_<id>.xml are skipped, and so is "level_.xml", which
				// yields an empty id.
				if (levelId == null || levelId.equals(""))
					continue;
				loadLevelFile(path, assetName, levelId);				
			}
			
			// Define level status
			// The default is: only the first level is unlocked.
			for (Level aLevel : levels.values()) {
				
				// Attempt to find the level preceding the current one
				// in the cache. Unlock this one if the preceding is
				// completed.				
				int lvlIdAsInt = Integer.parseInt(aLevel.getLevelId());
				// This pass runs only after every file is loaded, because each lock state reads
				// another level's completion, set by updateHonored. Every cached id must parse as
				// an integer.
				if (lvlIdAsInt == 1) { // the first is unlocked
					aLevel.getScoreboard().setLocked(false);
				} else {
					lvlIdAsInt--;
					// Level "3" is unlocked only when level "2" is there and completed.
					Level precLevel = levels.get(lvlIdAsInt + "");
					if (precLevel == null || !precLevel.getScoreboard().isCompleted())
						aLevel.getScoreboard().setLocked(true);
					else 
						aLevel.getScoreboard().setLocked(false);					
				}
			}				
		}
	}

	/**
	 * Adds a level to the cache unless its id is already known.
	 *
	 * @param aLevel the level to register
	 */
	public final void registerLevel(Level aLevel) {
		// If a level with the same id is already cached, the cached one is kept and the new one is
		// not registered.
		if (!levels.containsKey(aLevel.getLevelId())) {
			
			// Restore the 'honored' status of the level
			boolean hr = preferences.getBoolean(aLevel.getHonoredKey(), false);
			aLevel.setHonored(hr);
			
			levels.put(aLevel.getLevelId(), aLevel);	
		}
	}

	/**
	 * @param aLevelId id of the requested level
	 * @return the cached level, or null if unknown
	 */
	public Level getLevel(String aLevelId) {

		if (instance == null)
			return null;
		if (!levels.containsKey(aLevelId)) 
			return null;
			
		return levels.get(aLevelId);
	}

	public final String parseLevelName(String assetName) {

		// Check the prefix
		if (!assetName.startsWith("level_"))
			return null;

		// Check the suffix
		if (!assetName.endsWith(".xml"))
			return null;

		// Parse the id ...
		String idStr = assetName.substring(6, assetName.length() - 4);
		// 6 and 4 are the lengths of "level_" and ".xml", so "level_12.xml" gives "12".
		return idStr;
	}

	public String[] getLevelIds() {
		return levels.keySet().toArray(new String[0]);
	}
	
	public int getLevelCount() {
		return levels.size();
	}

	/**
	 * Parses a level XML file and registers the level with its quizzes and hints.
	 *
	 * @param path folder of the file: empty, an absolute SD-card path or an assets folder
	 * @param levelFileName name of the level file
	 * @param levelId id of the level
	 */
	public final void loadLevelFile(String path, String levelFileName, String levelId) {
		
		InputStream inpStream = null;
		try {

			// An empty path means the asset root. A leading '/' repeats the constructor's choice
			// between SD-card and assets.
			if (path.equals("")) {
				
				// Path is empty. Just use the file name 
				inpStream = assets.open(levelFileName);			
			} else {
				if (path.startsWith("/")) {
					inpStream = new FileInputStream(new File(path + "/" + levelFileName));					
				} else {
					inpStream = assets.open(path + "/" + levelFileName);					
				}
			}
			
			// Parse an existing XML file
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(inpStream);
			document.getDocumentElement().normalize();

			// Define level-specific attributes
			if (document.getElementsByTagName("level").getLength() > 0) {
				
				// Only the first <level> element is read.
				Element levelElement = (Element) document.getElementsByTagName("level").item(0);

				// Fetch level-specific attributes
				String levelName = levelElement.getAttribute("name");
				String levelBackgroundName = levelElement.getAttribute("background");
				String levelPictureName = levelElement.getAttribute("picture");
				Level newLevel = new Level(levelId, levelName, levelBackgroundName, levelPictureName);
				// Registered before its quizzes are added. The cache holds the same object, so
				// quizzes added later are visible there.
				registerLevel(newLevel);

				// Define level quizzes and hints 
				if (levelElement.getElementsByTagName("quizzes").getLength() > 0) {
					
					// getElementsByTagName searches all descendants, so quiz elements nested
					// anywhere inside the first <quizzes> are included.
					NodeList allQuizzes = 
							((Element) levelElement.getElementsByTagName(
									"quizzes").item(0)).
									getElementsByTagName("quiz");
					for (int quizIdx = 0; quizIdx < allQuizzes.getLength(); ++quizIdx) {
						
						Element aQuizElement = (Element) allQuizzes.item(quizIdx);
						
						// Define quiz-specific attributes
						String quizId = aQuizElement.getAttribute("id");
						
						// A missing <table> or <tiles> element leaves an empty string rather than
						// null.
						String quizTable = "";
						if (aQuizElement.getElementsByTagName("table").getLength() > 0)
							quizTable = ((Element) aQuizElement.getElementsByTagName("table").item(0)).
								getAttribute("string");
							
						String quizTiles = "";
						if (aQuizElement.getElementsByTagName("tiles").getLength() > 0)
							quizTiles = ((Element) aQuizElement.getElementsByTagName("tiles").item(0)).
								getAttribute("string");
															
						// At this point, we have all the information needed to create a new quiz
						// instance in memory. Subsequently, the quiz will be restored with certain
						// information retrieved from preferences (e.g., score, solution, etc.)
						Quiz newQuiz = new Quiz(levelId, quizId, quizTable, quizTiles);		
						
						// Score is not backed by a database -- instead loaded from the system's settings/preferences
						String scoreData = preferences.getString(newQuiz.getScorePreferenceName(), Score.EMPTY_SERIAL);
						// A quiz that was never saved gets Score.EMPTY_SERIAL and an empty
						// solution.
						String solutionEncoded = preferences.getString(newQuiz.getSolutionPreferenceName(), "");

						Log.v(LOG_TAG, "Loading QUIZ" + "(" + levelId + "," + quizId + ")" + " ... " + scoreData);
						newQuiz.setScoreboard(Score.parse(scoreData));
						newQuiz.setSolutionEncoded(solutionEncoded);					
						
						// Bind quiz to its level
						newLevel.addQuiz(newQuiz);
						
						// Load hints associated with quiz
						if (aQuizElement.getElementsByTagName("hints").getLength() > 0) {							
							NodeList allHints = 
									((Element) aQuizElement.getElementsByTagName("hints").item(0)).
										getElementsByTagName("hint");
							for (int hintIdx = 0; hintIdx < allHints.getLength(); ++hintIdx) {
								Element aHintElement = (Element) allHints.item(hintIdx);
								
								// Hint attributes
								String hintString = aHintElement.getAttribute("string");
								// getAttribute returns an empty string for a missing attribute.
								String hintTiles = aHintElement.getAttribute("tiles"); 
								String hintPositions = aHintElement.getAttribute("positions");
								 								
								Hint newHint = new Hint(hintString, hintTiles, hintPositions);
								
								// Bind hint to quiz
								newQuiz.addHint(newHint);
							}
						}
					}
				}
				// Runs once, after all quizzes are attached, so the level totals and completion
				// reflect the restored quiz scores. The constructor's unlock pass depends on this.
				newLevel.updateHonored();
			}

		} catch (IOException e) {
			// A failing file is logged and skipped, and other levels still load. A level
			// registered before the failure keeps the quizzes added so far.
			Log.e(LOG_TAG, "IOException: " + e.toString());
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, "ParserConfigurationException: " + e.toString());
		} catch (SAXException e) {
			Log.e(LOG_TAG, "SAXException: " + e.toString());
		} finally {

			// Closed in every case, including parse failures.
			if (inpStream != null) {
				try {
					inpStream.close();
				} catch (IOException e2) {
					Log.e(LOG_TAG, "IOException: " + e2.toString());
				}
			}

		}
	}

	/**
	 * Reset level scores, quiz solutions, 'honored' flags
	 * and internal game status, in memory and in the
	 * application preferences.
	 */
	@SuppressLint("CommitPrefEdits")
	public void resetProgress(TQUIZApplication anApp) {

		// Start the editing session on preferences ...
		SharedPreferences.Editor editor = preferences.edit();
		
		// Remove all references to score and solution
		for (Map.Entry<String, ?> property: preferences.getAll().entrySet()){
			// Matching is by suffix, so any preference ending in ".solution", ".score" or
			// ".honored" is removed.
			if (property.getKey().endsWith(".solution")) {
				editor.remove(property.getKey());
			}
			if (property.getKey().endsWith(".score")) {
				editor.remove(property.getKey());
			}
			
			// Do the same with the 'honored' flags
			if (property.getKey().endsWith(".honored")) {
				editor.remove(property.getKey());
			}
		} 
		
		// In memory, reset level scores and grades ...
		// and associated Quiz scores and solutions
		Score defaultScore = new Score();
		for (Level aLevel : levels.values()) {
			
			int quizCount = aLevel.getQuizCount();
			// Quiz ids are expected to run from "1" through quizCount here.
			for (int i = 1; i <= quizCount; ++i) {
				Quiz aQuiz = aLevel.getQuiz("" + i); 
				// Every quiz receives the same defaultScore object.
				aQuiz.setScoreboard(defaultScore);
				aQuiz.setSolutionEncoded("");
			}
			
			// Update the level's scores and grades
			aLevel.setHonored(false);
			// Rebuilds the level totals from the reset quiz scores.
			aLevel.updateHonored();			
		}

		// Remove data relevant to the game's backup
		editor.remove(PropertyTags.LEVEL_ID.toString());
		editor.remove(PropertyTags.QUIZ_ID.toString());
		editor.remove(PropertyTags.FROM_QR.toString());
		editor.remove(PropertyTags.QUIZ_ENCODED.toString());
		editor.remove(PropertyTags.QUIZ_HISTORY.toString());
		editor.remove(PropertyTags.QUIZ_TIME_ELAPSED.toString());
		editor.remove(PropertyTags.SCENE_ANGLE.toString());
		editor.remove(PropertyTags.SCENE_SCALE.toString());
		editor.remove(PropertyTags.SCENE_TR_X.toString());
		editor.remove(PropertyTags.SCENE_TR_Y.toString());		
		editor.remove(PropertyTags.MUSIC_STATE.toString());
		editor.remove(PropertyTags.SOUND_STATE.toString());
		editor.remove(PropertyTags.TTS_STATE.toString());
		
		// Wipe out the local achievement database
		editor.remove(PropertyTags.LOCAL_ACHIEVEMENT_DB.toString());
		// In-memory achievements are reset together with their stored copy.
		LocalAchievementDB.getInstance().reset();
		
		// The editor only stages changes, and they reach storage through this call.
		anApp.commitPreferences(context, preferences, editor);
		
		TantrixTracker.getInstance().sendReset();
	}

	/**
	 * Stores the serialized score of the quiz in the preferences.
	 *
	 * @param anApp application that commits the preferences
	 * @param aQuizToSave quiz whose score is stored
	 */
	@SuppressLint("CommitPrefEdits")
	public void saveQuizScore(TQUIZApplication anApp, Quiz aQuizToSave) {
		
		SharedPreferences.Editor editor = preferences.edit();		
		// Stored under the key that loadLevelFile reads back when it loads the level.
		editor.putString(aQuizToSave.getScorePreferenceName(), aQuizToSave.getScoreboard().serialize());
		anApp.commitPreferences(context, preferences, editor);
	}

	/**
	 * Stores the encoded solution under the key that loadLevelFile reads back.
	 */
	@SuppressLint("CommitPrefEdits")
	public void saveQuizSolution(TQUIZApplication anApp, Quiz aQuizToSave) {
		
		String solutionName = aQuizToSave.getSolutionPreferenceName();
		String solutionText = aQuizToSave.getSolutionEncoded();		
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(solutionName, solutionText);
		anApp.commitPreferences(context, preferences, editor);
	}	
}
