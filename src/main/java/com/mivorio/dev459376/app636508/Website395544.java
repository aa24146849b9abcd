/*
 * Shows a web page inside an embedded WebView. The page is either a bundled asset page named by
 * the launching intent, the restored history, or a URL from string resources. Navigation requests
 * pass through PageWebViewClient, which sends phone, mail, map, store and video links to other
 * apps and loads ordinary links in the view. onPageStarted and onPageFinished toggle the loading
 * flag and the refresh item's progress view. ChromeClientHandler answers storage quota and
 * location prompts; a location prompt that needs a runtime permission parks its callback and
 * origin in fields that onRequestPermissionsResult later answers and clears.
 */
package com.mivorio.dev459376.app636508;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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

public class Website395544 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Static, so every instance shares it; it is only used to ask whether the parent screen is
	 * reachable under the "material" key.
	 */
	private static MivorioActivity.ThemeHelper reachabilityChecker = new MivorioActivity.ThemeHelper();
	/**
	 * Filled from AppInfo in onCreate only while still -1, so a value assigned before onCreate is
	 * kept.
	 */
	int themeIndex = -1;
	private int pageIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading hands non-asset links to UrlHelper.openUrl instead of
	 * loading them in the view.
	 */
	private boolean openExternally = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load still shows the progress view.
	 */
	private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location prompt waiting for the permission result; set together with geoOrigin and
     * cleared together once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
	
	/** 
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeIndex == -1)
			themeIndex = AppInfo.getSectionId(this);
		
		setToolbarTitle(R.string.Website395544_activity_title);		
		
		// The cookie sync manager has to exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientHandler());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data folder, built from the package name.
		String dbPath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(dbPath);
		webView.getSettings().setDomStorageEnabled(true);
		
		// PluginState exists only above API level 7, so older devices skip this setting.
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);	
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to any app that can view the URL with its MIME type; if no such app exists,
		// UrlHelper opens the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException anf) {
					UrlHelper.openUrl(webView.getContext(), url);
				}				
			}
			
		});
		
		String startPage = "";
		Intent intent = getIntent();
		
		if (intent != null)
			startPage = intent.getStringExtra("com.mivorio.dev459376.app636508.NAVIGATION_PAGE");
		
		if ((startPage != null) && (!startPage.equals("")) && isAssetPagePath(startPage)) {
			String pageUrl = "file:///android_asset/" + "Website395544" + startPage;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			String startUrl = getString(R.string.Website395544_webview_content);
			webView.loadUrl(startUrl);
		}
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, layout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);

	    // Kept so page events can swap the refresh icon for a progress view; it stays null until
	    // the menu exists, which is why showLoadingIndicator and onPageFinished check it.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (loading)
	    	showLoadingIndicator();
	    
	    return super.onCreateOptionsMenu(menu);
	}	
		
	@Override
	protected void onStart() {		
		super.onStart();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// The WebView's onResume and onPause are called by name through reflection, so a method
		// that cannot be found is skipped without error.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {		
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {		
		super.onStop();
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the history so onCreate can restore it when the intent gives no start page.
		webView.saveState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	if (webView != null)
	        		webView.reload();
	            retval = true;
	            break;
	        default:
	            retval = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return retval;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean retval;
		
		// Back steps through the WebView history first and leaves the screen only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        retval = true;
	    }
        else {
        	retval = super.onKeyDown(keyCode, event);
        }

	    return retval;	
	}

	// Returns whether the page path stays inside this activity's asset folder.
	private static boolean isAssetPagePath(String page) {
		// Decoding first catches encoded forms such as %2E%2E. Splitting on both slash kinds means
		// "a\..\b" and "/../x" each yield a ".." segment and return false, while "/x/y" returns
		// true.
		String decoded = Uri.decode(page);
		for (String segment : decoded.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by reflection, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public no-argument methods; any lookup or call failure is
				// swallowed so the lifecycle callback still completes.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException nsme) {
				
			}
			catch (IllegalAccessException iae) {
				
			}
			catch (InvocationTargetException ite) {
				
			}
		}
	}
	
	protected final void showLoadingIndicator() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
	
	private final class PageWebViewClient extends WebViewClient {
		
		/**
		 * Last URL loaded or opened; an about:blank navigation reloads it. onPageStarted also
		 * updates it.
		 */
		String lastUrl = "";
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	boolean handled = false;
	
	    	if ((url != null) && (!url.equals(""))) {
	    		
	    		Uri uri = Uri.parse(url);
	    		String scheme = null;
	    		
	    		if (uri != null) {
	    			scheme = uri.getScheme();
	    		}
	    			    			
		    	// UrlHelper gets the first chance. The method stops here only if UrlHelper reports
		    	// the URL as handled; otherwise the scheme checks continue.
		    	if (UrlHelper.canHandleUrl(url)) {
		    		if (UrlHelper.handleUrl(Website395544.this, url)) {
		    			return true;
		    		}
		    	}

		    	if (scheme != null) {
		    		// A tel link opens the dialer with the number filled in. If no dialer starts,
		    		// a toast is shown and the link still counts as handled, so the view does not
		    		// try to load it.
		    		if (scheme.equals("tel")) {
		    			try
		    			{
		    				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		    				startActivity(intent);
		    				lastUrl = url;
		    				return true;
		    			}
		    			catch (Exception e)
						{
		    				Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
		    				return true;
						}		    			
		    		}
		    		else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try
		    			{			
		    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    				startActivity(intent);
		    				lastUrl = url;
		    				return true;
		    			}
		    			catch (Exception e)
						{
		    				view.loadUrl(url);
		    				lastUrl = url;
		    				return true;
						}		  
		    		}
		    		else if (scheme.equals("vnd.youtube")) {
		    			try {
		    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    				startActivity(intent);	
		    				lastUrl = url;
		    				return true;
		    			}
		    			catch (Exception e) {
		    				view.loadUrl(url);
		    				lastUrl = url;
		    				return true;
		    			}
		    		}
		    	}			
	    	}
	    	
	    	// In external mode, asset URLs stay in the view and everything else goes to
	    	// UrlHelper.openUrl, with the view as fallback on any failure; every branch here
	    	// returns true.
	    	if (openExternally) {
		    	try {
		    		if (URLUtil.isAssetUrl(url)) {
		    			view.loadUrl(url);
		    			lastUrl = url;
		    			handled = true;
		    		}
		    		else {
		    			try {
			    			UrlHelper.openUrl(view.getContext(), url);
			    			lastUrl = url;
			    		}
			    		catch (ActivityNotFoundException ex) {
			    			view.loadUrl(url);
			    			lastUrl = url;
			    		}
		    			handled = true;
		    		}
		    	}
		    	catch (Exception e) {
		    		view.loadUrl(url);
		    		lastUrl = url;
		    		handled = true;
		    	}
	    	}
    		else if (!url.equals("file:///android_asset/webkit/")) {
	    		if (!url.equals("about:blank")) {
	    			view.loadUrl(url);
	    			lastUrl = url;
	    		}
	    		else {
	    			view.loadUrl(lastUrl);
	    		}
	    		handled = true;
	    	}	    	
	    	else {
	    		handled = false;
	    	}	  	

	    	return handled;
	    }

		@Override
		public void onLoadResource(WebView view, String url) {}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Removes the progress view set by onPageStarted and writes cookies to storage after
			// each page.
			loading = false;		
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks the load and records the URL before the menu exists or changes, so a later
			// onCreateOptionsMenu can show progress.
			loading = true;
			lastUrl = url;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}	
    }		

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main); 
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {	
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}	

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
    private final class ChromeClientHandler extends WebChromeClient {

    	/**
    	 * Grants storage by doubling the estimate regardless of currentQuota; for example an
    	 * estimate of 5,000,000 bytes yields a 10,000,000-byte quota.
    	 */
    	@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // provide twice the requested space
    		quotaUpdater.updateQuota(estimatedSize * 2);
        }
    	
		/**
		 * With geolocation off, every origin is denied without a prompt. With it on and permission
		 * already granted, the origin is allowed at once but not remembered, since the third
		 * argument is false. Otherwise the callback and origin are stored and the permission is
		 * requested, after an explanation dialog if the system says one should be shown.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {			
			if (geolocationEnabled) {				
				int permission = ContextCompat.checkSelfPermission(
						Website395544.this, Manifest.permission.ACCESS_FINE_LOCATION);	
						
				if (permission != PackageManager.PERMISSION_GRANTED) {			
					// Should we show an explanation?
					geoCallback = callback;
					geoOrigin = origin;					
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Website395544.this,	Manifest.permission.ACCESS_FINE_LOCATION)) {
			
						String message = getString(R.string.location_permission_request);
				        
						OnClickListener onClick = new OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which)
				                {
				                    // OK asks the system for the permission with request code 1,
				                    // which onRequestPermissionsResult matches; Cancel, or
				                    // dismissing the dialog, denies the site right away.
				                    case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(	
												Website395544.this,
												new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
												1);
				                        break;
				                    case DialogInterface.BUTTON_NEGATIVE: 
				                    	geoCallback.invoke(geoOrigin, false, false);
				                        break;
				                    default:
				                        break;
				                }
				            }	
				        };						        
				        	        
	        	        OnCancelListener cancelListener = new OnCancelListener() {
	        		        public void onCancel(DialogInterface dialog) {
	    	                	geoCallback.invoke(geoOrigin, false, false);
	    		            }
	        	        };
						
			            AlertDialog.Builder builder = new AlertDialog.Builder(Website395544.this);
			            builder.setMessage(message)
					       .setPositiveButton(android.R.string.ok, onClick)
					       .setNegativeButton(android.R.string.cancel, onClick)
					       .setOnCancelListener(cancelListener);
			            
			            builder.create().show();
					} 
					else {
						int requestCode = 1; // unique code for this permission			
						ActivityCompat.requestPermissions(							
								Website395544.this,						
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								requestCode);
					}
				}
				else {
					// the app already has the needed permission. Execute the function
					callback.invoke(origin, true, false);
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
    }

	/**
	 * Only request code 1 with a stored callback is answered here. An empty grant array, as from a
	 * cancelled request, counts as denied, and both fields are cleared so the answer is given
	 * once. Without a stored callback, case 1 falls through to the superclass like any other code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	switch (requestCode) {
    		case 1:
    			if ((geoCallback != null) && (geoOrigin != null)) {
			        // If request is cancelled, the result arrays are empty.
			        boolean allowed = (grantResults.length >  0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		        	geoCallback.invoke(geoOrigin, allowed, false);
		        	geoCallback = null;
		        	geoOrigin = null;
		        	break;
    			}
		    default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
}
