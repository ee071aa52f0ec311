/*
 * Application subclass that, on start, opens the private preference store, applies the stored
 * audio flags to SoundManager, builds one shared toast view and switches the process locale to the
 * stored three-letter language code. Preference writes go through commitPreferences, which commits
 * the edit and then stores an MD5 digest of all preference values in a second store;
 * verifyChecksum recomputes that digest and wipes the preferences when the two differ. The static
 * fields instance, layoutInflater, toastView and toastTextView are only set in onCreate, so
 * showToast and the getters depend on it having run. It also handles the text-to-speech init
 * callback and chooses the engine's language.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import achievements.GoogleApiManager;
import achievements.TantrixTracker;
import app.audio.SoundManager;
import app.quatalor.LevelCache;
import app.quatalor.Quiz;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

@SuppressLint("CommitPrefEdits") public class TQUIZApplication extends Application implements TextToSpeech.OnInitListener {

	public static     final String   LOG_TAG                 = TQUIZApplication.class.getSimpleName();
	public            SharedPreferences preferences          = null;
    public static     TQUIZApplication instance              = null;
    public static     LayoutInflater layoutInflater          = null;
    
    public static     View toastView                         = null;
    public static     TextView toastTextView                 = null;
    public static     Toast toast                            = null;
    
    /**
     * Both flags are only written through their setters here; quizChanged is set to true after
     * every saveQuiz or saveQrQuiz commit.
     */
    public static     boolean dirty                          = false;
    public static     boolean quizChanged                    = false;
    
    /**
     * Supported locales
     */
    public static     String [] supportedLocales             = null;
    /**
     * Parallel arrays loaded lazily by toTwoLetterCode: the entry at index i of supportedLocales
     * maps to the two-letter code at index i of supportedLocaleCodes.
     */
    public static     String [] supportedLocaleCodes         = null;

    // Receives the TTS callback for text to speech.
    
	@Override
	public void onInit(int status) {

		// Acts only when the engine started and SoundManager holds an engine; an ERROR status
		// shows the error toast, and any other status is ignored.
		if (status == TextToSpeech.SUCCESS && SoundManager.tts != null)  {
			
			boolean localeOK = ensureTtsLanguage();
			
			if (!localeOK) {
				showToast(getApplicationContext(), getString(R.string.tts_no_data));
			}
			
		} else if (status == TextToSpeech.ERROR) {
			showToast(getApplicationContext(), getString(R.string.tts_error));
		}
	}
	
	public static void setToastTextView(TextView view) {
		toastTextView = view;
	}
	
	public static void setQuizChanged(boolean b) {
		quizChanged = b;
	} 

	/**
	 * Cancels any toast still showing, so rapid calls replace each other instead of queueing, then
	 * reuses the single inflated toastView; toastTextView must already be set by onCreate or
	 * setText is called on null.
	 */
	public static synchronized void showToast(Context ctx, String text) {
    
		cancelToast();
	    toastTextView.setText(text);
	    toast = new Toast(ctx);
	    // Places the toast centred horizontally, offset 15 pixels up from the bottom edge.
	    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 15);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(toastView);
	    toast.show();
	    
	}	
	
	/**
	 * Returns the input unchanged unless the current configuration's ISO3 language is "ara", in
	 * which case each ASCII digit is swapped for the matching code point U+0660..U+0669 and all
	 * other characters are kept.
	 */
	public static synchronized String localizeDigits(Context ctx, String digitString) {
		
		String currentLanguageISO3 = ctx.getResources().getConfiguration().locale.getISO3Language();
		char [] digits = new char [] { '\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665',
        			 				   '\u0666', '\u0667', '\u0668', '\u0669' };
        StringBuilder sb = new StringBuilder();
        
        if (!currentLanguageISO3.equals("ara")) {
        	return digitString;
        }
        
        for (int i=0; i<digitString.length(); i++) {
        	
        	char c = digitString.charAt(i);
        	
        	if (c>='0' && c<='9') {
        	
        		int index = c - '0';
        		sb.append(digits[index]);
        		
        	} else {
        		sb.append(digitString.charAt(i));
        	}
        	
        }
		 
		return sb.toString();
	}
	
    public static synchronized void cancelToast() {
    	
    	if (toast!=null) {
			toast.cancel();
			// Clearing the reference lets the next showToast build a fresh Toast instead of
			// reusing a cancelled one.
			toast = null;
		}
    }
    
    /**
     * Handles locale codes that are double char as well as triple char.
     */
    
    public static String toTwoLetterCode(Context ctx, String localeCode) {
    	
    	String twoLetterCode = "en"; 
    	int languageIndex = -1;
    	
    	// A null code or one shorter than two characters falls back to "en", and a two-letter code
    	// is returned as is; longer codes are looked up in the locale table.
    	if (localeCode==null || localeCode.length()<2) {
    		return twoLetterCode;
    	}
    	if (localeCode.length()==2) {
    		twoLetterCode = localeCode;
    	} else {
    		
    		if (supportedLocales==null) {
    			
    			supportedLocales = ctx.getResources().getStringArray(R.array.options_supported_locales);
    			supportedLocaleCodes = ctx.getResources().getStringArray(R.array.options_supported_locales_2);
    			
    		}
    		
    		languageIndex = indexOfLocale(localeCode);
    		
    		// An unknown three-letter code maps through the "eng" entry, so the table must contain
    		// "eng" for this lookup to yield a valid index.
    		if (languageIndex==-1) {
    			
    			languageIndex = indexOfLocale("eng");
 	
    		}
    		
    		twoLetterCode = supportedLocaleCodes[languageIndex];
    		
    	}
    	
    	return twoLetterCode;
    	
    }
    
    /**
     * Linear search with exact, case-sensitive matching that returns -1 when nothing matches;
     * supportedLocales must already be loaded, which only toTwoLetterCode does.
     */
    public static int indexOfLocale(String clue) {
    	
		int i = 0;
		
		while (i<supportedLocales.length && !supportedLocales[i].equals(clue))
			i++;
		
		if (i>=supportedLocales.length) {
			return -1;
		}
		return i;
    	
    }
    
    public static LayoutInflater getLayoutInflater() {
    	return layoutInflater;
    }
    
	public static TQUIZApplication getInstance() {
			return instance;
	}
	
	public static View getToastView() {
		return toastView;
	}
	
    /**
     * Follows Locale.getDefault(), which setLocale replaces, so speech uses the app's chosen
     * language; only LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE are accepted, and any other result
     * leaves the engine's language unchanged and returns false. SoundManager.tts must be non-null.
     */
    public static synchronized boolean ensureTtsLanguage() {

    	boolean localeOK = false;
        
        Locale local = Locale.getDefault();
        int result = SoundManager.tts.isLanguageAvailable(local);
        
        if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
        	
            SoundManager.tts.setLanguage(local);
            localeOK = true;
            
        } else {
            localeOK = false;
        }

        return localeOK;

    }

	public static void setLayoutInflater(LayoutInflater layoutInflater) {
		TQUIZApplication.layoutInflater = layoutInflater;
	}

	public static synchronized void applyStoredLocale(Context context) {

		SharedPreferences preferences = context.getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
		
        // With no stored choice the device's current ISO3 language is used, which still goes
        // through the two-letter mapping in setLocale.
        String localeCode = preferences.getString("LOCALE_639_3", 
				                                  context.getResources().getConfiguration().locale.getISO3Language());
        
        setLocale(context, localeCode);
        
	}
	

	/**
	 * The Locale is built from the language code alone, so any country part is dropped; the call
	 * replaces the JVM default locale and updates the resources of ctx.
	 */
	public static synchronized void setLocale(Context ctx, String localeCode) {
		
		String twoLetterCode = toTwoLetterCode(ctx, localeCode); 
		Log.v(LOG_TAG, "setLocale(): localeCode=" + localeCode + ", localeCode2Letter=" + twoLetterCode);
		Locale locale = new Locale(twoLetterCode);
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
	
	}

	public static void setDirty(boolean b) {
		TQUIZApplication.dirty = b;
	}

	public static void setToastView(View view) {
		TQUIZApplication.toastView = view;
	}

	/**
	 *  Applies the stored audio settings to the sound manager.
	 */
	
	public void applyAudioStates() {
		
		// Each flag defaults to false, so music, speech and sound stay off until a value has been
		// stored.
		SoundManager.setMusicEnabled(getBooleanPref(PropertyTags.MUSIC_STATE, false));
		SoundManager.setSpeechEnabled(getBooleanPref(PropertyTags.TTS_STATE, false));
		SoundManager.setSoundEnabled(getBooleanPref(PropertyTags.SOUND_STATE, false));
	
	}
	
	/**
	 * Stores the checksum of the current preferences.
	 */
	
	public void saveChecksum() {
	   	
		// The digest lives in its own store, so clearing the main preferences leaves the saved
		// digest in place.
		SharedPreferences         cksumPrefs  = getSharedPreferences("angel.tantrix.preferences.chksum", Context.MODE_PRIVATE);
		SharedPreferences.Editor  cksumEditor = cksumPrefs.edit();
		
		cksumEditor.putString(PropertyTags.CHECK_SUM.toString(),
	    				      computeChecksum(preferences));
	    cksumEditor.commit();
		
	}
	
    /**
     * This is a very simple integrity check.
     */
    
    public void verifyChecksum(Context ctx) {
    	
    	SharedPreferences preferences      = ctx.getSharedPreferences("angel.tantrix.preferences.chksum", 
								                                       Context.MODE_PRIVATE);

	    // The empty default means a missing digest can never match a computed one (32 hex
	    // characters or "UNDEF"), so a store with no digest is always cleared.
	    String savedChkSum = preferences.getString(PropertyTags.CHECK_SUM.toString(),
	    								           "");
		String computedChkSum = this.computeChecksum(this.preferences);
	    
		if (!savedChkSum.equals(computedChkSum)) {
		
			showToast(ctx, ctx.getString(R.string.main_initializing));

			// Clear the preferences.
			SharedPreferences.Editor  editor       = this.preferences.edit();
			editor.clear();
			// Committing through commitPreferences stores a new digest for the now-empty store, so
			// the next check passes.
			commitPreferences(ctx, this.preferences, editor);
			
		}

    	
    }
	
	/**
	 * The edit is committed before the digest is computed, so the digest covers the values just
	 * written; appPrefs must be the store that editor came from.
	 */
	public synchronized void commitPreferences(Context ctx,
										SharedPreferences appPrefs, 
									    SharedPreferences.Editor editor) {
 
		SharedPreferences         cksumPrefs;
		SharedPreferences.Editor  editor2;
		
    	editor.commit();
	    cksumPrefs = ctx.getSharedPreferences("angel.tantrix.preferences.chksum", 
	    										Context.MODE_PRIVATE);
	    editor2    = cksumPrefs.edit();
	    editor2.putString(PropertyTags.CHECK_SUM.toString(), 
	    				  this.computeChecksum(appPrefs));
	    editor2.commit();
	
    }
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the inner loop runs exactly
	 * twice because it breaks when i reaches 1.
	 */
	public final String toHex(byte[] bytes) {
		
		StringBuilder  sb;
		byte           b;
		int            n;
		
		sb = new StringBuilder();
		n  = 0;

		// Each byte has two hexadecimal digits. Strip off the low-order four bits and 
		// the high-order four bits of the byte, and then map each half byte into the 
		// corresponding hexadecimal digit.
		
		for (byte b2 : bytes) {

			b = b2;
			// The byte is sign-extended to int before the shift, and masking with 0x0f keeps only
			// the high nibble: 0xA3 (-93) gives 0xA, written as 'a', then the low nibble 3 gives
			// '3'.
			n = (b >>> 4) & 0x0f;

			for (int i = 0;;) {

				if ( (n >= 0) && (n <= 9) )
					sb.append( (char) (n + (int) '0') );
				else
					sb.append( (char) (n - 10 + (int) 'a') );

				if ( (i++) == 1 )
					break;

				n = b & 0x0f;
			}
		}

		return sb.toString();
	}

	public boolean getBooleanPref(PropertyTags key, boolean def) {
	    return preferences.getBoolean(key.toString(), def);
	}
	
	public float getFloatPref(PropertyTags key, float def) {
	    return preferences.getFloat(key.toString(), def);
	}
	
	public int getIntPref(PropertyTags key, int def) {
		
	    return preferences.getInt(key.toString(), def);
	}
	public String getStringPref(PropertyTags key, String def) {
	    return preferences.getString(key.toString(), def);
	}

	public String md5Hex(String message) throws NoSuchAlgorithmException {
		
		MessageDigest md   = MessageDigest.getInstance("MD5");
		// ISO-8859-1 encodes one byte per character, which keeps message.length() equal to the
		// byte count passed to update; characters outside Latin-1 are encoded as '?'.
		byte[]        data = message.getBytes(StandardCharsets.ISO_8859_1);
		
		md.update(data, 0, message.length());
		byte[] md5 = md.digest();
		md.reset();
	
		return toHex(md5);
		
	}

	/**
	 * The order matters: preferences must be loaded before applyAudioStates reads them, and the
	 * inflater must exist before the toast view is inflated and its text view looked up.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

		instance = this;
		preferences = getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
		applyAudioStates();
		SoundManager.initialize(getApplicationContext());
        GoogleApiManager.getInstance().init(this);
        TantrixTracker.getInstance();
        setLayoutInflater(LayoutInflater.from(getApplicationContext()));
        setToastView(getLayoutInflater().inflate(R.layout.toastlayout, null));
	    setToastTextView((TextView) getToastView().findViewById(R.id.toast_textview_message));
	    setLocale(getBaseContext(), preferences.getString(PropertyTags.LOCALE_639_3.toString(), 
						   							   getResources().getConfiguration().locale.getISO3Language()));

	}
	
	@Override
	public void onTerminate() {

		SoundManager.cleanUp();
		
		preferences = null;
		
		super.onTerminate();
		
	}
	
	/**
	 * Keys are sorted by the TreeSet and each value except the CHECK_SUM entry is appended
	 * followed by "."; for example {b=true, a=3} hashes the string "3.true.". Keys themselves are
	 * not hashed, and "UNDEF" is returned if MD5 is unavailable.
	 */
	public final String computeChecksum(SharedPreferences preferences) {
    	
    	// Re-order string elements of key set alphabetically, then concatenate value 
    	// of each key to string, also in alphabetical order (the order of keys and values is 
    	// deliberately the same). Exclude key named "CHECK_SUM" due to the obvious nature of 
    	// its existence.
    	
		StringBuilder sb       = new StringBuilder();
    	Map<String,?> values   = preferences.getAll();
    	TreeSet<String> keys   = new TreeSet<String>(preferences.getAll().keySet());
    	String        checkSum = "UNDEF";
    	
    	for (String key : keys) {
    		if(!key.equals(PropertyTags.CHECK_SUM.toString())) {
    			sb.append(values.get(key).toString()).append(".");
    		}
    	}
    	
    	try {
    		
    		checkSum = this.md5Hex(sb.toString());
    		
    	} catch(java.security.NoSuchAlgorithmException nsae) {
    		
    		Log.v(LOG_TAG, "NoSuchAlgorithmException happened in md5CheckSum");
    		
    	} finally{
    		
    		sb.setLength(0);
    		keys.clear();
    		values.clear();
    		
    	}
    	
    	return checkSum;
    	
    }
	
	/**
	 * Only stages removals on the editor; nothing changes on disk until the caller commits.
	 */
	public final void clearQuizState(SharedPreferences.Editor editor) {
		
		editor.remove(PropertyTags.QUIZ_HISTORY.toString());
		editor.remove(PropertyTags.QUIZ_TIME_ELAPSED.toString());
		editor.remove(PropertyTags.SCENE_ANGLE.toString());
	    editor.remove(PropertyTags.SCENE_SCALE.toString());
	    editor.remove(PropertyTags.SCENE_TR_X.toString());
	    editor.remove(PropertyTags.SCENE_TR_Y.toString());
	    
	}
	
	/**
	 * Each single-value setter commits immediately and recomputes the digest over the whole store.
	 */
	public void setBooleanPref(PropertyTags key, boolean value) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key.toString(), value);
		commitPreferences(getApplicationContext(), preferences, editor);

	}
	
	public void setStringPref(PropertyTags key, String value) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key.toString(), value);
		commitPreferences(getApplicationContext(), preferences, editor);

	}
	
	public void saveQrQuiz(final String encodedQuiz) {

		SharedPreferences.Editor editor = preferences.edit();

        // QUIZ_TIME_ELAPSED is removed by clearQuizState and then set to 0 in the same edit, so a
        // QR quiz always starts with a zero timer.
        clearQuizState(editor);
        
		editor.putString(PropertyTags.QUIZ_ENCODED.toString(), encodedQuiz);
		editor.putLong(PropertyTags.QUIZ_TIME_ELAPSED.toString(), 0);
		editor.putBoolean(PropertyTags.FROM_QR.toString(), true);
		commitPreferences(getApplicationContext(), preferences, editor);
		setQuizChanged(true);
		
	}
	
	/**
	 * A non-null encoded quiz is stored together with the elapsed time taken from the cached
	 * quiz's scoreboard; a null one removes the stored quiz and leaves the elapsed time removed.
	 * Level and quiz IDs are always written, and FROM_QR is set false to tell this path apart from
	 * saveQrQuiz.
	 */
	public void saveQuiz(final int levelID, final int quizID, final String encodedQuiz) {

		SharedPreferences.Editor editor = preferences.edit();
		long quizTimeElapsedMillis;

        clearQuizState(editor);
		
		if(encodedQuiz != null) {
			editor.putString(PropertyTags.QUIZ_ENCODED.toString(), encodedQuiz);
		    // The IDs are turned into string keys for the cache, so level 3 and quiz 12 look up
		    // getLevel("3").getQuiz("12").
		    Quiz quiz = LevelCache.getInstance(getApplicationContext()).getLevel("" + levelID).getQuiz("" + quizID);
		    quizTimeElapsedMillis = quiz.getScoreboard().getMilliSeconds();
		    editor.putLong(PropertyTags.QUIZ_TIME_ELAPSED.toString(), quizTimeElapsedMillis);
		} else {
			editor.remove(PropertyTags.QUIZ_ENCODED.toString());
		}
		editor.putInt(PropertyTags.LEVEL_ID.toString(), levelID);
		editor.putInt(PropertyTags.QUIZ_ID.toString(), quizID);
		editor.putBoolean(PropertyTags.FROM_QR.toString(), false);
		commitPreferences(getApplicationContext(), preferences, editor);
		setQuizChanged(true);
		
	}
	
}
