/*
 * Shows one web page in a WebView inside the app's shared activity frame, with a refresh action,
 * back-key history navigation and download handoff. onCreate configures the WebView and attaches
 * PageWebViewClient, which routes link clicks and tracks load state, and PermissionChromeClient,
 * which answers database quota and geolocation prompts. It then loads an asset page named in the
 * launching intent, a saved state, or a configured start URL. The loading flag and refreshItem
 * link the load callbacks to the menu, which may be built before or after a load starts.
 * Geolocation prompts park their callback in two fields until a dialog or the permission result
 * answers it.
 */
package com.mivorio.dev459376.app636508;

import android.Manifest;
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

public class Website395535 extends MivorioActivity
{
	//region Variables
	WebView webView;
	/**
	 * -1 means unset; onCreate fills it from AppInfo only while it still holds -1.
	 */
	int sectionId = -1;
	private int pendingIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading hands non-asset URLs to UrlHelper.openUrl instead of
	 * loading them in the WebView.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * every prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	/**
	 * Holds a geolocation prompt that waits on the user; set in onGeolocationPermissionsShowPrompt
	 * and consumed and cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	//endregion Variables
	
	//region MivorioActivity override methods

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);	
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Static, so one ThemeHelper serves every instance of this activity.
	 */
	private static ThemeHelper parentChecker = new ThemeHelper();

