/*
 * Renders a hex-tile puzzle board with OpenGL ES and connects it to touch gestures, saved
 * preferences and a link-colour editor. The constructor's loadState fills the session and the
 * camera (sceneState) from preferences. onSurfaceCreated then builds the lights and the
 * SceneLayout, onSurfaceChanged sizes the viewport and loads either the saved board or the level's
 * quiz, and onDrawFrame draws each frame and sets up the overlay on the first one. Touch handling
 * and drawing both lock sceneState, and touches are ignored until the first frame has set its
 * dirty flag. updateHelpAvailability, which runs inside onSurfaceChanged, uses mOverlay without a
 * null check, so setOverlayHandler has to run before the surface is sized.
 */
package app.game.gesture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import angel.tantrix.activities.HexGRIDActivity;
import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import app.render.model.Light;
import app.hex.Cell;
import app.hex.HexBoard;
import app.hex.Point;
import app.hex.Score;
import app.quatalor.Hint;
import app.quatalor.Level;
import app.quatalor.LevelCache;
import app.quatalor.Quiz;

import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Provides drawing instructions for a GLSurfaceView object. This class must override the
 * OpenGL ES drawing lifecycle methods:
 * <ul>
 * <li> {@link android.opengl.GLSurfaceView.Renderer#onSurfaceCreated}</li>
 * <li> {@link android.opengl.GLSurfaceView.Renderer#onDrawFrame}</li>
 * <li> {@link android.opengl.GLSurfaceView.Renderer#onSurfaceChanged}</li>
 * </ul>
 */
public class HexGRIDRenderer implements GLSurfaceView.Renderer , SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	public static final String TAG = HexGRIDRenderer.class.getSimpleName();
	/**
	 * Set by setOverlayHandler. Several methods here use it without a null check (touch handling,
	 * dropTile, draw setup, seek bar and click callbacks), so it must be set before any of those
	 * run.
	 */
	public OverlayHandler mOverlay = null;
	/**
	 * Assigned by loadState only; saveState and onSurfaceChanged each open their own local handle
	 * to the same preferences file.
	 */
	public SharedPreferences prefs;

	public Context mContext;
	/**
	 * Built only in onSurfaceCreated, so it is null until the GL surface exists and again after
	 * release; the null checks around it cover those two windows.
	 */
	public  SceneLayout quizScene;
	/**
	 * Created against the live GL context in onSurfaceCreated and released in release.
	 */
	public Light light0, light1;

	/**
	 * Holds the level and quiz bookkeeping. loadState fills it from preferences, setOverlayHandler
	 * shares it with the overlay, and loadQuiz advances it.
	 */
	public app.hex.Quiz session;
	/**
	 * Camera state, and also the lock that onDrawFrame and handleTouchEvents hold. Its dirty flag
	 * stays false until the first frame has been drawn.
	 */
	public SceneCamera sceneState = new SceneCamera();
	/**
	 * The GL10 handed in by the latest surface callback, refreshed on every frame. loadQuiz,
	 * resetView and restoreQuiz pass it to fitToView from outside those callbacks.
	 */
	public GL10 gl  = null;

	/**
	 * Returns true only when the scene, its state and its cell table all exist and the table is
	 * empty. Any missing level returns false, so a scene that has not been built is never reported
	 * as empty.
	 */
	public boolean isSceneEmpty(){
		if(quizScene!=null)
			if(quizScene.state!=null)
				if(quizScene.state.cells!=null)
					return quizScene.state.cells.isEmpty();
		return false;
	}

	/**
	 * Takes a snapshot first so that either step can be rolled back. A pinch runs alignRotation
	 * from the origin, target and anchor points, the initial span centre, and the zoom and angle
	 * seeded at pinch start. Any result other than 1 does a full restore and skips panning. Both
	 * drags and pinches then pan from origin to anchor.
	 */
	public void handleSceneGesture(DragState gesture, boolean isPinch) {
		PointF winA = gesture.getOrigin();
		PointF winC = gesture.getAnchor();
		sceneState.saveState();
		if(isPinch) {
			PointF winB = gesture.getTarget();
			PointF o_SPAN_CENTER_INIT = gesture.getOffset();
			int ret = sceneState.alignRotation( winA, winB, winC, o_SPAN_CENTER_INIT, gesture.getZoom(), gesture.getAngle()) ;
			//--- restore the saved state if any .. e.g. |rotZ|>PIE/6
			if( ret != 1){
				sceneState.restoreFullState();
				return;
			}
		}
		int ret = sceneState.panBetween(winA, winC) ;
		// The pan is kept only if panBetween returned 1, the scene is still visible and scale has
		// not passed zoomLimit. Example: with zoomLimit 4, a scale of 4.2 is rolled back and 4.0
		// is kept, because the test is a strict greater-than.
		if( ret!=1 || !sceneState.isVisible() || sceneState.scale>sceneState.zoomLimit) {
			sceneState.restoreState();
		} else {
			Log.v(TAG, "SCALE="+sceneState.scale);
		}
	}

	/**
	 * Returns null when there is no scene; saveState relies on that null to keep the previously
	 * stored encoded quiz.
	 */
	public String toQuizString(boolean includeID){
		if(quizScene==null)
			return null;
		return quizScene.toQuizString(includeID);
	}

	/**
	 * Dispatches one gesture step by its mode. Tile modes pick up, move, rotate or drop a cell,
	 * and scene modes pan or pinch the camera. It returns early while the scene, its state or its
	 * cell table is missing.
	 */
	public void handleTouchEvents(DragState gesture) {
		Point tilePosition = null;
		
		if(quizScene == null) return;
		if(quizScene.state==null)
			return;

		if(quizScene.state.cells==null)
			return;
		
		Log.v(TAG, "handleTouchEvents, mode = "+gesture.getMode()+", mScene.mSurfaceRendered = "+sceneState.dirty);
		
		//--- wait for a drag gesture of the scene
		//--- or of a tile
		// Lock the scene state, until this consumes the received touch event 
		synchronized (sceneState) 
		{
			//--- ignore touches until the scene has been rendered
			if(!sceneState.dirty) return;
		
			// The lock is held for the whole switch, so onDrawFrame cannot draw while the camera
			// or a tile is half updated.
			switch(gesture.getMode()) {
				//------------------------------- tile events
				case TILE_DRAG_START:
					Log.v(TAG, "handleTouchEvents.TILE_DRAG_START");

					// In compact mode a press picks the link under the finger into the overlay's
					// selectedColor and refreshes the colour panel. The break skips all tile
					// handling.
					if(mOverlay.compact){
						Log.v(TAG, "TILE_DRAG_START, picking up link color");
						gesture.setTouchPoint(sceneState.unproject(gesture.getOrigin(), sceneState.glModelView));
						mOverlay.selectedColor = quizScene.pickLink(gesture.getTouchPoint());
						setLinkText();
						break;
					}
					
					//--- find the cell we are touching and set it to this.tile
					if(!quizScene.state.cells.isEmpty()) {
						//--- tile dragging active
						gesture.setTouchPoint(sceneState.unproject(gesture.getOrigin(),sceneState.glModelView));
						// The window point is unprojected through the cached model-view into scene
						// coordinates, then snapped to a cell position.
						tilePosition = quizScene.pointToCell(gesture.getTouchPoint()); 
						gesture.tile = quizScene.tileAt(tilePosition);
						if(gesture.tile!=null) {
							gesture.dragging = false;
							gesture.tile.marked = true;
							// Cursor keeps the offset from the touch point to the tile centre, and
							// dropTile adds it back. Example: centre (10,20) and touch (13,18)
							// give cursor (-3,2); a drop with the anchor at (50,60) then aims at
							// (47,62).
							gesture.tile.anchor = gesture.getTouchPoint();
							//--- get the center of the tile at the touch point
							PointF currCenter = quizScene.centerOf( tilePosition);
							//--- record the tile center's relative offset
							gesture.tile.cursor.x = currCenter.x - gesture.tile.anchor.x;
							gesture.tile.cursor.y = currCenter.y - gesture.tile.anchor.y;
						} else {
							// With no tile under the finger, the gesture is turned into a scene
							// drag, and the model view is copied just as SCENE_DRAG_START does.
							Log.v(TAG, "TILE_DRAG_START with LONG PRESS");
							gesture.setMode(Gesture.SCENE_DRAG_START);
							sceneState.copyModelView();
						}
						Log.v("TILE_DRAG", "TILE_DRAG: start gesture");
					}
				
				break;
				// Only the floating anchor moves during a drag; the tile is snapped to a cell when
				// it is dropped.
				case TILE_DRAG:
					gesture.dragging = false;
					if(gesture.tile!=null) {
						gesture.tile.anchor = sceneState.unproject(gesture.getAnchor(),sceneState.glModelView);
					} else {
						Log.v(TAG,"!!!!!!!!!!!!!!!! vh.floatingGrid == null");
					}
				break;				
				// The cell under the origin is compared with the cell under the anchor. The same
				// cell means a rotation in place; a different cell makes the gesture act as a drop
				// at the anchor.
				case TILE_ROTATE:
					if(mOverlay.compact){
						break;
					}
					gesture.setTouchPoint(sceneState.unproject(gesture.getOrigin(),sceneState.glModelView));
					tilePosition = quizScene.pointToCell(gesture.getTouchPoint());
					Point startPosition = tilePosition;
					Point endPosition = quizScene.pointToCell(sceneState.unproject(gesture.getAnchor(), sceneState.glModelView));
					
					Log.v(TAG, "TILE_ROTATE, STARTED, p["+tilePosition.x+","+tilePosition.y+"]");

					// The tile is looked up at the origin whatever gesture.tile holds, and the
					// held tile is cleared afterwards in both branches.
					Cell tile = quizScene.tileAt(tilePosition);
					if(tile!=null) {
						//--- if the rotation is within the tile coordinates
						//--- then rotate .. else move the tile
						if( endPosition.x==startPosition.x && endPosition.y == startPosition.y ) {
							Log.v(TAG, "TILE_ROTATE: rotate tile");
							// Each rotate gesture adds one to the tile's offset, and placeTile
							// then puts the tile back at its own x,y.
							tile.getTile().setOffset(tile.getTile().getOffset()+1);
							// place the tile back
							quizScene.placeTile( gesture, tile,new Point(tile.x, tile.y));	
						} else {
							Log.v(TAG, "TILE_ROTATE: move tile instead of rotate");
							dropTile(gesture);
						}
					}
					
					if(gesture.tile!=null) {
						gesture.tile.marked = false;					
						gesture.tile = null;
					}

				
				break;
				// Drops any held tile; dropTile returns at once when none is held.
				case NONE:
					dropTile(gesture);
				
				break;
				
				//------------------------------- scene events
				case SCENE_DRAG_START:
					//--- save the current model view
					sceneState.copyModelView();
					// The model-view copy is taken at the start of every scene drag and pinch, and
					// in the long-press fallback above, before any panning begins.
					Log.v("SCENE_DRAG", "SCENE_DRAG: start gesture"+", winA["+ gesture.getOrigin().x+","+gesture.getOrigin().y +"]");
					Log.v("SCENE_DRAG", "SCENE_DRAG: start gesture"+", _translate["+ sceneState.panOffset.x +","+ sceneState.panOffset.y +"]");
				break;				
				
				// Passing false limits the step to panning; rotation and zoom are left alone.
				case SCENE_DRAG:	
					//--- scene dragging active
					handleSceneGesture(gesture, false);
					
					Log.v("SCENE_DRAG", "SCENE_DRAG: do gesture"+", winC["+ gesture.getAnchor().x+","+gesture.getAnchor().y +"]");
					Log.v("SCENE_DRAG", "SCENE_DRAG: start translation = "+sceneState.panOffset.x+","+sceneState.panOffset.y);
				break;
				
				// Seeds the gesture's angle and zoom from the current camera, so alignRotation
				// works relative to them during the pinch.
				case SCENE_PINCH_START:
					gesture.dragging = false;
					Log.v(TAG, "SCENE_PINCH: start gesture");
					sceneState.copyModelView();
					gesture.setAngle(sceneState.rotation);					
					gesture.setZoom(sceneState.scale);
					
					// A held tile is unmarked and let go without dropTile, so it is not placed on
					// the board.
					if(gesture.tile!=null) {
						gesture.tile.marked = false;					
						gesture.tile = null;
					}
					
				break;
				case SCENE_PINCH:
					gesture.dragging = false;
					Log.v(TAG, "SCENE_PINCH: do pinch-move");
					handleSceneGesture(gesture, true);
				break;
				// Only the mode and the held tile are reset here; the camera is not changed in
				// this method.
				case SCENE_DOUBLE_CLICK:
					gesture.dragging = false;
					Log.v(TAG, "SCENE_DOUBLE_CLICK: reset view");
					gesture.setMode(Gesture.NONE);
					
					if(gesture.tile!=null) {
						gesture.tile.marked = false;					
						gesture.tile = null;
					}
					
				break;
			}
		}					
	} // end handleTouchEvents(DragState gesture)

	/**
	 * Unprojects the anchor, adds the stored cursor offset, clamps the point to the square
	 * ±(visibleLimit − 80), snaps it to a cell and places the tile there. Afterwards the clock
	 * follows the board: an empty cell table stops it and shows the end overlay, and anything else
	 * enables and starts it.
	 */
	public final void dropTile(DragState gesture) {
		
		if(gesture.tile==null) return;
		
		PointF dropPos = sceneState.unproject(gesture.getAnchor(),sceneState.glModelView);
		dropPos.offset(gesture.tile.cursor.x, gesture.tile.cursor.y);
																								
		//--- keep the cell within the canvas plane
		float minV = sceneState.visibleLimit - 80;
		// Example: visibleLimit 500 gives a limit of 420, so a drop at (450,-430) is clamped to
		// (420,-420) before snapping.
		if(dropPos.x>minV ) {
			dropPos.x = minV;		    			
		}
		if(dropPos.x<-(minV) ) {
			dropPos.x = -(minV);		    			
		}
		if(dropPos.y>minV ) {
			dropPos.y = minV;		    			
		}	    			
		if(dropPos.y<-(minV) ) {
			dropPos.y = -(minV);		    			
		}
								
		Point p = quizScene.pointToCell(dropPos);		
		quizScene.placeTile( gesture, gesture.tile,p);		
		gesture.tile.marked = false;					
		gesture.tile = null;
		if(quizScene.state.cells.isEmpty()){
			mOverlay.setClockDisabled(true);
			mOverlay.pauseClock();
			mOverlay.showEndOverlay(true);
		}else{
			mOverlay.setClockDisabled(false);
			mOverlay.startClock();
		}
	}

	/**
	 * Does nothing without a scene or when no levels were counted. Unless the quiz came from a QR
	 * code, the session advances first. A negative quizId after advancing wraps to level 1, quiz
	 * 1, reloads its score and asks for the level chooser.
	 */
	public void loadQuiz(TQUIZApplication app){
		if(quizScene != null){
			if(session.levelCount>0){

				boolean refreshLevelGrid = false;
				if(!session.fromQR){
					session.advance();
					// Example: advancing past the last quiz leaves quizId below zero, so the
					// session becomes level 1, quiz 1 with that quiz's completed flag and stars.
					if(session.quizId<0){
						session.quizId = 1;
						session.levelId = 1;
						session.level = session.levelParser.getLevel(String.valueOf(session.levelId));
		    			Score score = session.level.getQuiz(""+session.quizId).getScoreboard();
		    			session.completed = score.isCompleted();
		    			session.stars = score.getStars();
						refreshLevelGrid = true;
					}
				}
				// The QR flag lasts for one load only, so the next call advances normally.
				session.fromQR = false;
				
				Level level = session.levelParser.getLevel(String.valueOf(session.levelId));
				quizScene.setQuiz(session, level.getQuiz(""+session.quizId), level.getBackground());
				sceneState.fitToView(gl, quizScene,true);// required
				
				// Saving before opening the chooser means the preferences already hold the wrapped
				// level and quiz.
				saveState(app);
				if(refreshLevelGrid)
					mOverlay.getActivity().openLevelChooser();
			}
		}
		// Runs even when nothing was loaded, so the help buttons always reflect the current
		// session.
		updateHelpAvailability();
	}

	/**
	 * Synchronized on this, like saveState, so a read never overlaps a write. Missing keys fall
	 * back to pan 0, scale 1, angle 0, level 1 and quiz 1, to empty strings and to false.
	 */
	public synchronized void loadState() {
		Log.v(TAG,"loadState() getSharedPreferences(angel.tantrix.preferences,0)");
		prefs = mContext.getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
		Float trans_x = prefs.getFloat(PropertyTags.SCENE_TR_X.toString(), 0);
		Float trans_y = prefs.getFloat(PropertyTags.SCENE_TR_Y.toString(), 0);
		Float scale  = prefs.getFloat(PropertyTags.SCENE_SCALE.toString(), 1);
		Float angle  = prefs.getFloat(PropertyTags.SCENE_ANGLE.toString(), 0);
		
		// The level cache has to be assigned before getLevel, and the level before its quiz's
		// scoreboard is read.
		session.levelParser = LevelCache.getInstance(mContext);	
		session.levelId = prefs.getInt(PropertyTags.LEVEL_ID.toString(), 1);
		session.level = session.levelParser.getLevel(String.valueOf(session.levelId));
		session.quizId = prefs.getInt(PropertyTags.QUIZ_ID.toString(), 1);
		Score score = session.level.getQuiz(""+session.quizId).getScoreboard();
		session.completed = score.isCompleted();
		session.stars = score.getStars();
		
		// An empty string means no saved board, and onSurfaceChanged then loads the level's own
		// quiz instead.
		session.savedQuiz = prefs.getString(PropertyTags.QUIZ_ENCODED.toString(), "");
		session.historyPreferences  = prefs.getString(PropertyTags.QUIZ_HISTORY.toString(), "");
		session.fromQR  = prefs.getBoolean(PropertyTags.FROM_QR.toString(), false);
		Log.v(TAG,"savedQuiz="+session.savedQuiz);
		
		// startTime holds the elapsed clock millis from saveState. setOverlayHandler feeds it
		// back into the clock.
		session.startTime = prefs.getLong(PropertyTags.QUIZ_TIME_ELAPSED.toString(), 0L);
		Log.v(TAG,"gameTime="+session.startTime);
		
		Log.v(TAG,"loadState(): trans_x="+trans_x+" trans_y="+trans_y+" scale="+scale+" angle="+angle);
		sceneState.rotation = angle;
		sceneState.scale = scale;
		sceneState.panOffset.x = trans_x;
		sceneState.panOffset.y = trans_y;
		// Depth translation is not persisted; it restarts at 0 on every load.
		sceneState.translationZ = 0.0f;
	}

	/**
	 * Clears the game-running flag first, while mContext still holds the activity. Everything is
	 * then released and nulled, so the renderer cannot be used again afterwards.
	 */
	public void release(){	
		((HexGRIDActivity)mContext).setGameRunning(false);
		if(quizScene!=null){
			quizScene.release(); 
			quizScene = null; 
		}
		prefs = null;
		gl = null;
		mContext = null;
		mOverlay = null;
		session = null;
		if(light0!=null){			
			light0.release();
			light0 = null;
		}
		if(light1!=null){
			light1.release();
			light1 = null;
		}
		if(sceneState!=null){
			sceneState.release();
			sceneState = null;
		}
		display = null;
		metrics = null;
	}

	/**
	 * Encodes the current board with IDs, sets the clock to 0 and pauses it, clears the link
	 * history and reloads the board from that string. Nothing happens without a scene or an
	 * overlay.
	 */
	public void resetQuiz() {
		
		if(quizScene==null) return;
		
		if( mOverlay!=null){
		
			//-- save the current quiz
			String currQuiz= quizScene .toQuizString(true);
			Log.v(TAG,"resetQuiz - quiz:"+currQuiz);
			
			mOverlay.resetClock(0);
			mOverlay.pauseClock();
			Log.v(TAG,"resetQuiz - clock paused");
			//--- reset the history
			quizScene.state.clearLinks();
			quizScene.loadQuiz(session, currQuiz,session.level.getBackground());
		}

		
	}

	/**
	 * Refits the camera using the last GL10 seen.
	 */
	public void resetView(boolean animate){
		sceneState.fitToView(gl, quizScene,animate);
        Log.v(TAG,"resetView");
	}
	
    /**
     * Every key written here has a matching read in loadState. The encoded quiz and history are
     * written only while a scene exists; otherwise the earlier values stay.
     */
    @SuppressLint("CommitPrefEdits") public synchronized void saveState(TQUIZApplication app) {
        Log.v(TAG,"saveState() getSharedPreferences(angel.tantrix.preferences,0)");
		// Same file and mode as loadState, so the keys written here are the ones it reads.
		SharedPreferences prefs = mContext.getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		PointF translation = sceneState.panOffset;
		editor.putFloat(PropertyTags.SCENE_TR_X.toString(), translation.x);
		editor.putFloat(PropertyTags.SCENE_TR_Y.toString(), translation.y);
		editor.putFloat(PropertyTags.SCENE_SCALE.toString(), sceneState.scale);
		editor.putFloat(PropertyTags.SCENE_ANGLE.toString(), sceneState.rotation);    	    	
    	
		editor.putInt(PropertyTags.LEVEL_ID.toString(), session.levelId);
		editor.putInt(PropertyTags.QUIZ_ID.toString(), session.quizId);
		editor.putBoolean(PropertyTags.FROM_QR.toString(), session.fromQR);
	
		// saveColorPrefs reads quizScene without a check, so saveState needs a scene to exist.
		saveColorPrefs(editor);
		
		String encodedQuiz = toQuizString(false);
		if(encodedQuiz != null)
			editor.putString(PropertyTags.QUIZ_ENCODED.toString(), encodedQuiz);
		if(quizScene != null){
			String history = quizScene.state.serialize();
			editor.putString(PropertyTags.QUIZ_HISTORY.toString(), history);
		}
		
		Log.v(TAG,"saveState - Clock; save Elapsed:"+mOverlay.getElapsedMillis());
		// The elapsed clock time comes back as session.startTime on the next load.
		editor.putLong(PropertyTags.QUIZ_TIME_ELAPSED.toString(), mOverlay.getElapsedMillis());
		
		// The commit is left to the application object.
		app.commitPreferences(mContext, prefs, editor);
		
		Log.v(TAG,"saveState(): trans_x="+translation.x+" trans_y="+translation.y+" scale="+sceneState.scale+" angle="+sceneState.rotation);
    }
    
    /**
     * Writes twelve floats, the RGB fractions in 0..1 for the yellow, red, blue and green links.
     */
    public void saveColorPrefs(SharedPreferences.Editor editor) {
        editor.putFloat(PropertyTags.YELLOW_R.toString(), quizScene.yellowR);
        editor.putFloat(PropertyTags.YELLOW_G.toString(), quizScene.yellowG);
        editor.putFloat(PropertyTags.YELLOW_B.toString(), quizScene.yellowB);
        
        editor.putFloat(PropertyTags.RED_R.toString(), quizScene.redR);
        editor.putFloat(PropertyTags.RED_G.toString(), quizScene.redG);
        editor.putFloat(PropertyTags.RED_B.toString(), quizScene.redB);
        
        editor.putFloat(PropertyTags.BLUE_R.toString(), quizScene.blueR);
        editor.putFloat(PropertyTags.BLUE_G.toString(), quizScene.blueG);
        editor.putFloat(PropertyTags.BLUE_B.toString(), quizScene.blueB);

        editor.putFloat(PropertyTags.GREEN_R.toString(), quizScene.greenR);
        editor.putFloat(PropertyTags.GREEN_G.toString(), quizScene.greenG);
        editor.putFloat(PropertyTags.GREEN_B.toString(), quizScene.greenB);
    }

    /**
     * The context must be the HexGRIDActivity. This finds the colour panel views and registers
     * this object as listener for the three seek bars and the reset button. setLinkText,
     * onProgressChanged and onClick use these fields, so this must run before them.
     */
    public void bindColoringViews(Context context) {
    	Log.v(TAG,"setColoringFeatureAssets - Getting colouring feature assets ...");
    	Activity activity = ((HexGRIDActivity)context);
		colorLinkLayout = (LinearLayout) activity.findViewById(R.id.colour_link_view);
		resetColorsButton = (Button) activity.findViewById(R.id.reset_colors_button);
    	selectLinkText = (TextView)activity.findViewById(R.id.select_link_text_view);
    	redSeekBar = (SeekBar) activity.findViewById(R.id.red_param_seekBar);
    	redSeekBar.setOnSeekBarChangeListener(this);
    	redValueText = (TextView)activity.findViewById(R.id.red_param_value);
    	greenSeekBar = (SeekBar) activity.findViewById(R.id.green_param_seekBar);
    	greenSeekBar.setOnSeekBarChangeListener(this);
    	greenValueText = (TextView)activity.findViewById(R.id.green_param_value);
    	blueSeekBar = (SeekBar) activity.findViewById(R.id.blue_param_seekBar);
    	blueSeekBar.setOnSeekBarChangeListener(this);
    	blueValueText = (TextView)activity.findViewById(R.id.blue_param_value);
    	resetColorsButton.setOnClickListener(this);
    }
    
    /**
     * When true, the next loadQuiz keeps the current quiz instead of advancing, and the help
     * buttons stay hidden.
     */
    public void setFromQr(boolean value) {
    	session.fromQR = value;
    }
    
    //--- indicate current totals in labels
    public void setLinkText(){
    	// Acts only in compact mode. The selected colour's RGB fractions are scaled to whole
    	// percents for the labels and bars, and the cast truncates: redR 0.5 shows "50", 0.257
    	// shows "25". With no colour selected, the controls are disabled and set to 0.
    	Log.v(TAG,"setLinkText called ...");
    	
    	if(mOverlay.compact){
	    	switch(mOverlay.selectedColor){
	    	default:
	    		resetColorsButton.setEnabled(false);
	    		redSeekBar.setEnabled(false);
	    		greenSeekBar.setEnabled(false);
	    		blueSeekBar.setEnabled(false);
	    		redValueText.setText("0");
	    		redSeekBar.setProgress(0);
	    		greenValueText.setText("0");
	    		greenSeekBar.setProgress(0);
	    		blueValueText.setText("0");
	    		blueSeekBar.setProgress(0);
	    		selectLinkText.setText(R.string.link_color_select);
	    		break;
	    	case RED:
	    		resetColorsButton.setEnabled(true);
	    		redSeekBar.setEnabled(true);
	    		greenSeekBar.setEnabled(true);
	    		blueSeekBar.setEnabled(true);
	    		redValueText.setText(""+(int)(quizScene.redR * 100));
	    		redSeekBar.setProgress((int)(quizScene.redR * 100));
	    		greenValueText.setText(""+(int)(quizScene.redG * 100));
	    		greenSeekBar.setProgress((int)(quizScene.redG * 100));
	    		blueValueText.setText(""+(int)(quizScene.redB * 100));
	    		blueSeekBar.setProgress((int)(quizScene.redB * 100));
	    		selectLinkText.setText(R.string.link_color_red);
	    		break;
	    		
	    	case BLUE:
	    		resetColorsButton.setEnabled(true);
	    		redSeekBar.setEnabled(true);
	    		greenSeekBar.setEnabled(true);
	    		blueSeekBar.setEnabled(true);
	    		redValueText.setText(""+(int)(quizScene.blueR * 100));
	    		redSeekBar.setProgress((int)(quizScene.blueR * 100));
	    		greenValueText.setText(""+(int)(quizScene.blueG * 100));
	    		greenSeekBar.setProgress((int)(quizScene.blueG * 100));
	    		blueValueText.setText(""+(int)(quizScene.blueB * 100));
	    		blueSeekBar.setProgress((int)(quizScene.blueB * 100));
	    		selectLinkText.setText(R.string.link_color_blue);
	    		break;
	    		
	    	case GREEN:
	    		resetColorsButton.setEnabled(true);
	    		redSeekBar.setEnabled(true);
	    		greenSeekBar.setEnabled(true);
	    		blueSeekBar.setEnabled(true);
	    		redValueText.setText(""+(int)(quizScene.greenR * 100));
	    		redSeekBar.setProgress((int)(quizScene.greenR * 100));
	    		greenValueText.setText(""+(int)(quizScene.greenG * 100));
	    		greenSeekBar.setProgress((int)(quizScene.greenG * 100));
	    		blueValueText.setText(""+(int)(quizScene.greenB * 100));
	    		blueSeekBar.setProgress((int)(quizScene.greenB * 100));
	    		selectLinkText.setText(R.string.link_color_green);
	    		break;
	    		
	    	case YELLOW:
	    		resetColorsButton.setEnabled(true);
	    		redSeekBar.setEnabled(true);
	    		greenSeekBar.setEnabled(true);
	    		blueSeekBar.setEnabled(true);
	    		redValueText.setText(""+(int)(quizScene.yellowR * 100));
	    		redSeekBar.setProgress((int)(quizScene.yellowR * 100));
	    		greenValueText.setText(""+(int)(quizScene.yellowG * 100));
	    		greenSeekBar.setProgress((int)(quizScene.yellowG * 100));
	    		blueValueText.setText(""+(int)(quizScene.yellowB * 100));
	    		blueSeekBar.setProgress((int)(quizScene.yellowB * 100));
	    		selectLinkText.setText(R.string.link_color_yellow);
	    		break;
	    	}
    	}
    }
    
	/**
	 * Read once in the constructor; onSurfaceChanged passes xdpi and ydpi to the viewport.
	 */
	public DisplayMetrics metrics  = null;
	public Display display = null;
	/**
	 * The colour panel views are null until bindColoringViews runs.
	 */
	public LinearLayout colorLinkLayout = null;
	public Button resetColorsButton = null;
	public TextView selectLinkText = null;
	public SeekBar redSeekBar = null;
	public TextView redValueText = null;
	public SeekBar greenSeekBar = null;
	public TextView greenValueText = null;
	public SeekBar blueSeekBar = null;
	public TextView blueValueText = null;

	/**
	 * Reads the default display's metrics, then sets up the context and session that loadState
	 * needs.
	 */
	public HexGRIDRenderer(Context activity) {
		
		//--- get the display specs device
        display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
        Log.v(TAG, "HexGRIDRenderer() called");
    	
		//--- will load preferences ..
		mContext = activity;
		// The session must exist and mContext must be set before loadState, which fills both the
		// session and the camera.
		session = new app.hex.Quiz();
		// Restore the original state
		loadState();
	}
    /**
     * Runs when the GL surface is created, between showLoader and hideLoader. It sets fixed GL
     * state, creates two lights, resets the model view and builds a new SceneLayout bound to
     * sceneState. The board itself is loaded later, in onSurfaceChanged.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    	((HexGRIDActivity)mContext).showLoader();
    	gl = unused;//set gl context

        // Set the background frame color
    	Log.v(TAG, "onSurfaceCreated() called");
        // Black, with alpha 0.5.
        gl.glClearColor(0f, 0f, 0f, 0.5f);

		gl.glShadeModel(GL10.GL_SMOOTH);
	    gl.glClearDepthf(1.0f);                 // when depth test cleared set to 1.0
		gl.glEnable(GL10.GL_DEPTH_TEST);        // enable depth test
		gl.glDepthFunc(GL10.GL_LEQUAL);         // test type
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	    
		// With back-face culling and counter-clockwise front faces, any polygon wound clockwise on
		// screen is not drawn.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);            // front polygons are those CCW on screen
		gl.glCullFace(GL10.GL_BACK);            // don't draw back polygons

	    light0 = new Light(gl, 0);
	    light1 = new Light(gl, 1);
	    
	    light0.setPosition(1000f, 1000f, 1000f, false);
	    light1.setPosition(-2000f, 500f, 500f, false);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();                    // reset the matrix to its default state

	    // The scene is built after the GL state above so it starts with that state already set.
	    quizScene = new SceneLayout(gl, mContext, sceneState);
	    
		// The overlay may not be attached yet; if it is, it gets the new board state.
		if(mOverlay!=null)
			mOverlay.setGame(quizScene.state);
		
		if(metrics!=null){
        	Log.v(TAG, "metrics.density = "+metrics.density);
        	Log.v(TAG, "metrics.densityDpi = "+metrics.densityDpi);
        	Log.v(TAG, "metrics.xdpi = "+metrics.xdpi);
        	Log.v(TAG, "metrics.ydpi = "+metrics.ydpi);
        }
		
		if(display!=null){
			Log.v(TAG, "display.getOrientation = "+display.getOrientation());
		}
		
        Log.v(TAG, "onSurfaceCreated() finished");
        ((HexGRIDActivity)mContext).hideLoader();
    }

	/**
	 * Runs under the sceneState lock. GL applies the most recent transform to vertices first, so
	 * vertices are scaled, then rotated about z, then panned. The pan therefore moves the scene in
	 * unrotated axes.
	 */
	@Override
    public void onDrawFrame(GL10 unused) {
    	synchronized (sceneState) {
    		gl = unused;
    		// The flag is only read here, so fitToView runs on every frame while it is true.
    		if(TQUIZApplication.quizChanged)
    			sceneState.fitToView(unused, quizScene, TQUIZApplication.quizChanged);
    		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    		gl.glLoadIdentity();
    		GLU.gluLookAt(gl, sceneState.eyeX, sceneState.eyeY, sceneState.eyeZ,
    				sceneState.centerX, sceneState.centerY, sceneState.centerZ,
    				sceneState.upX, sceneState.upY, sceneState.upZ);
    		gl.glTranslatef(sceneState.panOffset.x, sceneState.panOffset.y, sceneState.translationZ);
    		gl.glRotatef(sceneState.rotation, 0f, 0f, 1f);
    		gl.glScalef(sceneState.scale, sceneState.scale, sceneState.scale);
    		// The matrix is captured after the camera transforms, so touch unprojection uses the
    		// matrix of the frame just drawn.
    		sceneState.readModelView(unused);
    		gl.glPushMatrix();
    		if(quizScene!=null)
    			quizScene.draw();
    		gl.glPopMatrix();
    		//--- first frame after the surface was set up: initialise the overlay
    		if(!sceneState.dirty){
    			// Until this block sets dirty, handleTouchEvents ignores every touch.
    			mOverlay.setQuizMode(true);
    			mOverlay.setClockDisabled(quizScene.state.cells.isEmpty());
    			mOverlay.setTimerVisible(true);
    			mOverlay.showLevelLabel();
    			mOverlay.startClock();
    			if(isSceneEmpty())
    				mOverlay.showEndOverlay(true);
    			sceneState.dirty = true;
    		}
    	}
    }
        
    /**
     * Seek bar progress runs 0..100 and maps to a colour fraction, e.g. progress 38 gives 0.38.
     */
    private static final int SEEKBAR_PERCENT_MAX = 100;
    
    /**
     * Each bar writes one channel of the selected link colour: red writes R, green writes G, blue
     * writes B. The tile colours are then reapplied and a render requested. fromUser is ignored,
     * so changes made in code write the colour too. The panel is refreshed at the end in every
     * case.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {

    	// Seek bars are matched to the argument by equals, which for a View is reference equality.
    	if(redSeekBar.equals(seekBar)){	
    		
    		Log.v(TAG, "onProgressChanged.redParamSeekBar");
     	    
    	    switch(mOverlay.selectedColor){
    	    default:
    		    // With no colour selected, only the red and green bars set dirty; the blue bar
    		    // does nothing.
    		    sceneState.dirty = true;
    	    	break;
    	    case RED:
	    		quizScene.redR = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case BLUE:
	    		quizScene.blueR = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case GREEN:
	    		quizScene.greenR = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case YELLOW:
	    		quizScene.yellowR = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    }
    	}
    	if(greenSeekBar.equals(seekBar)){
    		
    		Log.v(TAG, "onProgressChanged.greenParamSeekBar");
     	   
    	    switch(mOverlay.selectedColor){
    	    default:
    		    sceneState.dirty = true;
    	    	break;
    	    case RED:
	    		quizScene.redG = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case BLUE:
	    		quizScene.blueG = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case GREEN:
	    		quizScene.greenG = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case YELLOW:
	    		quizScene.yellowG = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    }
    	}
    	if(blueSeekBar.equals(seekBar)){
    		
    		Log.v(TAG, "onProgressChanged.blueParamSeekBar");

    	    switch(mOverlay.selectedColor){
    	    default:
    	    	break;
    	    case RED:
	    		quizScene.redB = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case BLUE:
	    		quizScene.blueB = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case GREEN:
	    		quizScene.greenB = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    case YELLOW:
	    		quizScene.yellowB = ((float)progress/SEEKBAR_PERCENT_MAX);
	    		quizScene.applyTileColors();
	    		((HexGRIDActivity)mContext).getGridView().requestRender();
    	    	break;
    	    }
    		
    	}

    	setLinkText();
    }

    /**
     * Only progress changes matter here; starting and stopping a touch need no action.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sets the selected link colour back to fixed RGB values, e.g. red becomes (0.5, 0, 0), so the
     * panel then shows 50, 0, 0. No colour selected means no change.
     */
    @Override
    public void onClick(View view) {    	
    	
    	if(resetColorsButton.equals(view)){
    		
    		switch(mOverlay.selectedColor){
    		default:
    			break;
    		case RED:
	    		quizScene.redR = .5f;
	    		quizScene.redG = 0f;
	    		quizScene.redB = 0f;
	    		quizScene.applyTileColors();
	    		setLinkText();
    			break;
    		case BLUE:
	    		quizScene.blueR = 0f;
	    		quizScene.blueG = 0f;
	    		quizScene.blueB = .7f;
	    		quizScene.applyTileColors();
	    		setLinkText();
    			break;
    		case GREEN:
	    		quizScene.greenR = 0f;
	    		quizScene.greenG = .38f;
	    		quizScene.greenB = 0f;
	    		quizScene.applyTileColors();
	    		setLinkText();
    			break;
    		case YELLOW:
	    		quizScene.yellowR = .45f;
	    		quizScene.yellowG = .45f;
	    		quizScene.yellowB = 0f;
	    		quizScene.applyTileColors();
	    		setLinkText();
    			break;
    		}
    	}
    }
    
    /**
     * Called when the rendering surface changed 
     * or gets updated (e.g. after rotating the device).
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    	// The locale comes from the stored three-letter language code, falling back to the device
    	// locale's ISO3 language.
    	SharedPreferences prefs;
		prefs = mContext.getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
		TQUIZApplication.setLocale(mContext, prefs.getString(PropertyTags.LOCALE_639_3.toString(),mContext.getResources().getConfiguration().locale.getISO3Language()));
    	
    	((HexGRIDActivity)mContext).setGameRunning(false);
    	
    	// The game is flagged as not running until the viewport, projection and board have been
    	// rebuilt.
    	gl = unused;
    	
        // Adjust the viewport based on geometry changes
        sceneState.setViewport(gl, 0, 0, width, height, metrics.xdpi, metrics.ydpi);
		
    	// Prepare the frustrum
        sceneState.setProjection(gl);
		
    	sceneState.setLookAt(gl);

		//--- reload the game 
		int levelId;
		// The level is resolved again from levelId, because the GL scene is rebuilt along with the
		// surface.
		levelId = session.levelId;
    	session.level = session.levelParser.getLevel(String.valueOf(levelId));

		// A saved encoded board takes priority over the level's original quiz.
		if(session.savedQuiz.length()!=0){
			quizScene.loadQuiz(session, session.savedQuiz,session.level.getBackground());
		}else{
			quizScene.setQuiz(session, session.level.getQuiz(""+session.quizId),session.level.getBackground());
		}
		
		updateHelpAvailability();
		
		// The link history is applied after the board is loaded; an empty string skips it.
		if(session.historyPreferences.length()!=0)
			quizScene.state.parseLinks(session.historyPreferences);
	
		if(quizScene.state.cells.isEmpty())
			mOverlay.setClockDisabled(true);
		
  		// The view is animated only while the application's quizChanged flag is set.
  		sceneState.fitToView(gl, quizScene,TQUIZApplication.quizChanged);

		((HexGRIDActivity)mContext).setGameRunning(true);
    }

    /**
     * Restarts the clock from the elapsed time restored by loadState and counts the levels. A
     * level count of 0 makes loadQuiz do nothing.
     */
    public void setOverlayHandler(OverlayHandler parent) {
    	Log.v(TAG, "setOverlayHandler() called");
    	mOverlay = parent;
		// The clock resumes from the elapsed time that loadState restored.
		mOverlay.resetClock(session.startTime);
        session.levelParser = LevelCache.getInstance(mContext);
		session.levelCount = session.levelParser.getLevelCount();
		mOverlay.setQuiz(session);
		if (session.levelCount == 0) {
			Log.e(TAG, "No Tantrix level found !");
		}
    }
    
    /**
     * Applies the edited link colours to the board; before the GL surface exists there is no board.
     */
    public void applyColors() {
        if (quizScene != null)
            quizScene.applyTileColors();
    }

    /**
     * Setting false makes handleTouchEvents ignore touches and makes the next onDrawFrame run the
     * overlay setup again.
     */
    public void setSurfaceRendered(boolean rendered) {
		sceneState.dirty = rendered;
	}
    
    //--- show the help buttons only if the quiz has a known hint text
    public void updateHelpAvailability()
    {
    	// The help buttons are shown only when the quiz did not come from a QR code, it has hints,
    	// and the first hint's text names a string resource in the app package. getIdentifier
    	// returns 0 when no such resource exists.
    	Quiz quiz = session.level.getQuiz(""+session.quizId);
		if(!session.fromQR && quiz.getHintCount()>0){
    		Hint hint = quiz.firstHint();
    		if(mContext.getResources().getIdentifier(hint.getText(), "string", "angel.tantrix.activities")!=0)
    			mOverlay.setButtonsVisible(true);
    		else
    			mOverlay.setButtonsVisible(false);
    			
    	}else{
    		mOverlay.setButtonsVisible(false);
    	}
    }
    
	/**
	 * Replaces the board's grid and cell table directly, refits the camera and saves. It does
	 * nothing before the scene exists.
	 */
	public void restoreQuiz(TQUIZApplication app, HexBoard grid,
			Hashtable<Point, Cell> tiles) {
		if(quizScene!=null){
			quizScene.state.grid = grid;
			quizScene.state.cells = tiles;
			sceneState.fitToView(gl, quizScene,true);// required
			saveState(app);
		}
	}
	
	
}
