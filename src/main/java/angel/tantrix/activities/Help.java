/*
 * Shows the manual HTML asset in a zoomable WebView and routes its links: mail and market links
 * open outside apps, gms: links open the Google leaderboards or achievements screens, and all
 * others load in place. When the user is not signed in, handleGmsUrl records the request in a
 * pending flag and connects; onConnected clears each flag and opens the matching screen. Back
 * steps through the page history before leaving, and the single options item dispatches a key
 * event to the page.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import achievements.GoogleApiManager;

@SuppressLint("SetJavaScriptEnabled") 
public class Help extends PersistentActivity
{
	/**
	 * Set while a sign-in started from a gms: link is under way, so onConnected can open the
	 * requested screen afterwards.
	 */
	public boolean pendingLeaderboards = false;
	public boolean pendingAchievements = false;

	public WebView webView;

	@Override
	public void onConnected(Bundle connectionHint)
	{
		super.onConnected(connectionHint);
		
		if (pendingLeaderboards)
		{
			pendingLeaderboards = false;
			GoogleApiManager.getInstance().showLeaderBoards();
		}
		
		if (pendingAchievements)
		{
			pendingAchievements = false;
			GoogleApiManager.getInstance().showAchievements();
		}
	}
	
	/**
	 * Dispatches a synthetic left-Shift key-down with zero timestamps to the WebView; any
	 * exception is rethrown as an AssertionError.
	 */
	public void sendTabKey()
	{
		try
		{
			KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			event.dispatch(webView);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		webView = (WebView) findViewById(R.id.help_WebView);
		webView.setBackgroundColor(0x00000000); //transparent 
		enableHardwareLayer(webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
			}
		});

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				showToast(description);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every URL returns true, so the WebView never navigates by itself; regular links
				// load in place through view.loadUrl.
				if (url.startsWith("mailto:") || url.startsWith("market:"))
				{
					Log.v("WEBVIEW", "URL = " + url);
					
					try
					{
						// A mailto or market URL containing "speech" opens the text-to-speech data
						// installer instead of the URL itself.
						if (url.contains("speech"))
						{
							// Text-to-Speech installation hyperlink
							Intent installIntent = new Intent();
							installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							startActivity(installIntent);
						}
						else
						{
							// Email or market hyperlink
							Uri mailUri = Uri.parse(url);
							Intent mailIntent = new Intent(Intent.ACTION_VIEW, mailUri);
							startActivity(mailIntent);
						}
					}
					catch (ActivityNotFoundException e)
					{
						// no app on the device takes the link
						showToast(e.getMessage());
					}
				}
				else if (url.startsWith("gms:"))
				{
					Help.this.handleGmsUrl(url);
				}
				else
				{
					// Regular link
					view.loadUrl(url);
				}

				return true;
			}

		});
		webView.loadUrl("file:///android_asset/" + getString(R.string.options_manual_page));
	}

	public final void handleGmsUrl(String url)
	{
		// Only these two exact URLs do anything, and any other gms: URL is ignored; the two checks
		// run independently.
		if ("gms://leaderboards".equals(url)) 
		{
			if (GoogleApiManager.getInstance().isSignedIn())
			{
				pendingLeaderboards = false;
				GoogleApiManager.getInstance().showLeaderBoards();	
			}
			else
			{
				pendingLeaderboards = true;
				GoogleApiManager.getInstance().connect();
			}
		}
		
		if ("gms://achievements".equals(url)) 
		{
			if (GoogleApiManager.getInstance().isSignedIn())
			{
				pendingAchievements = false;
				GoogleApiManager.getInstance().showAchievements();	
			}
			else
			{
				pendingAchievements = true;
				GoogleApiManager.getInstance().connect();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Item id 1 is the one onOptionsItemSelected maps to sendTabKey.
		menu.add(0, 1, 0, getText(R.string.help_select_text));
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		destroyViewHierarchy(findViewById(R.id.help_RootView));
		
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// Back moves one page back in the WebView history, and only at its first page does
				// it finish the activity.
				if (webView.canGoBack())
				{
					webView.goBack();
				}
				else
				{
					reallyStopMusic = false;
					finish();			
				}
				return true;
			}		
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			sendTabKey();
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return true;
	}
}
