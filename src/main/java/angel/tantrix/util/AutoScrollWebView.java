/*
 * Scrolls a web view down one pixel every 10 ms, starting 1.8 s after construction. Scrolling
 * stops at the bottom, after a touch-down, or once destroy clears the handler.
 */
package angel.tantrix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class AutoScrollWebView extends WebView {
		public boolean autoScrollActive = true;
		public AutoScrollWebView webView = this;
		public volatile Handler scrollHandler = new Handler() {

			public void handleMessage(Message msg) {

				if (scrollHandler != null) {
					int barHeight = webView.computeVerticalScrollExtent();
					int height = webView.computeVerticalScrollRange();
					int scrollPos = webView.computeVerticalScrollOffset();

					// Range minus extent is the largest scroll offset. For example, range 1000 and
					// extent 400 give 600; at offset 600 the step becomes 0 and no further message
					// is scheduled.
					height = height - barHeight;

					int pixelToScroll = 1;

					if (scrollPos + pixelToScroll > height) {
						pixelToScroll = height - scrollPos;
					}
					webView.scrollBy(0, pixelToScroll);
					if (autoScrollActive && pixelToScroll > 0) {
						sendEmptyMessageDelayed(0, 10);
					}
				}
			}
		};

		public void destroy() {
			// With the handler field cleared, an already queued message does nothing when it
			// arrives.
			scrollHandler = null;
			super.destroy();
		}

		public AutoScrollWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
			scrollHandler.sendEmptyMessageDelayed(0, 1800);
		}

		// Note that ANY touch event on the screen kills the auto scroll.
		public boolean onTouchEvent(MotionEvent ev) {

			if (autoScrollActive && ev.getAction() == MotionEvent.ACTION_DOWN) {
				autoScrollActive = false;
			}
			return super.onTouchEvent(ev);
		}

	}
