/*
 * Drives the episode detail screen, Podcast23871_Episode, under Robolectric. Each episode is
 * opened the way a user would open it, by tapping its row in the Podcast23871 list and building
 * the activity from the intent that tap started. The tests check the texts the screen shows, its
 * playback controls against the shared AudioService, which options-menu items appear for each
 * cache state, and how the default play mode preference changes what Play does. The small static
 * helpers read the screen's views and toolbar menu, and each helper idles the main looper first
 * where the menu may still be changing.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /** Taps the row of the episode and opens the screen the tap asks for. */
    static Podcast23871_Episode openEpisode(AppHost host, Podcast23871 list, int index) {
        // Child 0 of the recycler is the header that holds the player buttons, so row index i is
        // child i + 1. PlayerTest.list lays the recycler out first so that these children exist.
        PlayerTest.list(list).getChildAt(index + 1).performClick();
        // Robolectric records the started activity but does not launch it. The test takes that
        // intent, which also removes it from the queue, and builds the screen from it so the
        // screen gets the same extras a real launch would carry.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast23871_Episode.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume before host.run() lets the
        // app finish the work the new screen started.
        Podcast23871_Episode episode = Robolectric.buildActivity(Podcast23871_Episode.class, intent).setup().get();
        host.run();
        return episode;
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
     * if the screen has no view with that id.
     */
    static String text(Podcast23871_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    static Menu menu(Podcast23871_Episode episode) {
        // Idles the main looper before reading the menu, so work queued by an earlier call such as
        // supportInvalidateOptionsMenu has run first.
        AppHost.idle();
        return episode.toolbar.getMenu();
    }

    static boolean visible(Podcast23871_Episode episode, int id) {
        // findItem returns null for an id that is not in the menu, so a wrong id makes this throw
        // rather than return false.
        return menu(episode).findItem(id).isVisible();
    }

    @Test
    public void tappingARowShowsThatEpisodeAndItsControlsWork() {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        // The arrays date no episode; a dated one shows its date the friendly way.
        assertEquals(View.GONE, openEpisode(host, list, 0).findViewById(R.id.date_text).getVisibility());
        // The date must be set on the service's playlist before the screen opens, because the
        // screen reads the item when it opens. 7200000 ms is two hours, which the screen shows as
        // "2 hr. ago". The pattern and Locale.US give a date with English day and month names,
        // such as "Mon, 01 Jan 2024 10:00:00 +0000".
        host.service(AudioService.class).getPlaylist().getItem(1).pubDate =
            new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(new java.util.Date(System.currentTimeMillis() - 7200000));
        Podcast23871_Episode episode = openEpisode(host, list, 1);
        assertEquals("Episode 2: The Interview", text(episode, R.id.title_text));
        // Index 1 is the second of the four playlist items, so the screen shows "2 of 4".
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals("2 hr. ago", text(episode, R.id.date_text));
        assertEquals("A talk with our first guest.", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Episode 2: The Interview", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // After 3000 ms of simulated time, the assertion asks only for 2000 ms of progress, which
        // leaves room for how often the seek bar is updated.
        AppHost.idleFor(3000);
        assertTrue(seekBar.getProgress() >= 2000);
        // Calling the listener directly with fromUser set to true acts like a drag to 30000 ms,
        // and the service is expected to seek to that point.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.idle();
        assertTrue(service.getPosition() >= 30000);

        shadowOf(episode).clickMenuItem(R.id.rewind);
        AppHost.idle();
        // Rewind returns to the start of the track. The check allows up to a second because the
        // clock may move on while the looper idles.
        assertTrue(service.getPosition() < 1000);

        ContextMenuBuilder controls = new ContextMenuBuilder(episode);
        // The screen builds this context menu for its button row. It is built by hand because the
        // test has no long press to do it, and null stands in for the menu info.
        episode.onCreateContextMenu(controls, episode.findViewById(R.id.buttons), null);
        episode.onContextItemSelected(PlayerTest.item(controls, "Pause"));
        host.run();
        assertTrue(service.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertEquals("Streaming", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        // After a stop, the status line is empty and does not say "Stopped".
        assertEquals("", text(episode, R.id.status_text));

        // Go to current track shows the service's track when another one is shown.
        episode.findViewById(R.id.play).performClick();
        host.run();
        // The restart just above makes episode 2 the service's current track again. Moving this
        // same screen to index 0 through onNewIntent makes the shown track differ from the playing
        // one, and that is the case where goto_current_track is shown.
        Intent other = new Intent(host.app, Podcast23871_Episode.class).putExtra("TRACK_INDEX", 0);
        episode.onNewIntent(other);
        assertEquals("Episode 1: Welcome", text(episode, R.id.title_text));
        assertTrue(visible(episode, R.id.goto_current_track));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: The Interview", text(episode, R.id.title_text));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        // Only the intent the menu item starts is checked. The preferences screen itself is not
        // built here.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // Up returns to the list.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void downloadCancelAndDeleteShowOnlyWhenTheyApply() throws Exception {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        Podcast23871_Episode episode = openEpisode(host, list, 0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // This is the remote address of the first playlist item, the one this screen shows, and
        // the cache is keyed by it.
        String uri = "http://127.0.0.1:8089/episode1.wav";
        assertTrue(visible(episode, R.id.download));
        assertFalse(visible(episode, R.id.cancel_download));
        assertFalse(visible(episode, R.id.delete));
        // Nothing is playing in this test, so goto_current_track stays hidden.
        assertFalse(visible(episode, R.id.goto_current_track));

        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
        AppHost.idle();
        // Invalidating makes the screen rebuild its options menu against the cache state that has
        // just changed.
        episode.supportInvalidateOptionsMenu();
        assertFalse(visible(episode, R.id.download));
        assertTrue(visible(episode, R.id.cancel_download));

        // An empty file is created at the path the cache reports for this address before the entry
        // is marked cached and DOWNLOADED, so the entry has a file on disk.
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCached(uri, true);
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        AppHost.idle();
        episode.supportInvalidateOptionsMenu();
        assertFalse(visible(episode, R.id.download));
        assertFalse(visible(episode, R.id.cancel_download));
        assertTrue(visible(episode, R.id.delete));
        assertEquals("Downloaded", text(episode, R.id.status_text));

        // A screen opened with no track lives through cache news and its menu.
        Podcast23871_Episode bare = Robolectric.buildActivity(Podcast23871_Episode.class, new Intent(host.app, Podcast23871_Episode.class)).setup().get();
        // This screen was opened with no TRACK_INDEX extra, so it shows no episode while it
        // receives the cache change and rebuilds its menu.
        host.run();
        cache.setState(uri, CacheItem.CacheState.READY);
        bare.supportInvalidateOptionsMenu();
        assertFalse(visible(bare, R.id.delete));

        // A bundled episode is never downloaded.
        episode.onNewIntent(new Intent(host.app, Podcast23871_Episode.class).putExtra("TRACK_INDEX", 2));
        // Index 2 is the bundled clip, so neither Download nor Delete applies to it.
        episode.supportInvalidateOptionsMenu();
        assertFalse(visible(episode, R.id.download));
        assertFalse(visible(episode, R.id.delete));
    }

    @Test
    public void preferencesChooseWhatPlayDoesWithARemoteEpisode() {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
            .findFragmentById(R.id.podcast_pref_content);
        // The preference stores PlayMode enum names, which is why setValue is given
        // PlayMode.DOWNLOAD.name(). Its summary shows the label of the chosen entry, and it offers
        // two entries.
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(2, mode.getEntries().length);
        mode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download, then play", mode.getSummary().toString());
        // The static getter reads back the value the ListPreference has just stored.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());

        // Download first: Play queues the download and plays nothing yet.
        Podcast23871_Episode episode = openEpisode(host, list, 0);
        // In DOWNLOAD mode, pressing Play starts FileDownloader instead of AudioService, and the
        // cache marks the remote address QUEUED.
        episode.findViewById(R.id.play).performClick();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(CacheItem.CacheState.QUEUED, host.service(AudioCacheService.class).getState("http://127.0.0.1:8089/episode1.wav"));

        // Stream: Play plays it at once.
        mode.setValue(PlayMode.STREAM.name());
        // The preference object from the finished screen is still used to switch the mode back to
        // STREAM. Every screen opened after that should read the new mode.
        Podcast23871_Episode second = openEpisode(host, list, 1);
        second.findViewById(R.id.play).performClick();
        started = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        // The started AudioService intent must carry an action, because that action tells the
        // service what to do.
        assertNotNull(started.getAction());
    }
}
