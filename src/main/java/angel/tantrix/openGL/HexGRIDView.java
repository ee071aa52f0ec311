/*
 * Turns touches on an OpenGL surface into gesture modes for a hex tile board and passes them to a
 * renderer that draws only when asked. Each touch event updates the shared DragState (points,
 * mode, dragging flag) through a small state machine, and the renderer then reads that state while
 * holding the DragState lock. A long press sets the dragging flag and unmarks any selected tile,
 * so later moves drag the whole scene. The activity and overlay handler must be set before
 * touches, pause or resume arrive. Quizzes can also be loaded from an encoded string.
 */
package angel.tantrix.openGL;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import angel.tantrix.activities.HexGRIDActivity;
import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.TQUIZApplication;

import achievements.TantrixTracker;
import app.hex.Cell;
import app.hex.HexBoard;
import app.hex.Point;
import app.game.gesture.DragState;
import app.game.gesture.Gesture;
import app.game.gesture.HexGRIDRenderer;
import app.game.gesture.OverlayHandler;
import app.audio.SoundManager;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class HexGRIDView extends GLSurfaceView {
	public static final String TAG = HexGRIDView.class.getSimpleName();
	public HexGRIDRenderer renderer;
	public DragState scene;
	public OverlayHandler overlayHandler;
	public HexGRIDActivity activity = null;
	public long lastClickTime = -1;
	public PointF lastClickPoint = new PointF(0, 0);

	/**
	 * Each touch is passed here from onTouchEvent, but only long presses are acted on; the switch
	 * in onTouchEvent handles every other gesture.
	 */
	public final GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {

				public void onLongPress(MotionEvent e) {
					if (scene != null) {
						SoundManager.vibrate(30);
						scene.dragging = true;
						if (scene.tile != null) {
							scene.tile.marked = false;
							scene.tile = null;
						}
						Log.v(TAG, "onLongPress(MotionEvent e)");
						requestRender();
					}
				}
			});

	public HexGRIDView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// In a layout editor preview no renderer or scene is created, so every other method would
		// find these fields null.
		if (isInEditMode()) {
			return;
		}

		renderer = new HexGRIDRenderer(context);
		scene = new DragState();
		
		setRenderer(renderer);
		// With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, which is why each
		// state change below calls it.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	// Print a log message describing the motion event.
	public final void logMotionEvent(MotionEvent ev) {
		// Indexed by the masked action code, so only codes 0 to 9 have an entry; codes 7 to 9 get
		// placeholder names.
		String names[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
				"POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		StringBuilder sb = new StringBuilder();
		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_").append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			// For pointer down and up, the bits above the shift hold the index of the pointer that
			// changed, and that index is logged as the pid.
			sb.append("(pid ").append(
					action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")");
		}
		sb.append("[");
		for (int i = 0; i < ev.getPointerCount(); i++) {
			sb.append("#").append(i);
			sb.append("(pid ").append(ev.getPointerId(i));
			sb.append(")=").append((int) ev.getX(i));
			sb.append(",").append((int) ev.getY(i));
			if (i + 1 < ev.getPointerCount())
				sb.append(";");
		}
		sb.append("]");
		Log.d("MOTION_EVENT", sb.toString());
	}

	public String toQuizString(boolean includeID) {
		return renderer.toQuizString(includeID);
	}

	public void restartQuiz() {
		// Reloads the quiz held by the application, then resets the view and restarts the clock,
		// so activity and overlayHandler must already be set.
		renderer.loadQuiz((TQUIZApplication) activity.getApplication());
		resetView();
		overlayHandler.startClock();
	}

	/**
	 * The string must split on '@' into exactly two tokens, cell list then hint set, that parse;
	 * otherwise dialog 1 is shown and nothing changes.
	 */
	public void loadQuiz(String quiz) {

		// expected format: "<cell list>@<hint set>"
		StringTokenizer status = new StringTokenizer(quiz, "@");
		// StringTokenizer skips empty tokens, so "A@B" and "A@@B" both give two tokens, while "A",
		// "@B", "A@B@C" or an empty string show dialog 1.
		if (status.countTokens() != 2) {
			activity.showDialog(1);
			return;
		}

		String cellList = status.nextToken();
		String hintSet = status.nextToken();
		if (quiz == null || quiz.equals("")) {
			return;
		}

		HexBoard table = new HexBoard();

		// A null result means the hint set did not parse; that path shows dialog 1 before the
		// clock, renderer or preferences are touched.
		Hashtable<Point, Cell> newTiles = table.parseHintSet(cellList, hintSet);

		if (newTiles != null) {
			// The clock and session start time are zeroed before the board is restored, so the
			// loaded quiz is timed from zero.
			overlayHandler.resetClock(0);
			renderer.session.startTime = 0;
			renderer.restoreQuiz(
					(TQUIZApplication) activity.getApplication(), table,
					newTiles);
			renderer.setFromQr(true);
			this.requestRender();
		} else {
			activity.showDialog(1);
			return;
		}

		Log.v(TAG, "TABLE:" + table.serialize());
		TQUIZApplication app = (TQUIZApplication) activity.getApplication();
		// The QR flag and the raw quiz string are stored only after a successful parse, because
		// every failure path has already returned.
		app.setBooleanPref(PropertyTags.FROM_QR, true);
		app.setStringPref(PropertyTags.QUIZ_ENCODED, quiz);
		renderer.session.fromQR = true;
		TantrixTracker.getInstance().sendQRQuizLoaded();
	}

	/**
	 * Once released, touches return false because overlayHandler is null, but methods that use the
	 * renderer directly would fail.
	 */
	public void release() {
		if (this.renderer != null) {
			renderer.release();
			renderer = null;
		}
		if (this.scene != null) {
			scene.release();
			scene = null;
		}
		this.overlayHandler = null;
		this.activity = null;
	}

	public HexGRIDRenderer getRenderer() {
		return renderer;
	}

	public void resetView() {
		renderer.resetQuiz();
		renderer.resetView(true);
		requestRender();
	}

	public void applyOrientation(boolean freeze) {
		TQUIZApplication.setQuizChanged(freeze);
		renderer.resetView(freeze);
		requestRender();
	}

	@Override
	public void onPause() {

		// The clock is paused and the renderer state saved before the GL thread is paused by the
		// superclass.
		overlayHandler.pauseClock();
		renderer.saveState((TQUIZApplication) activity.getApplication());
		super.onPause();

	}

	@Override
	public void onResume() {
		// State is loaded into the renderer before the superclass resumes the GL thread and
		// drawing starts again.
		renderer.loadState();
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// While an overlay is shown, or before a handler is set, false is returned and the touch
		// is not consumed.
		if (overlayHandler != null && !overlayHandler.isOverlayShown()) {

			gestureDetector.onTouchEvent(e);

			// Any touch dismisses a pending achievement and marks the game as running again.
			if (overlayHandler.isAchievementPending()) {
				overlayHandler.setAchievementVisible(false);
				activity.setGameRunning(true);
			}

			logMotionEvent(e);
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A first finger sets origin and anchor to the touch point; TILE_DRAG_START stays
				// until moves decide between a tile drag and a scene drag.
				scene.setOrigin(new PointF(e.getX(), e.getY()));
				scene.setAnchor(scene.getOrigin());
				scene.setMode(Gesture.TILE_DRAG_START);
				Log.d(TAG, "ACTION_DOWN: mode=TILE_DRAG_START");
				if (activity != null) {
					activity.stopSpeech();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger takes pointer 0 as origin and anchor and pointer 1 as target and
				// offset, starting a pinch.
				scene.setOrigin(new PointF(e.getX(0), e.getY(0)));
				scene.setTarget(new PointF(e.getX(1), e.getY(1)));

				scene.setAnchor(scene.getOrigin());
				scene.setOffset(scene.getTarget());
				scene.setMode(Gesture.SCENE_PINCH_START);
				if (activity != null) {
					activity.stopSpeech();
				}
				Log.d(TAG, "ACTION_POINTER_DOWN: mode=SCENE_PITCH_START");
				break;
			case MotionEvent.ACTION_UP:
				scene.dragging = false;
				long timeStamp = System.currentTimeMillis();
				scene.setAnchor(new PointF(e.getX(0), e.getY(0)));
				// A double click is an up within 250 ms of the last up and under 50 px from it on
				// both axes. For example, an up at (100,100) at 1000 ms and one at (130,120) at
				// 1200 ms qualify; lastClickTime then becomes -1, so a third tap cannot count
				// again.
				if ((timeStamp - lastClickTime < 250)
						&& ((Math.abs(lastClickPoint.x - e.getX(0))) < 50)
						&& (Math.abs((lastClickPoint.y - e.getY(0))) < 50)) {
					Log.d(TAG,
							"ACTION_UP: mode=SCENE_DOUBLE_CLICK  click interval="
									+ (timeStamp - lastClickTime));
					scene.setMode(Gesture.SCENE_DOUBLE_CLICK);
					applyOrientation(true);
					lastClickTime = -1;
					if (renderer != null && renderer.isSceneEmpty()) {
						overlayHandler.showFailedOverlay();
					}
				} else {
					// Otherwise a press held under 250 ms is a rotate tap and a longer one ends
					// with NONE, and this up's time and point are kept for the next double-click
					// test.
					long downTime = e.getDownTime();
					long eventTime = e.getEventTime();

					long downPeriod = eventTime - downTime;
					if (downPeriod < 250) {
						Log.d(TAG, "ACTION_UP: mode=TILE_ROTATE  downtime="
								+ downPeriod);
						scene.setMode(Gesture.TILE_ROTATE);
					} else {
						Log.d(TAG, "ACTION_UP: mode=NONE  downtime="
								+ downPeriod);
						scene.setMode(Gesture.NONE);
					}
					lastClickTime = timeStamp;
					lastClickPoint.x = e.getX(0);
					lastClickPoint.y = e.getY(0);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d(TAG, "ACTION_MOVE: EventMode ="
						+ scene.getMode().toString());
				switch (scene.getMode()) {
				// After a long press or pointer up, the first move re-bases origin and anchor at
				// the current finger, so the scene drag starts from here rather than from where
				// the finger went down.
				case SCENE_DRAG_START:
					if (scene.dragging) {
						scene.setOrigin(new PointF(e.getX(), e.getY()));
						scene.setAnchor(scene.getOrigin());
						scene.setMode(Gesture.SCENE_DRAG);
					}
					break;
				case TILE_DRAG_START:
					// Moves under 10 px on both axes from the origin are ignored unless a long
					// press set dragging; with dragging the mode becomes SCENE_DRAG_START,
					// otherwise TILE_DRAG.
					if (((Math.abs(scene.getOrigin().x - e.getX(0)) < 10) && Math
							.abs(scene.getOrigin().y - e.getY(0)) < 10)
							&& !scene.dragging) {
						Log.d(TAG,
								"ACTION_MOVE:TILE_DRAG_START silently discarding no moves");
						break;
					} else if (scene.dragging) {
						scene.setMode(Gesture.SCENE_DRAG_START);
						break;
					} else {
						scene.setMode(Gesture.TILE_DRAG);
						break;
					}
				case SCENE_PINCH_START:
					// The first move after a second finger lands switches from pinch start to
					// pinch.
					scene.setMode(Gesture.SCENE_PINCH);
					break;
				default:
					// In drag and pinch modes the anchor follows pointer 0, and the offset follows
					// pointer 1 when a second pointer exists.
					scene.setAnchor(new PointF(e.getX(0), e.getY(0)));
					if (e.getPointerCount() > 1) {
						scene.setOffset(new PointF(e.getX(1), e.getY(1)));
					}
					break;
				}
				Log.d(TAG, "ACTION_MOVE: EventMode ="
						+ scene.getMode().toString());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers carries on as a scene drag with the finger that
				// remains.
				scene.setMode(Gesture.SCENE_DRAG_START);
				scene.dragging = true;
				Log.d(TAG, "ACTION_POINTER_UP: mode=SCENE_DRAG_START");
				break;
			default:
				Log.v(TAG, "Unhandled case: " + (e.getAction() & MotionEvent.ACTION_MASK));
			}

			// The renderer reads the scene under its lock. Returning true keeps this view
			// receiving the rest of the gesture.
			synchronized (scene) {
				renderer.handleTouchEvents(scene);
				requestRender();
				return true;
			}
			
		} else {
			return false;
		}
	}
	
	/**
	 * The running flag of the game is the activity's.
	 */
	public void setRunning(boolean running) {
		activity.setGameRunning(running);
	}

	public void setActivity(HexGRIDActivity activity) {
		this.activity = activity;
		if (this.scene != null) {
			// The scene keeps its own activity reference, so it is updated here as well; it is
			// skipped when the scene is absent.
			scene.setActivity(activity);
		}
	}

	public void setOverlayHandler(OverlayHandler overlayHandler) {
		this.overlayHandler = overlayHandler;
		// The renderer must exist, so this fails in edit mode or after release.
		renderer.setOverlayHandler(overlayHandler);
	}

	public void setQuizFromQRCode(String s) {
		Log.v(TAG,"setQuizFromQRCode, contents=" + s );
		loadQuiz(s);
		// Orientation is applied even when loadQuiz rejected the string and showed its dialog.
		applyOrientation(true);
	}
}
