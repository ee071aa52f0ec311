/*
 * Loads an HTML asset chosen by a string resource into an auto-scrolling, transparent WebView and
 * covers the wait with a spinning loader image. onCreate posts ShowLoader to the root view before
 * starting the load, and the chrome client posts HideLoader once progress reaches 100. HideLoader
 * extends the AnimationSet that ShowLoader attached, so ShowLoader has to be posted first.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import angel.tantrix.util.AutoScrollWebView;

/**
 * Shows the credits page from assets in an auto-scrolling web view. The loader image is shown and
 * removed by the ShowLoader and HideLoader runnables.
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
		webView.setBackgroundColor(0x00000000); //transparent 
		enableHardwareLayer(webView);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// The page is loaded: fade the loader out.
				if (progress == 100)
				{
					HideLoader hideLoader = new HideLoader();
					hideLoader.activity = Credits.this;
					// Posting keeps the loader changes on the UI thread, through the root view's
					// queue.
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
		ShowLoader showLoader = new ShowLoader();
		showLoader.activity = this;
		rootView.post(showLoader);
		webView.loadUrl("file:///android_asset/" + getString(R.string.options_credits_page));
	}
	
	@Override
	public void onDestroy()
	{
		destroyViewHierarchy(findViewById(R.id.credits_RootView));
		
		// The WebView is destroyed after its hierarchy is released, and the field is nulled so
		// nothing reaches it again.
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		
		webView = null;
		super.onDestroy();
	}

	/**
	 * Static accessors let the static runnables reach the activity's loader and root view through
	 * their activity field.
	 */
	public static ImageView getLoaderView(Credits credits)
	{
		return credits.loaderView;
	}

	public static FrameLayout getRootView(Credits c)
	{
		return c.rootView;
	}

	/**
	 * Adds the loader centred in the root view and attaches a set that turns it a full circle
	 * every 2000 ms forever around its own centre while fading it in over 100 ms;
	 * shareInterpolator is false, so each animation keeps its own interpolator.
	 */
	public static class ShowLoader implements Runnable
	{
		public Credits activity;

		@Override
		public void run()
		{
			Credits.getLoaderView(activity).setId(View.NO_ID);
			Credits.getLoaderView(activity).setScaleType(ImageView.ScaleType.CENTER);
			Credits.getLoaderView(activity).setImageResource(R.drawable.loader);
			Credits.getRootView(activity).addView(Credits.getLoaderView(activity));
			AnimationSet animationSet = new AnimationSet(false);
			RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setDuration(2000L);
			animationSet.addAnimation(rotateAnimation);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setRepeatCount(0);
			alphaAnimation.setDuration(100L);
			animationSet.addAnimation(alphaAnimation);
			Credits.getLoaderView(activity).setAnimation(animationSet);
		}
	}

	/**
	 * Appends a 100 ms fade-out to the loader's existing animation set. ShowLoader must have run
	 * first, or there is no set to cast.
	 */
	public static class HideLoader implements Runnable
	{
		public Credits activity;

		@Override
		public void run()
		{
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setRepeatCount(0);
			fadeOut.setDuration(100L);
			fadeOut.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					Credits.getLoaderView(activity).setVisibility(View.INVISIBLE);
					// Once the fade-out ends the loader is hidden and taken out of the root view,
					// so only the web view remains.
					Credits.getRootView(activity).removeView(Credits.getLoaderView(activity));
				}
			});
			((AnimationSet) Credits.getLoaderView(activity).getAnimation()).addAnimation(fadeOut);
		}
	}
}
