/*
 * Stand-in for the device's web engine, which Robolectric does not have: a loaded page goes into the
 * history that back walks, and the page reports that it started and finished loading, as a browser
 * does. The page itself is not rendered.
 */
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowBrowsingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        pushEntryToHistory(url);
        // The callbacks run before loadUrl returns, where a real WebView sends them later.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
