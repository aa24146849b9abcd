/*
 * Robolectric tests of the three web screens and the store link. They cover the asset page each
 * screen loads, the refresh progress view, saved and restored state, the back key and how links
 * are routed. They also cover downloads, the geolocation refusal and the store link for each
 * UrlHelper.store value. The tests call the WebView's client callbacks directly and read started
 * activities one at a time from the shadow queue.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The extra key that names a start page, built on AppHost.PREFIX.
     */
    private static final String PAGE = AppHost.PREFIX + "NAVIGATION_PAGE";

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    @Test
    public void eachWebScreenLoadsItsPageRefreshesAndGoesBack() {
        // screens and titles are parallel arrays matched by index.
        Class<?>[] screens = {Website395535.class, Website395540.class, Website395544.class};
        String[] titles = {"About the show", "Show notes", "Contact"};
        for (int i = 0; i < screens.length; i++) {
            // The array holds Class<?>, but buildActivity needs an activity subclass type, so the
            // cast cannot be checked.
            @SuppressWarnings("unchecked")
            Class<? extends MivorioActivity> type = (Class<? extends MivorioActivity>) screens[i];
            String id = type.getSimpleName();
            MivorioActivity screen = Robolectric.buildActivity(type).setup().get();
            assertEquals(titles[i], screen.getSupportActionBar().getTitle().toString());
            WebView web = webView(screen);
            assertTrue(web instanceof NestedScrollWebView);
            assertEquals("file:///android_asset/" + id + "/index.html", shadowOf(web).getLastLoadedUrl());

            // Refresh reloads, with the progress view until the page has loaded.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // Exactly 1, because every pass builds a new activity with its own WebView.
            assertEquals(1, shadowOf(web).getReloadInvocations());
            shadowOf(web).getWebViewClient().onPageStarted(web, "file:///x", null);
            // Lets posted work run before checking that the progress action view is in place;
            // after onPageFinished it must be gone.
            AppHost.idle();
            assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///x");
            assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());

            // The saved state holds the screen's views as well as the page history.
            android.os.Bundle saved = new android.os.Bundle();
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, saved);
            // A non-null bundle under this key shows that view state was written into saved.
            assertNotNull(saved.getBundle("android:viewHierarchyState"));

            // Back goes back in the page history before leaving.
            shadowOf(web).setCanGoBack(true);
            // Because the page history can go back, the key calls goBack once and the activity
            // keeps running.
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(screen.isFinishing());

            Intent withPage = new Intent(screen, type).putExtra(PAGE, "/page2.html");
            MivorioActivity paged = Robolectric.buildActivity(type, withPage).setup().get();
            assertEquals("file:///android_asset/" + id + "/page2.html", shadowOf(webView(paged)).getLastLoadedUrl());
        }
    }

    @Test
    public void theStateSurvivesRecreation() {
        // Two history entries are pushed; after recreate() the new WebView must be on the last
        // one, "#second".
        ActivityController<Website395544> controller = Robolectric.buildActivity(Website395544.class).setup();
        WebView web = webView(controller.get());
        shadowOf(web).pushEntryToHistory("file:///android_asset/Website395544/index.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/Website395544/index.html#second");
        controller.recreate();
        WebView restored = webView(controller.get());
        assertEquals("file:///android_asset/Website395544/index.html#second", restored.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void linksFollowTheScreensRules() {
        Website395540 screen = Robolectric.buildActivity(Website395540.class).setup().get();
        WebView web = webView(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each pair holds a link and the intent action it must start: ACTION_DIAL for tel:,
        // ACTION_VIEW for the rest, with the link passed on unchanged as data.
        String[][] outside = {{"tel:5550100", Intent.ACTION_DIAL}, {"mailto:show@example.com", Intent.ACTION_VIEW},
            {"geo:0,0?q=studio", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
            {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : outside) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            // Taking the next start from the queue means each pass checks only the intent for its
            // own link.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], opened.getAction());
            assertEquals(link[0], opened.getDataString());
        }
        // UrlHelper claims intent: links first.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        // The started intent carries the package named in the intent: link.
        assertEquals("com.example.scan", shadowOf(screen).getNextStartedActivity().getPackage());
        // Other links load in place; about:blank goes back to the last one.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/notes.html"));
        assertEquals("http://127.0.0.1:8089/notes.html", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("file:///android_asset/Website395540/index.html");
        // about:blank returns to notes.html, the last link the client handled, not the asset page
        // loaded afterwards with loadUrl.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("http://127.0.0.1:8089/notes.html", shadowOf(web).getLastLoadedUrl());
        // false leaves this asset path to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/webkit/"));

        // Without a dialer, tel: says so.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());

        // A download is offered by its type, else as a plain link.
        shadowOf(screen.getApplication()).checkActivities(false);
        // The arguments are the URL, user agent, content disposition, MIME type and length in
        // bytes.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:8089/episode1.wav", "agent", "", "audio/wav", 8044);
        Intent download = shadowOf(screen).getNextStartedActivity();
        // With checking off, the first attempt, typed audio/wav, starts. Once only the http
        // browser exists and checking is on, that typed intent cannot resolve, so the plain link
        // opens without a type.
        assertEquals("audio/wav", download.getType());
        installBrowser(screen);
        shadowOf(screen.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:8089/episode1.wav", "agent", "", "audio/wav", 8044);
        download = shadowOf(screen).getNextStartedActivity();
        assertNull(download.getType());
        assertEquals("http://127.0.0.1:8089/episode1.wav", download.getDataString());

        // Geolocation is off on these screens: every origin is refused.
        final boolean[] answer = {true};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
            (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);
    }

    /** A browser that opens http links, and no other app. */
    private static void installBrowser(Context context) {
        // The filter has an http scheme and the DEFAULT category but no data type, so only untyped
        // http VIEW intents match it.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** A context whose store link stub is the given one. */
    private static Context withSublink(final Context base, final String sublink) {
        // Built from the base context's assets, metrics and configuration, with one string id
        // replaced.
        final Resources resources = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(),
            base.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Every other id falls through to the normal lookup.
                return id == R.string.Market116297_sublink ? sublink : super.getString(id);
            }
        };
        // Only getApplicationContext() returns the replaced resources; getResources() on the
        // returned context still gives the base's own.
        return new ContextWrapper(base) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(base) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
    }

    @Test
    public void theStoreLinkFollowsTheStoreTheAppIsBuiltFor() {
        Activity screen = Robolectric.buildActivity(Website395535.class).setup().get();
        new Market116297().runIntent(screen);
        assertEquals("market://details?id=com.mivorio.dev459376.app636508", shadowOf(screen).getNextStartedActivity().getDataString());

        // Without a store app, the web page opens.
        installBrowser(screen);
        shadowOf(screen.getApplication()).checkActivities(true);
        new Market116297().runIntent(screen);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev459376.app636508",
            shadowOf(screen).getNextStartedActivity().getDataString());
        // Turns checking off so the later starts are queued without resolving.
        shadowOf(screen.getApplication()).checkActivities(false);

        // UrlHelper.store is static and shared by every test; finally puts back "play" even when
        // an assertion fails.
        try {
            UrlHelper.store = "amazon";
            new Market116297().runIntent(screen);
            assertEquals("amzn://apps/android?p=com.mivorio.dev459376.app636508", shadowOf(screen).getNextStartedActivity().getDataString());
            // With a sublink set and the amazon store, no activity starts and the
            // unable_to_open_market_link toast is shown.
            new Market116297().runIntent(withSublink(screen, "developer?id=Mivorio"));
            assertEquals(screen.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());

            UrlHelper.store = "samsung";
            new Market116297().runIntent(screen);
            // The samsung form puts the package name after ProductDetail/.
            assertEquals("samsungapps://ProductDetail/com.mivorio.dev459376.app636508", shadowOf(screen).getNextStartedActivity().getDataString());
        } finally {
            UrlHelper.store = "play";
        }
    }
}
