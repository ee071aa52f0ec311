/*
 * Makes a fling move the gallery by one item, by turning it into a single left or right key press
 * instead of a fling scroll.
 */
package angel.tantrix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SingleStepGallery extends Gallery {
		public SingleStepGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public final boolean isFlingForward(MotionEvent e1, MotionEvent e2) {
			// Finger motion to the right counts as forward and is sent as DPAD_LEFT.
			return e2.getX() > e1.getX();

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			onKeyDown(isFlingForward(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT
					: KeyEvent.KEYCODE_DPAD_RIGHT, null);

			return true;
		}

	}
