/*
 * Runs downloads end to end against a local PodcastServer. AppHost drives the AudioCacheService
 * and FileDownloader through the screens from PlayerTest and EpisodeScreenTest. The server's slow
 * and html flags choose the response. A slow download is delivered without waiting, so the test
 * can watch its progress from the main thread and finish it with AppHost.finish. Several tests
 * create a second AppHost to check that records are saved, reloaded and synced after a restart.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String P = AppHost.PREFIX;
    /**
     * PodcastServer serves its ROOT files at this host and port; FIRST is row 0 of the list and
     * SECOND is row 1.
     */
    private static final String FIRST = "http://127.0.0.1:8089/episode1.wav";
    private static final String SECOND = "http://127.0.0.1:8089/episode2.wav";
    private PodcastServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new PodcastServer();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Each test that stops the server must leave a new running one, so this stop always has a
        // live server.
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so that
        // broadcasts from the download thread reach the UI; fails when the condition is still
        // false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Delivers the download the app started and returns the downloader doing it. */
    private FileDownloader startDownload() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        FileDownloader downloader = host.service(FileDownloader.class);
        // wait false leaves the download running on the IntentService's thread while the test
        // watches it.
        host.deliver(intent, false);
        return downloader;
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(PodcastServer.ROOT, name).toPath());
    }

    @Test
    public void downloadShowsProgressAndThePlayUsesTheFile() throws Exception {
        Podcast23871 list = PlayerTest.startList(host);
        Podcast23871_Episode episode = EpisodeScreenTest.openEpisode(host, list, 0);
        // A slow server keeps the download open long enough to observe the DOWNLOADING state and
        // the progress text.
        server.slow = true;
        shadowOf(episode).clickMenuItem(R.id.download);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(FIRST));
        FileDownloader downloader = startDownload();
        waitFor(() -> EpisodeScreenTest.text(episode, R.id.status_text).matches("Downloading .+ of .+"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(FIRST));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        server.slow = false;
        // Clearing slow lets the transfer end; finish then waits for the worker thread and handles
        // what it posted.
        AppHost.finish(downloader);
        // Delivers any services the completion started before checking the final state.
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(FIRST));
        // The saved file must match the served bytes exactly, and it must lie inside the cache
        // directory.
        assertArrayEquals(served("episode1.wav"), Files.readAllBytes(new File(cache.getFilePath(FIRST)).toPath()));
        assertTrue(cache.getFilePath(FIRST).startsWith(cache.getDirectory()));
        assertEquals("Downloaded", EpisodeScreenTest.text(episode, R.id.status_text));
        assertEquals("Downloaded", PlayerTest.rowState(list, 0));

        episode.findViewById(R.id.play).performClick();
        host.run();
        // Play on a downloaded episode must use the local file rather than the stream.
        assertTrue(host.service(AudioService.class).isPlayingLocalFile());

        // Delete removes the file and says so.
        shadowOf(episode).clickMenuItem(R.id.stop);
        shadowOf(episode).clickMenuItem(R.id.delete);
        host.run();
        assertFalse(new File(cache.getFilePath(FIRST)).exists());
        assertFalse(cache.isCached(FIRST));
        assertEquals(host.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenItLands() {
        Podcast23871 list = PlayerTest.startList(host);
        // One menu choice queues the download, and playback starts on its own once the file has
        // landed.
        PlayerTest.choose(host, list, 1, "Download & play");
        AudioService service = host.service(AudioService.class);
        assertTrue(cache.isCached(SECOND));
        assertTrue(service.isPlaying());
        assertEquals("Episode 2: The Interview", service.getCurrentItem().title);
        assertTrue(service.isPlayingLocalFile());
    }

    @Test
    public void cancelDuringADownloadKeepsNoFile() throws Exception {
        Podcast23871 list = PlayerTest.startList(host);
        Podcast23871_Episode episode = EpisodeScreenTest.openEpisode(host, list, 0);
        server.slow = true;
        shadowOf(episode).clickMenuItem(R.id.download);
        FileDownloader downloader = startDownload();
        waitFor(() -> cache.getState(FIRST) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(EpisodeScreenTest.visible(episode, R.id.cancel_download));

        // A cancel for another URI changes nothing.
        host.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
            .putExtra(P + "extra.FROM_URI", SECOND), false);
        // The cancel carries SECOND's URI, so the download of FIRST goes on.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(FIRST));

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // The episode screen's cancel starts a FileDownloader intent, delivered here without
        // waiting because the worker is still busy.
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        AppHost.finish(downloader);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(FIRST));
        assertEquals("Download cancelled", EpisodeScreenTest.text(episode, R.id.status_text));
        // A cancelled download leaves no partial file and no cached flag.
        assertFalse(new File(cache.getFilePath(FIRST)).exists());
        assertFalse(cache.isCached(FIRST));

        // A cancel that comes when nothing runs is no download and no error.
        shadowOf(host.app).clearBroadcastIntents();
        host.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
            .putExtra(P + "extra.FROM_URI", SECOND), true);
        // wait true, with no download running: the cancel must end without sending any broadcast.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void anHtmlAnswerOrNoServerEndsInAnError() throws Exception {
        Podcast23871 list = PlayerTest.startList(host);
        Podcast23871_Episode episode = EpisodeScreenTest.openEpisode(host, list, 0);
        // With html set, the server answers with a content type the downloader refuses, giving the
        // toast checked below.
        server.html = true;
        shadowOf(episode).clickMenuItem(R.id.download);
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(FIRST));
        assertEquals("Error", EpisodeScreenTest.text(episode, R.id.status_text));
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isCached(FIRST));

        server.stop();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.run();
        // With no server, the connection fails and gives a different error toast from the
        // content-type one.
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(FIRST));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Unacceptable"));
        // A new server restores the state that tearDown expects.
        server = new PodcastServer();
    }

    @Test
    public void theCacheRulesOnEachPath() throws Exception {
        // Without a network nothing is queued.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes download() return false before any service starts or
        // any state changes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(FIRST, false, false));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.CacheState.NONE, cache.getState(FIRST));
        // The saved network info is put back so the later steps can download.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A cached file is not fetched again.
        assertTrue(cache.download(FIRST, false, false));
        host.run();
        shadowOf(host.app).clearBroadcastIntents();
        // autoplay true on a file that is already cached must answer by broadcast instead of
        // downloading again.
        assertTrue(cache.download(FIRST, false, true));
        assertNull(shadowOf(host.app).getNextStartedService());
        // The second broadcast since the clear carries the answer, with the autoplay flag passed
        // through.
        Intent answer = shadowOf(host.app).getBroadcastIntents().get(1);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", answer.getAction());
        assertTrue(answer.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(CacheItem.CacheState.READY, cache.getState(FIRST));

        // A directory destination takes its file name from the URL.
        File folder = new File(cache.getDirectory(), "folder");
        assertTrue(folder.mkdirs());
        // TO_PATH names an existing directory, so the file is saved there under the last part of
        // the URL, episode2.wav.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", SECOND)
            .putExtra(P + "extra.TO_PATH", folder.getPath()), true);
        host.run();
        assertArrayEquals(served("episode2.wav"), Files.readAllBytes(new File(folder, "episode2.wav").toPath()));

        // A delete still ends when the service has gone meanwhile.
        File file = new File(cache.getFilePath(FIRST));
        assertTrue(cache.deleteCachedFile(FIRST));
        // The service is destroyed before the delete can complete; after idling, the file must
        // still be gone.
        cache.onDestroy();
        AppHost.idle();
        assertFalse(file.exists());
    }

    @Test
    public void recordsSurviveARestartAndTheSavedPositionIsResumed() throws Exception {
        Podcast23871 list = PlayerTest.startList(host);
        PlayerTest.choose(host, list, 1, "Download");
        PlayerTest.choose(host, list, 1, "Play");
        // Advances the clock 3000 ms during playback, so the paused position of SECOND is later
        // than the start.
        AppHost.idleFor(3000);
        PlayerTest.choose(host, list, 1, "Pause");
        int second = cache.getPosition(SECOND);
        PlayerTest.choose(host, list, 0, "Stream");
        AppHost.idleFor(4000);
        PlayerTest.choose(host, list, 0, "Stop");
        int position = cache.getPosition(FIRST);
        // Positions are checked with slack: at least 3000 ms after 4000 ms of streaming, and at
        // least 2000 ms after 3000 ms of play.
        assertTrue(position >= 3000 && second >= 2000);

        // Each episode screen shows the saved position on a bar that spans the track, and saves
        // the records when it stops; after a restart they load back.
        PlayerTest.list(list).getChildAt(1).performClick();
        org.robolectric.android.controller.ActivityController<Podcast23871_Episode> stopped =
            Robolectric.buildActivity(Podcast23871_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        host.run();
        assertEquals(position, ((SeekBar) stopped.get().findViewById(R.id.seekbar)).getProgress());
        // Stopping the screen saves the cache records for the restart below.
        stopped.pause().stop();
        SeekBar bar = (SeekBar) EpisodeScreenTest.openEpisode(host, list, 1).findViewById(R.id.seekbar);
        // The bar's maximum is the 60000 ms that AppHost gives every source.
        assertEquals(60000, bar.getMax());
        assertEquals(second, bar.getProgress());
        host.run();
        // A new AppHost creates new service instances, as after a process restart, so state can
        // only come from the saved file.
        AppHost restarted = new AppHost();
        AudioCacheService fresh = restarted.service(AudioCacheService.class);
        // Loads the records that were saved under the list screen's file name.
        fresh.requestFile("Podcast23871_cache.dat");
        restarted.run();
        assertEquals(position, fresh.getPosition(FIRST));
        assertEquals(CacheItem.CacheState.STOPPED, fresh.getState(FIRST));
        assertTrue(fresh.isCached(SECOND));
        assertEquals(second, fresh.getPosition(SECOND));

        // A load answer for another file is ignored.
        host.app.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(P + "extra.FILENAME", "other.dat").putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
        AppHost.idle();
        assertEquals(position, fresh.getPosition(FIRST));

        // Play resumes from the saved position.
        Podcast23871 again = PlayerTest.startList(restarted);
        PlayerTest.choose(restarted, again, 0, "Stream");
        // Resuming starts at or after the saved position, not from 0.
        assertTrue(restarted.service(AudioService.class).getPosition() >= position);

        // A record whose state the app does not know ends the load in ERROR.
        DataOutputStream out = new DataOutputStream(host.app.openFileOutput("broken.dat", 0));
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF(FIRST);
        out.writeUTF("UNKNOWN");
        out.close();
        shadowOf(host.app).clearBroadcastIntents();
        fresh.requestFile("broken.dat");
        restarted.run();
        java.util.List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast after the failed load must be the cache's ERROR broadcast.
        assertEquals(P + "AudioCache.broadcast.ERROR", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void theSyncClearsTheFlagOfAFileRemovedByHand() {
        PlayerTest.startList(host);
        cache.download(SECOND, false, false);
        host.run();
        File downloaded = new File(cache.getFilePath(SECOND));
        // Destroying the cache saves its records with SECOND still marked as cached.
        cache.onDestroy();
        host.run();
        // Deleting the file behind the app's back leaves a saved record that says cached.
        assertTrue(downloaded.delete());
        AppHost restarted = new AppHost();
        PlayerTest.startList(restarted);
        // On restart, the sync notices the file is missing and clears the cached flag.
        assertFalse(restarted.service(AudioCacheService.class).isCached(SECOND));
    }
}
