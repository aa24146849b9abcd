/*
 * Tests AudioService and SoundboardService playback, both through the list screen's header buttons
 * and row context menus and through intents delivered straight to the services. The same class
 * holds the static helpers the other screen tests use: startList builds the list screen, list lays
 * out its recycler, and rowMenu with item and choose builds a row's context menu and picks an item
 * from it. states collects STATE_CHANGED broadcasts as "state title" strings and then clears them,
 * so each call sees only what happened since the last one. Timing checks move Robolectric's clock
 * with AppHost.idleFor and accept ranges instead of exact positions.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * P is put in front of every action, extra, broadcast and preferences name used below.
     */
    private static final String P = AppHost.PREFIX;

    static Podcast23871 startList(AppHost host) {
        // setup() runs the activity through create, start and resume. host.run() then lets the
        // services finish loading the playlist before the screen is used.
        Podcast23871 screen = Robolectric.buildActivity(Podcast23871.class).setup().get();
        host.run();
        return screen;
    }

    static RecyclerView list(Podcast23871 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView makes no child rows until it is measured and laid out. The 1080 by 1920
        // box gives room for the header and all four episode rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String rowState(Podcast23871 screen, int index) {
        // Adding 1 skips the header, so index 0 is the first episode. Each call lays the recycler
        // out again, so the rows read reflect the latest state.
        return ((TextView) list(screen).getChildAt(index + 1).findViewById(R.id.episode_state)).getText().toString();
    }

    static void clickHeader(AppHost host, Podcast23871 screen, int buttonId) {
        list(screen).getChildAt(0).findViewById(buttonId).performClick();
        host.run();
    }

    /** The row's context menu, as a long press builds it. */
    static ContextMenuBuilder rowMenu(Podcast23871 screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu the same way a long press on the row would, without needing a view or
        // touch events.
        screen.onCreateEpisodeContextMenu(menu, index);
        return menu;
    }

    /** Picks an item of the row's context menu and lets the app act on it. */
    static void choose(AppHost host, Podcast23871 screen, int index, String title) {
        screen.onContextItemSelected(item(rowMenu(screen, index), title));
        host.run();
    }

    /**
     * Returns the first item whose title matches, or null when there is none. Tests use that null
     * to check that an item is absent from a menu.
     */
    static MenuItem item(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Each STATE_CHANGED broadcast becomes "state title", such as "Playing Episode 1: Welcome".
     * Clearing the shadow's broadcasts afterwards means a call whose result is ignored serves to
     * throw away older states.
     */
    static List<String> states(AppHost host) {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                states.add(intent.getStringExtra(P + "extra.STATE") + " " + item.title);
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return states;
    }

    /**
     * Reads the text of the service's last foreground notification, such as "Episode 1: Welcome
     * (Playing)".
     */
    static String notificationText(AudioService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void headerAndRowMenuDriveThePlayer() {
        AppHost host = new AppHost();
        Podcast23871 screen = startList(host);
        AudioService service = host.service(AudioService.class);
        // Clears the broadcasts sent while the screen started, so the first states call sees only
        // what the Play click caused.
        shadowOf(host.app).clearBroadcastIntents();

        clickHeader(host, screen, R.id.play);
        assertEquals(java.util.Arrays.asList("Preparing Episode 1: Welcome", "Playing Episode 1: Welcome"), states(host));
        // Row 0 plays from a remote address, and its state says "Streaming". Row 2 is a local
        // clip, and it says "Playing" further down.
        assertEquals("Streaming", rowState(screen, 0));
        assertEquals("Episode 1: Welcome (Playing)", notificationText(service));

        clickHeader(host, screen, R.id.pause);
        assertEquals("Paused", rowState(screen, 0));
        clickHeader(host, screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        clickHeader(host, screen, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Once Next has moved the service to index 1, row 0 is no longer current, so its state is
        // empty and its menu offers Stream again.
        assertEquals("", rowState(screen, 0));
        assertNotNull(item(rowMenu(screen, 0), "Stream"));
        clickHeader(host, screen, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // A row that is not the current one offers Play, not Pause; Play there plays it.
        ContextMenuBuilder other = rowMenu(screen, 2);
        assertNull(item(other, "Pause"));
        // This call only discards the states sent so far. Index 1 of the next list skips the
        // Preparing entry, since the sequence above shows it comes first.
        states(host);
        screen.onContextItemSelected(item(other, "Play"));
        host.run();
        assertEquals("Playing Episode 3: Bonus Clip", states(host).get(1));
        assertEquals("Playing", rowState(screen, 2));

        AppHost.idleFor(5000);
        assertTrue(service.getPosition() >= 5000);
        android.widget.SeekBar bar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the clip's length, 60000 ms. Progress is checked against 4000
        // ms after 5000 ms of idling, which allows for how often the bar is updated.
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 4000);
        // The current-time label must show the same value the bar holds, formatted by
        // TimeFormatter.
        assertEquals(TimeFormatter.formatTime(bar.getProgress()), ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        screen.onContextItemSelected(item(rowMenu(screen, 2), "Rewind"));
        AppHost.idle();
        assertTrue(service.getPosition() < 1000);
        choose(host, screen, 2, "Pause");
        assertTrue(service.isPaused());
        choose(host, screen, 2, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After a stop, the row no longer shows a playback state.
        assertEquals("", rowState(screen, 2));

        // A remote row offers Stream, which plays it.
        states(host);
        // Stream on a remote row that is not current plays it, and the second state broadcast is
        // its Playing state.
        choose(host, screen, 1, "Stream");
        assertEquals("Playing Episode 2: The Interview", states(host).get(1));
    }

    @Test
    public void aTrackThatIsNotThereShowsTheMessage() {
        AppHost host = new AppHost();
        Podcast23871 screen = startList(host);
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
        // Index 42 is past the four playlist items, so the service cannot find the track and the
        // screen shows the error text in the title.
        play.putExtra(P + "extra.TRACK_INDEX", 42);
        host.deliver(play, false);
        AppHost.idle();
        assertEquals(host.app.getString(R.string.error_could_not_get_selected_item),
            ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aPlayBeforeAnyPlaylistTakesTheManagersOne() {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        // With no playlist in the manager, the service's first broadcast carries the no-playlist
        // error message.
        Podcast23871_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class), false);
        AppHost.idle();
        Intent error = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals(host.app.getString(R.string.error_no_playlist), error.getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Once the manager holds a playlist, a Play with no index makes the service take it and
        // start at track 0.
        Podcast23871_PlaylistManager.setCurrentPlaylist(playlist(host.app, 2));
        host.deliver(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class), false);
        AppHost.idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 0", service.getCurrentItem().title);
    }

    /**
     * Builds a playlist of size items titled "Track 0" and up, whose addresses differ only by
     * index. The context argument is not used.
     */
    static Playlist playlist(Context context, int size) {
        Playlist playlist = new Playlist();
        playlist.id = "test";
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "http://127.0.0.1:8089/track" + i + ".wav";
            builder.title = "Track " + i;
            playlist.items.add(builder.build());
        }
        return playlist;
    }

    @Test
    public void repeatMenuItemsSetTheModeTheServiceFollows() {
        AppHost host = new AppHost();
        Podcast23871 screen = startList(host);
        AudioService service = host.service(AudioService.class);
        clickHeader(host, screen, R.id.play);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The chosen repeat mode is saved by enum name under REPEAT_MODE in these shared
        // preferences, so it is there after a restart.
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // 61000 ms is longer than the 60000 ms clip, so the track ends. With single-track repeat
        // it starts again at index 0 and keeps playing.
        AppHost.idleFor(61000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the end of track 0 moves on to index 1, because track 0 is not the last
        // of the four.
        AppHost.idleFor(61000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("OFF", host.app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void theHeaderIndicatorsSwitchTheModes() {
        AppHost host = new AppHost();
        Podcast23871 screen = startList(host);
        AudioService service = host.service(AudioService.class);
        clickHeader(host, screen, R.id.play);
        // The shuffle indicator toggles the mode and confirms the change with a toast.
        clickHeader(host, screen, R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Next goes through every track once before any comes again.
        java.util.Set<Integer> played = new java.util.HashSet<Integer>();
        // The current index is recorded before each Next, so size recorded indices that are all
        // distinct mean no track came twice in one pass.
        for (int i = 0; i < service.getPlaylist().size(); i++) {
            played.add(service.getPlaylist().getCurrentIndex());
            clickHeader(host, screen, R.id.next);
        }
        assertEquals(service.getPlaylist().size(), played.size());
        clickHeader(host, screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The two arrays are paired by position. Each tap on the repeat indicator moves to the
        // next mode in order ONE_TRACK, ALL_TRACKS, OFF and shows that mode's toast.
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            clickHeader(host, screen, R.id.indicator_repeat);
            assertEquals(modes[i], service.getPlaylist().repeatMode);
            assertEquals(host.app.getString(messages[i]), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void completionFollowsTheRepeatModeAtTheEndOfTheList() {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        Playlist playlist = playlist(host.app, 2);
        // The playlist is given to the service directly, with no screen, and index 1 is its last
        // track, so a track ending there tests wrapping at the end.
        service.setPlaylist(playlist);
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        host.deliver(play, false);
        AppHost.idleFor(61000);
        // With ALL_TRACKS, the end of the last track wraps round to index 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        host.deliver(play, false);
        AppHost.idle();
        // The Play is delivered and idled before this call, so the Preparing and Playing states it
        // caused are thrown away and the next list holds only what the track ending sends.
        states(host);
        AppHost.idleFor(61000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // With repeat off, ending the last track stops playback and clears the current track, and
        // one Stopped state is broadcast.
        assertFalse(service.hasCurrentTrack());
        assertEquals(java.util.Arrays.asList("Stopped Track 1"), states(host));
    }

    @Test
    public void soundboardIntentsDriveThePlayback() {
        AppHost host = new AppHost();
        SoundboardService board = host.service(SoundboardService.class);
        board.setPlaylist(playlist(host.app, 3));
        String action = P + "soundboard.action.";
        host.deliver(new Intent(action + "PLAY", null, host.app, SoundboardService.class), false);
        AppHost.idle();
        assertTrue(board.isPlaying());
        assertEquals("Track 0 (Playing)", notificationText(board));
        // The soundboard puts its foreground notification under id 2.
        assertEquals(2, shadowOf(board).getLastForegroundNotificationId());

        // Play again while playing starts the sound over.
        AppHost.idleFor(3000);
        // Three seconds into the sound, a second PLAY starts it over and does not leave it where
        // it was, so the position is back under a second.
        host.deliver(new Intent(action + "PLAY", null, host.app, SoundboardService.class), false);
        AppHost.idle();
        assertTrue(board.getPosition() < 1000);

        // PAUSE toggles between paused and playing. PAUSE_IF_PLAYING only pauses, so on a paused
        // sound it has no effect, and PLAY_IF_PAUSED only resumes.
        host.deliver(new Intent(action + "PAUSE", null, host.app, SoundboardService.class), false);
        assertTrue(board.isPaused());
        host.deliver(new Intent(action + "PAUSE", null, host.app, SoundboardService.class), false);
        assertTrue(board.isPlaying());
        host.deliver(new Intent(action + "PAUSE_IF_PLAYING", null, host.app, SoundboardService.class), false);
        assertTrue(board.isPaused());
        host.deliver(new Intent(action + "PAUSE_IF_PLAYING", null, host.app, SoundboardService.class), false);
        assertTrue(board.isPaused());
        host.deliver(new Intent(action + "PLAY_IF_PAUSED", null, host.app, SoundboardService.class), false);
        assertTrue(board.isPlaying());
        AppHost.idleFor(2000);
        host.deliver(new Intent(action + "REWIND", null, host.app, SoundboardService.class), false);
        AppHost.idle();
        assertTrue(board.getPosition() < 1000);
        host.deliver(new Intent(action + "SKIP", null, host.app, SoundboardService.class), false);
        AppHost.idle();
        assertEquals("Track 1", board.getCurrentItem().title);
        host.deliver(new Intent(action + "STOP", null, host.app, SoundboardService.class), false);
        assertTrue(board.isStopped());
        // URL plays the address held in the intent's data, and the item is titled with the last
        // part of that address, "episode2.wav".
        Intent url = new Intent(action + "URL", android.net.Uri.parse("http://127.0.0.1:8089/episode2.wav"), host.app, SoundboardService.class);
        host.deliver(url, false);
        AppHost.idle();
        assertTrue(board.isPlaying());
        assertEquals("episode2.wav", board.getCurrentItem().title);
        // The soundboard returns a binder for this intent, so clients can bind to it.
        assertNotNull(board.onBind(url));
    }
}
