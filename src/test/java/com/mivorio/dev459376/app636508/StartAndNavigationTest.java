/*
 * Robolectric tests of the launcher screen, the playlist service behind it and the navigation
 * drawer. Each test builds a fresh AppHost before anything else. The service is driven with
 * explicit intents whose action and extra names are built from the PM and EXTRA prefixes. Results
 * are read back from getStatus() and from the action of the last broadcast sent.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {
    /**
     * Actions are PM + "action." + name and broadcasts are PM + "broadcast." + name; extra keys
     * use the separate EXTRA prefix.
     */
    private static final String PM = "com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev459376.app636508.PlaylistManager.extra.";

    /**
     * The explicit measure and layout make the RecyclerView create and bind its rows so their
     * titles can be read. Child 0 is skipped, so five children yield four titles.
     */
    static List<String> rows(Podcast23871 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<String>();
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.episode_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The expected titles, in the order the rows show them.
     */
    private static final List<String> TITLES = java.util.Arrays.asList("Episode 1: Welcome",
        "Episode 2: The Interview", "Episode 3: Bonus Clip", "The Show Live");

    @Test
    public void launcherListsTheEpisodesThroughThePlaylistManager() {
        AppHost host = new AppHost();
        Podcast23871 screen = Robolectric.buildActivity(Podcast23871.class).setup().get();
        // The list, the status and the playlist file are checked only after host.run(); the file
        // is looked up in the app's private files directory.
        host.run();
        assertEquals("Podcast", screen.getSupportActionBar().getTitle().toString());
        assertEquals(TITLES, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Podcast23871_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Podcast23871_playlist.json").exists());
    }

    @Test
    public void offlineTheListComesStraightFromTheArrays() {
        AppHost host = new AppHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Podcast23871 screen = Robolectric.buildActivity(Podcast23871.class).setup().get();
        assertEquals(TITLES, rows(screen));
        Intent started;
        // Drains every queued service start; none may target a class whose name ends in
        // PlaylistManager.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            assertTrue(!started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
    }

    private static Intent managerIntent(AppHost host, String action) {
        // Setting the component class makes the intent explicit; all intents share the file name
        // list.json.
        Intent intent = new Intent(PM + "action." + action, null, host.app, Podcast23871_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "list.json");
        return intent;
    }

    private static Intent expandIntent(AppHost host) {
        Intent intent = managerIntent(host, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23871_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23871_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23871_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23871_track_types);
        // The later SAVED check depends on this flag.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static String lastBroadcast(AppHost host) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Only the newest broadcast counts, with its prefix cut off: PM +
        // "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED". This throws if nothing was
        // broadcast.
        return sent.get(sent.size() - 1).getAction().replace(PM + "broadcast.", "");
    }

    @Test
    public void playlistManagerLoadsExpandsSavesAndCancels() throws Exception {
        AppHost host = new AppHost();
        // A missing file is NOT_FOUND.
        host.deliver(managerIntent(host, "LOAD"), true);
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast23871_PlaylistManager.getStatus(host.app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(host));
        // EXPAND builds the list from the arrays, announces it, then saves it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Podcast23871/list";
        // The current playlist is set before EXPAND; afterwards it holds four items, one for each
        // of the four titles.
        Podcast23871_PlaylistManager.setCurrentPlaylist(expander.build());
        host.deliver(expandIntent(host), true);
        Playlist expanded = Podcast23871_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // Index 2 is the third track, "Episode 3: Bonus Clip".
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(2).type);
        assertEquals(PlaylistStatus.SAVED, Podcast23871_PlaylistManager.getStatus(host.app));
        // A fresh file loads back whole.
        host.deliver(managerIntent(host, "LOAD"), true);
        assertEquals(PlaylistStatus.FRESH, Podcast23871_PlaylistManager.getStatus(host.app));
        assertEquals("PLAYLIST_LOADED", lastBroadcast(host));
        Playlist loaded = Podcast23871_PlaylistManager.getCurrentPlaylist();
        // Equal item lists show that the items survive the save and load through the file.
        assertEquals(expanded.items, loaded.items);
        assertEquals("Podcast23871", loaded.folder);
        // SAVE writes the current playlist.
        loaded.setCurrentIndex(1);
        host.deliver(managerIntent(host, "SAVE"), true);
        assertEquals("PLAYLIST_SAVED", lastBroadcast(host));
        // An older file than MAX_AGE_MILLISECS allows is STALE.
        Thread.sleep(5);
        Intent stale = managerIntent(host, "LOAD");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        host.deliver(stale, true);
        assertEquals(PlaylistStatus.STALE, Podcast23871_PlaylistManager.getStatus(host.app));
        // Work that runs when CANCEL arrives ends as cancelled.
        Podcast23871_PlaylistManager manager = host.service(Podcast23871_PlaylistManager.class);
        // CANCEL goes in through onStartCommand with start id 99, then a LOAD is handled directly
        // on the test thread; idle() runs whatever was posted before the outcome is checked.
        manager.onStartCommand(managerIntent(host, "CANCEL"), 0, 99);
        manager.onHandleIntent(managerIntent(host, "LOAD"));
        AppHost.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast23871_PlaylistManager.getStatus(host.app));
        assertEquals("ERROR", lastBroadcast(host));
    }

    @Test
    public void navigationOpensEverySection() {
        AppHost host = new AppHost();
        Podcast23871 screen = Robolectric.buildActivity(Podcast23871.class).setup().get();
        host.run();
        ListView navigation = (ListView) screen.findViewById(R.id.navigation_list);
        // expected[0] only keeps the indexes aligned with drawer positions; the loop starts at 1.
        String[] expected = {null, "Website395535", "Website395540", "Website395544"};
        for (int i = 1; i < expected.length; i++) {
            // performItemClick takes the view, the position and the id; no row view is needed
            // here.
            navigation.performItemClick(null, i, i);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(AppHost.PREFIX + expected[i], opened.getComponent().getClassName());
        }
        navigation.performItemClick(null, 4, 4);
        assertEquals("market://details?id=com.mivorio.dev459376.app636508",
            shadowOf(screen).getNextStartedActivity().getDataString());
        // The list itself is already open.
        navigation.performItemClick(null, 0, 0);
        // Earlier starts were already taken from the queue, so null proves that position 0 started
        // nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // From a web screen the drawer leads back to the list.
        Website395540 web = Robolectric.buildActivity(Website395540.class).setup().get();
        ((ListView) web.findViewById(R.id.navigation_list)).performItemClick(null, 0, 0);
        assertEquals(Podcast23871.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // Runs the tasks still pending on the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
