package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import angel.tantrix.util.AutoScrollWebView;

/**
 * Shows the credits page from assets in an auto-scrolling web view. The loader image is shown and
 * removed by the Credits$3 and Credits$4 runnables.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Credits extends PersistentActivity
{
	public FrameLayout rootView;
	public ImageView loaderView;
	public WebView webView;

	public void createLoaderView()
	{
		loaderView = new ImageView(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
		rootView = (FrameLayout) findViewById(R.id.credits_RootView);
		createLoaderView();
		
		webView = (AutoScrollWebView) findViewById(R.id.credits_WebView);
		// A transparent background lets the layout behind the page show through.
		webView.setBackgroundColor(0x00000000); //transparent 
		enableHardwareLayer(webView);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The page is always loaded fresh rather than from the web view cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// The page is loaded: fade the loader out.
				if (progress == 100)
				{
					Credits$4 hideLoader = new Credits$4();
					hideLoader.activity = Credits.this;
					rootView.post(hideLoader);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
			}
		});
		
		// The asset path comes from a string resource, so each locale can point to its own page.
		// The page starts loading: show the loader.
		Credits$3 showLoader = new Credits$3();
		showLoader.activity = this;
		rootView.post(showLoader);
		webView.loadUrl("file:///android_asset/" + getString(R.string.options_credits_page));
	}
	
	@Override
	public void onDestroy()
	{
		destroyViewHierarchy(findViewById(R.id.credits_RootView));
		
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		
		webView = null;
		super.onDestroy();
	}

	/**
	 * These static accessors let the runnables reach the activity's fields.
	 */
	public static ImageView getLoaderView(Credits credits)
	{
		return credits.loaderView;
	}

	public static FrameLayout getRootView(Credits c)
	{
		return c.rootView;
	}
}
