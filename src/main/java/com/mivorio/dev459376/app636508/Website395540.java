/*
 * Shows web content in a WebView: a bundled asset page named by a start-intent extra, otherwise a
 * configured URL or a restored session, and sends links, downloads and location prompts to other
 * apps or to the system. onCreate sets up the WebView and installs PageClient and ChromeClient.
 * PageClient decides for each URL whether another app handles it or the WebView loads it, and
 * tracks loading so the toolbar refresh item can show a progress view. ChromeClient parks a
 * geolocation callback and its origin in shared fields while the runtime location permission is
 * requested; onRequestPermissionsResult answers that callback and clears the fields.
 */
package com.mivorio.dev459376.app636508;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Activity that shows a web page in a WebView
//
public class Website395540 extends MivorioActivity
{
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate fills it in from AppInfo.getSectionId.
	 */
	int themeResId = -1;

    private int pendingIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading hands non-asset URLs to other apps instead of loading
     * them here.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built in the middle of a load can still
     * show the spinner.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handling; while false, every
     * page location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all the zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin only while a runtime location request is in progress.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    WebView webView;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeResId == -1)
			themeResId = AppInfo.getSectionId(this);

		setToolbarTitle(R.string.Website395540_activity_title);

		// Must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

	    webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases inside the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Asks the system for an app that can view the URL with its MIME type; if no app can,
		// UrlHelper.openUrl gets the plain URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					UrlHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageFile = "";

		Intent startIntent = getIntent();

		// getStringExtra returns null when the extra is absent, which the check below allows for.
		if (startIntent != null)
		{
			pageFile = startIntent.getStringExtra("com.mivorio.dev459376.app636508.NAVIGATION_PAGE");
		}

		if (pageFile != null && !pageFile.equals(""))
		{
			String url = "file:///android_asset/Website395540" + pageFile;

			webView.loadUrl(url);
		}
		else
		{

			// Saved state is used only when no asset page was requested, so an asset page is
			// reloaded fresh after recreation.
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Website395540_webview_content));
			}
		}

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Return to the previous page when the user clicks the back button
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first; the activity's default handling runs only when
		// there is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only a public method with no parameters; any lookup or call
				// failure is swallowed, so a missing method does nothing.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the page, then stops cookie syncing; onResume does the reverse after the activity
		// resumes.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

 	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static ThemeHelper activityHelper = new ThemeHelper();

	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// Covers a menu that is built while a page is already loading.
		if (loading)
		{
			showRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected final void showRefreshIndicator()
	{
		if (refreshItem == null)
			return;

		// Replaces the refresh icon with an indeterminate progress layout; onPageFinished restores
		// it by setting a null action view.
		MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				// The item counts as handled even when there is no WebView to reload.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case WebViewLocationPermissionRequestCode:
			{
				// Handles the result only if a geolocation prompt is waiting; otherwise the code
				// falls through to the default case.
				if (pendingGeoCallback != null && pendingGeoOrigin != null)
				{
					boolean permitted = false;

					// An empty result array, as from an interrupted request, counts as a denial.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						permitted = true;
					}

					// The last argument false asks the WebView not to remember the decision for
					// this origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);

					// Cleared so that a later result cannot answer a callback that has already
					// been used.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// Without a pending request, fall through to the default handling
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	/**
	 * Ties the requestPermissions calls in ChromeClient to the matching case in
	 * onRequestPermissionsResult.
	 */
	private final int WebViewLocationPermissionRequestCode = 1;


	////////////////////////////////////////////////////////////////
	// WebView Client ////
	////////////////////////////////////////////////////////////////

	private final class PageClient extends WebViewClient
	{
		/**
		 * Latest URL started, loaded or dispatched; shouldOverrideUrlLoading reloads it in place
		 * of an about:blank navigation.
		 */
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);

				String scheme = null;

				if (uri != null)
				{
					scheme = uri.getScheme();
				}

				// UrlHelper gets the first chance; if it handles the URL, the WebView does not
				// load it.
				if (UrlHelper.canHandleUrl(url) && UrlHelper.handleUrl(Website395540.this, url))
				{
					return true;
				}
				else if (scheme != null)
				{
					// Returns true even if no dialer exists, so the WebView never tries to load a
					// tel URL itself.
					if (scheme.equals("tel"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
						}
						catch (Exception e)
						{
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						}

						return true;
					}
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
						}

						return true;
					}
					else if (scheme.equals("vnd.youtube"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
						}

						return true;
					}
				}
			}
			// Here non-asset URLs go to other apps and asset URLs load in place; any other
			// exception falls back to loading in place.
			if (externalLinks)
			{
				try
				{
					// open non-asset links in other apps
					if (!URLUtil.isAssetUrl(url))
					{
						try
						{
							UrlHelper.openUrl(view.getContext(), url);
							lastUrl = url;
						}
						catch (ActivityNotFoundException e)
						{
							view.loadUrl(url);
							lastUrl = url;
						}
						return true;
					}
					else
					{
						view.loadUrl(url);
						lastUrl = url;
						return true;
					}
				}
				catch (Exception e)
				{
					view.loadUrl(url);
					lastUrl = url;

					return true;
				}
			}
			else
			{
				// Returning false lets the WebView load this one URL by its own default handling.
				if (url.equals("file:///android_asset/webkit/"))
				{
					return false;
				}

				// An about:blank navigation reloads the last URL instead, and lastUrl is left
				// unchanged.
				if (!url.equals("about:blank"))
				{
					view.loadUrl(url);
					lastUrl = url;
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}
		}

		public void onLoadResource(WebView view, String url)
		{
		}

		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
		{
			// Marks the page as loading and records its URL before the spinner is shown.
			loading = true;
			lastUrl = url;
			showRefreshIndicator();
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();
		}
	}


	////////////////////////////////////////////////////////////////
	// Browser Client ////
	////////////////////////////////////////////////////////////////

	private final class ChromeClient extends WebChromeClient
	{
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
	        long currentQuota, long estimatedSize,
	        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	    {
	        // Grants twice the page's estimated size; for example, an estimate of 5 MB allows 10
	        // MB.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// If location is disabled, the prompt is denied; if permission is already held, it is
			// allowed at once; otherwise the callback is parked and the permission is requested,
			// with a rationale dialog first when Android advises one.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Website395540.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
			        pendingGeoCallback = callback;
			        pendingGeoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website395540.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.

				        String message = getString(R.string.location_permission_request);

				        // OK starts the system request, whose answer arrives in
				        // onRequestPermissionsResult; Cancel denies the page directly.
				        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				        {
				            public void onClick(DialogInterface dialog, int which)
				            {
				                switch (which)
				                {
				                    case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website395540.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, WebViewLocationPermissionRequestCode);
				                        break;

				                    case DialogInterface.BUTTON_NEGATIVE:
					                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				                        break;
				                }
				            }
				        };

				        // Dismissing the dialog with back or by touching outside it also denies
				        // the page.
				        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				        {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
				        };

				        new AlertDialog.Builder(Website395540.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Website395540.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, WebViewLocationPermissionRequestCode);
					}
				}
				else
				{
					// The permission is already held, so the page is allowed without storing the
					// callback.
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
}