	@Override
	protected boolean isParentReachable()
	{
		
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	//endregion MivorioActivity override methods

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Fills sectionId only if it is still unset, so a value already assigned is kept.
		if (sectionId == -1)
			sectionId = AppInfo.getSectionId(this);
		setToolbarTitle(R.string.Website395535_activity_title);

		// Creates the CookieSyncManager instance before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);	
		webView.setWebChromeClient(new PermissionChromeClient());

		// Geolocation is switched on only when the flag is set; otherwise the WebView keeps its
		// default.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name, e.g. package "com.example" gives
        // "/data/data/com.example/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // SDK_INT > 7 means API 8 or later.
        if (Build.VERSION.SDK_INT > 7)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while built-in pinch zoom stays governed by
        // zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an app that views the URL with the reported MIME type; if no activity
		// handles that pair, UrlHelper.openUrl receives the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					UrlHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra can return null, so the check below tests both null and empty.
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
			pageName = intent.getStringExtra("com.mivorio.dev459376.app636508.NAVIGATION_PAGE");
		
		if (pageName != null && !pageName.equals(""))
		{
			String url = "file:///android_asset/Website395535" + pageName;
			webView.loadUrl(url);
		}
		else
		{
			// Saved WebView state is restored only when no explicit page was requested; a fresh
			// start loads the configured start URL.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Website395535_webview_content));
		}

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Navigate back in the web history before leaving the screen
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			// Returning true consumes the key so the activity is not closed.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//region Create the menu
		
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Keeps the refresh item for the load callbacks; if a page started loading before the menu
		// existed, the loading flag lets the progress view be shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			showLoadingIndicator();

		//endregion Create the menu
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result=true;
		
		switch (item.getItemId())
		{
			
			case R.id.refresh:
				if(webView != null){
				// reload triggers onPageStarted, which swaps the refresh icon for the progress
				// view.
				webView.reload();
				
				}
				break;

			
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// WebView.onPause and onResume are looked up by name through reflection, so if they are
		// absent the call is skipped silently.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {

		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle that onCreate's restoreState branch reads back.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches the requestPermissions calls in PermissionChromeClient.
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// An empty grantResults array, as when the request is interrupted, counts as a
					// denial.
					boolean allow = grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
					// The retain argument false keeps the WebView from remembering the decision
					// for this origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					// Clearing both fields sends a later code-1 result with no pending prompt to
					// the default handling.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			}
			// Without a pending geolocation request, fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	//region Helper classes
	private final class PageWebViewClient extends WebViewClient
	{
		// Last URL loaded, reloaded when navigation lands on about:blank
		String lastUrl = "";

		@Override
		public void onLoadResource(final WebView view, final String url){}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			// Ends the loading state, restores the plain refresh icon and flushes cookies to
			// storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// Records the URL so an about:blank navigation can reload it.
			loading = true;
			lastUrl = url;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode,
									final String description, final String failingUrl){}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// Routing order: UrlHelper first, then scheme-specific intents, then the
			// openExternally and special-URL cases; every path returns true except the webkit
			// asset URL.
			if (url != null && !url.equals(""))
			{
				final Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();

				// UrlHelper gets the first chance, and the URL is consumed only when it both
				// claims and handles it.
				if (UrlHelper.canHandleUrl(url) && UrlHelper.handleUrl(Website395535.this, url))
					return true;
				
				if (scheme != null)
				{
					if (scheme.equals("tel"))
					{
						// Opens the dialer without placing a call; on failure it shows a toast and
						// still consumes the URL, so the WebView never tries to load tel links.
						try
						{
							final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch(Exception e)
						{
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					else if (scheme.equals("mailto"))
					{
						// mailto, geo, market and vnd.youtube links open with ACTION_VIEW; if no
						// app handles them, the WebView loads the URL itself.
						try
						{
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch(Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					else if (scheme.equals("geo") || scheme.equals("market"))
					{
						try
						{
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch(Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					else if (scheme.equals("vnd.youtube"))
					{
						try
						{
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch(Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			if (openExternally)
			{
				try
				{
					// Asset URLs always stay in the WebView even when opening externally.
					if (!URLUtil.isAssetUrl(url))
					{
						try
						{
							UrlHelper.openUrl(view.getContext(), url);
							lastUrl=url;
							return true;
						}
						catch (ActivityNotFoundException ex)
						{
							view.loadUrl(url);
							lastUrl = url;							
							return true;
						}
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
					// Any other exception in this branch also falls back to loading inside the
					// WebView.
					view.loadUrl(url);
					lastUrl = url;
					return true;
				}
			}
			else if (url.equals("file:///android_asset/webkit/"))
			{
				// Returning false lets the WebView load this asset URL by its default handling.
				return false;
			}
			else if (url.equals("about:blank"))
			{
				// about:blank is replaced by reloading the last recorded URL, and lastUrl is left
				// unchanged.
				view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Every other URL is loaded in this same WebView and recorded as the last URL.
				view.loadUrl(url);
				lastUrl = url;
				return true;
			}
		}
	}

	private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes gives a quota
			// of 10,000,000.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Without the runtime location permission, the callback is parked and the user is
				// asked.
				if (ContextCompat.checkSelfPermission(Website395535.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Defer the actual callback until after the user has taken action on the dialog
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When Android advises a rationale, a dialog explains it first and asks again
					// only on OK.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website395535.this,
							Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// OK starts the system request, whose result reaches
								// onRequestPermissionsResult with code 1; Cancel denies at once.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Deny the location permission
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Trigger the location permissions
										ActivityCompat.requestPermissions(Website395535.this,
												new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
												1);
										break;
								}
							}
						};
						// Dismissing the dialog by back or an outside touch also denies the
						// prompt.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						final AlertDialog alertDialog = new AlertDialog.Builder(Website395535.this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();

						alertDialog.show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Website395535.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								1);
					}
				} else {
					// With the permission already granted, the page is allowed immediately.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	//endregion
	
	//region Helper methods
	private void invokeWebViewMethod(String name) {
	    if (webView != null) {
	        try {
	            // getMethod finds only public methods, here ones taking no arguments.
	            Method m = WebView.class.getMethod(name);
	            m.invoke(webView);
	        } catch (NoSuchMethodException e) {
	        } catch (IllegalAccessException e) {
	        } catch (InvocationTargetException e) {
	        }
	    }
	}

	protected final void showLoadingIndicator()
	{
			// Does nothing before the menu exists; onCreateOptionsMenu then calls it again when
			// the loading flag is set.
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
	//endregion
}
