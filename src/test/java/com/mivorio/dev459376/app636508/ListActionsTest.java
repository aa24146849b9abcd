/*
 * Covers list-screen actions that do more than start playback: refreshing the playlist, sharing a
 * row, the track-info dialog and the status-page parsing it relies on, and setting an episode as
 * an alarm sound. Context menu items are either taken from the row menu the screen builds or added
 * by hand with a group id and the row index, and then passed to onContextItemSelected. host.run()
 * and AppHost.idle() let the app's services and main looper finish before each check.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    /**
     * P is put in front of every action, extra and broadcast name these tests build or match.
     */
    private static final String P = AppHost.PREFIX;

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAgain() {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        shadowOf(list).clickMenuItem(R.id.refresh);
        // While a refresh is running, the refresh item carries an action view that shows progress.
        // The check that it is null later means the progress is gone.
        assertNotNull(refreshItem(list).getActionView());
        // peek reads the started service without taking it off the queue, so host.run() can still
        // act on the EXPAND request.
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals(P + "Podcast23871.PlaylistManager.action.EXPAND", expand.getAction());
        host.run();
        assertNull(refreshItem(list).getActionView());
        assertEquals(4, StartAndNavigationTest.rows(list).size());

        // An expansion that fails hides the progress too.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(list).getActionView());
        // The broadcast is built the way the playlist manager's error broadcast is: the ERROR
        // action, the default category, and the status name in the STATUS extra. Getting it alone
        // must take the progress away.
        host.app.sendBroadcast(new Intent(P + "Podcast23871.PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(P + "PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
        assertNull(refreshItem(list).getActionView());
    }

    private static MenuItem refreshItem(Podcast23871 list) {
        // Idles first so that a menu change queued by the action just taken has reached the
        // toolbar.
        AppHost.idle();
        return list.toolbar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        list.onContextItemSelected(PlayerTest.item(PlayerTest.rowMenu(list, 0), "Share"));
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", then the episode title, then its address.
        assertEquals("Listening to Episode 1: Welcome http://127.0.0.1:8089/episode1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String trackInfo(AppHost host, Podcast23871 list, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Group 6 with the row index as the item id is how these tests ask the list for a row's
        // track info. The info lookup may finish off the main thread, so both idle and host.run()
        // follow.
        list.onContextItemSelected(menu.add(6, index, 0, "Info"));
        AppHost.idle();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title text and the stream-status text are joined with "|" so one string compares
        // both. A row with no status still ends in "|".
        String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
            + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        // Android prepares a dialog each time it is shown; Robolectric only when it creates it.
        list.removeDialog(Podcast23871.DIALOG_TRACK_INFO);
        return shown;
    }

    @Test
    public void trackInfoShowsWhatEachLookupFinds() throws Exception {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8089/episode1.wav", new HashMap<String, String>());
        // The shadow retriever answers only for this exact address, so the first row's info shows
        // "Welcome - The Hosts" under its title.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        assertEquals("Episode 1: Welcome\n\nWelcome - The Hosts|Stream is online\nListeners: 0 (0 unique)\n"
            + "Peak listeners: 0\nMaximum listeners: 0\nBitrate: 0 kbps", trackInfo(host, list, 0));

        // Row 2 is the bundled clip. Its info has a title but no stream status, so the text after
        // "|" is empty.
        String asset = trackInfo(host, list, 2);
        assertEquals("Episode 3: Bonus Clip|", asset);

        PodcastServer server = new PodcastServer();
        // Row 3 is the live stream. Its counts come from PodcastServer, which is stopped in
        // finally so it does not keep running after a failed assertion.
        try {
            assertEquals("The Show Live\n\nThe Show Live: Listener Questions|Stream is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbps", trackInfo(host, list, 3));
        } finally {
            server.stop();
        }

        // The list and the service share the manager's current playlist, so pointing row 2 at a
        // file that does not exist makes its lookup fail and show the access error.
        Podcast23871_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "missing.wav";
        assertEquals("Unable to access track|", trackInfo(host, list, 2));
    }

    @Test
    public void statusPagesAreParsedOrRefused() {
        // The status page holds comma-separated fields inside body. The assertions here tie the
        // first field to current listeners, the fifth to unique listeners and the sixth to the
        // bitrate. Everything after the sixth comma is the song title, commas included.
        MediaResult result = MediaCallbacks.parse("<html><body>7,1,20,500,5,64,Song, with comma</body></html>");
        assertEquals("Song, with comma", result.getSongTitle());
        assertEquals(7, result.currentListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        // Zeros in every numeric field with an empty title still parse, and give status 0.
        assertEquals(0, MediaCallbacks.statusCode("<body>0,0,0,0,0,0,</body>"));
        assertEquals(MediaCallbacks.STATUS_NO_BODY, MediaCallbacks.statusCode("<html>Not found</html>"));
        // A field that is not a number gives STATUS_BAD_FIELDS, and so does a body with too few
        // fields. For that second case parse returns null instead of a result.
        assertEquals(MediaCallbacks.STATUS_BAD_FIELDS, MediaCallbacks.statusCode("<body>1,x,3,4,5,6,t</body>"));
        assertEquals(MediaCallbacks.STATUS_BAD_FIELDS, MediaCallbacks.statusCode("<body>1,2,3</body>"));
        assertNull(MediaCallbacks.parse("<body>1,2,3</body>"));
    }

    @Test
    public void setAsSoundCopiesTheEpisodeAndSetsIt() throws Exception {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        // The screen keeps these permission flags in private fields, so the test sets them by
        // reflection to reach the set-as-sound code directly.
        for (String flag : new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}) {
            java.lang.reflect.Field field = Podcast23871.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(list, true);
        }
        // Setting WRITE_SETTINGS to allowed in the app-ops shadow, together with the storage grant
        // below, lets the app change the system's default sounds.
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
            android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Group 3 asks for the alarm sound, and item id 2 picks the bundled clip row.
        list.onContextItemSelected(menu.add(3, 2, 0, "Alarm"));
        host.run();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The service's last broadcast reports the sound as set, and the alarm default no longer
        // reads back as null.
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Group 1 asks for a ringtone. Row 3 is the live stream, which is refused with a toast and
        // no service call.
        list.onContextItemSelected(menu.add(1, 3, 0, "Ringtone"));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
