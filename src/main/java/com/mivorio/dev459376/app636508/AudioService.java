/*
 * Plays playlist items one at a time, each through a fresh MediaPlayer wrapped in AudioPlayer.
 * Control enters through onStartCommand actions or through direct calls from bound screens. play
 * chooses an index. startTrack releases the old player, sets the data source, broadcasts
 * TRACK_CHANGED and prepares asynchronously. onPrepared then calls resume, which starts playback
 * and the once-a-second position updater. Every state change goes through setState, which mirrors
 * it into the playlist, into the cache record and into a STATE_CHANGED broadcast. Completion
 * advances the playlist; an error releases the player and stops.
 */
package com.mivorio.dev459376.app636508;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Started with the audio.action intents and bound
 * by the screens, it broadcasts its state, position, track and errors. With cache updates on and
 * player type 2 it keeps each episode's play state and position in AudioCacheService.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { NoFocus, Focused }

    private static final String PREFIX = "com.mivorio.dev459376.app636508.";
    private static final String CHANNEL_ID = "playback";

    /** 2 is the cached remote file player the podcast screens use. */
    public int playerType;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState audioFocus = FocusState.NoFocus;
    protected FocusHelper audioFocusHelper;
    protected AudioPlayer player;
    /** The item player holds; the screens move the playlist's index before asking to play. */
    private AudioItem playerItem;
    private Playlist playlist;
    private boolean cacheUpdates;
    /**
     * Cleared by the PAUSE action, so a later focus gain does not restart what the user paused.
     */
    private boolean playRequested;
    /**
     * Set only by setDataSource, and true only when a downloaded file is played. isStreaming
     * relies on it.
     */
    private boolean playingLocalFile;
    /**
     * -1 means no seek is pending. Example: a play with SEEK_TO 30000 stores 30000 here. Once the
     * track is prepared, startPlayer seeks to it and then resets this to -1.
     */
    private int pendingSeek = -1;
    private AudioCacheService cacheService;
    private WifiManager.WifiLock wifiLock;
    /**
     * The main looper, so the position ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state is no longer Playing; removeCallbacks
            // elsewhere ends it sooner. Each tick broadcasts the position and saves it to the
            // cache.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder leaves cacheService null. While it is null, cache updates are
            // skipped and remote items always stream.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Asks AudioManager for the focus of a stream, and pauses while another app holds it.
     */
    protected class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            // True only when the request is granted at once.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            audioFocus = FocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = FocusState.Focused;
                // Playback a focus loss paused resumes only when the user had asked for it.
                if (playRequested && playbackState == PlaybackState.Paused) {
                    resume();
                }
            } else {
                // Any change other than a gain, whether lasting, transient or ducking, pauses
                // without toggling. This keeps playRequested, which the GAIN branch needs to
                // decide whether to resume.
                audioFocus = FocusState.NoFocus;
                pause(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new FocusHelper();
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy unbinds it.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The updater is stopped first so that no tick runs against a released player.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        releaseWifiLock();
        audioFocusHelper.abandonFocus();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null intent is ignored. NEXT and SKIP do the same thing.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                playRequested = false;
                pause(false);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** 0 for the podcast player, 1 for the soundboard. */
    int getServiceType() {
        // Also used as the request code of the notification's PendingIntent.
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    void requestAudioFocus() {
        // Does nothing when focus is already held. If the request is not granted, audioFocus keeps
        // its old value.
        if (audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = FocusState.Focused;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the player's current state, so the two stay in step.
            playlist.state = playbackState;
        }
    }

    public void setCacheUpdates(boolean cacheUpdates) {
        this.cacheUpdates = cacheUpdates;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playlist's current item, or AudioItem.empty() when there is none.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    /** The playlist's current index while a track is preparing, playing or paused, else -1. */
    public int getCurrentTrackIndex() {
        return playlist != null && !isStopped() ? playlist.getCurrentIndex() : -1;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.getCurrentItem() != null;
    }

    String getTitle() {
        // Falls back to the no_track string when there is no current item.
        return hasCurrentTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public String getNowPlayingText() {
        return playbackState != PlaybackState.Stopped ? getTitle() : getString(R.string.no_track);
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True once the track is prepared, until it stops. */
    public boolean isLoaded() {
        // A track that is still Preparing does not count, so a seek made then waits in
        // pendingSeek.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        // True for a remote item that is not being played from its downloaded file, while
        // preparing as well as while playing or paused.
        return playbackState != PlaybackState.Stopped && getCurrentItem().isRemote() && !playingLocalFile;
    }

    public boolean isPlayingLocalFile() {
        // Assets and local files count too, since they are not remote.
        return isLoaded() && (playingLocalFile || !getCurrentItem().isRemote());
    }

    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    /** In ms, -1 when no track is loaded. */
    public int getPosition() {
        // Returns -1 rather than a position so that saveCachePosition, which rejects negative
        // values, skips it.
        return isLoaded() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms, 0 when no track is loaded. */
    public int getDuration() {
        return isLoaded() ? player.mediaPlayer.getDuration() : 0;
    }

    /**
     * Seeks a loaded track; otherwise the track starts there once prepared.
     */
    public void seekTo(int milliseconds) {
        if (isLoaded()) {
            // A loaded live stream ignores the seek without any broadcast.
            if (player.supports(AudioPlayer.Feature.SEEK_TO)) {
                player.seekTo(milliseconds);
                broadcastPosition();
            }
        } else {
            // startTrack overwrites this with the play request's own SEEK_TO, so it only lasts
            // within the current preparation.
            pendingSeek = milliseconds;
        }
    }

    /**
     * Plays TRACK_INDEX (the current track when absent, else the first) of the playlist, from
     * SEEK_TO when given. Without a playlist set, the playlist manager's current one is taken. A
     * paused track resumes.
     */
    void play(Intent intent) {
        if (playlist == null) {
            setPlaylist(Podcast23871_PlaylistManager.getCurrentPlaylist());
        }
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // Once on, cache updates stay on, even if a later play uses another player type.
        cacheUpdates = cacheUpdates || playerType == 2;
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        // With no current index, a non-empty list starts at its first item. An index that
        // isValidIndex rejects ends in an error broadcast.
        if (index == -1 && playlist.size() > 0) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // Reference equality with the held item: the same loaded track keeps its player. It only
        // seeks and, if paused, resumes; a playing track just goes on. A track that is still
        // preparing is started over by startTrack.
        if (playlist.getItem(index) == playerItem && isLoaded()) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index, seekTo);
    }

    private void startTrack(int index, int seekTo) {
        // The cache record of the track being left is set to STOPPED before releasePlayer clears
        // playerItem.
        updateCacheState(playerItem, PlaybackState.Stopped);
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        pendingSeek = seekTo;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Live streams get a player that cannot seek, so seekTo and pendingSeek leave them alone.
        player = new AudioPlayer(mediaPlayer, !item.type.isLiveStream());
        playerItem = item;
        try {
            setDataSource(mediaPlayer, item);
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened leaves no player behind and reports the item's title.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // The state is set to Preparing before the broadcasts, so receivers already see the new
        // state.
        setState(PlaybackState.Preparing);
        Intent trackChanged = broadcastIntent("broadcast.TRACK_CHANGED");
        trackChanged.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        sendBroadcast(trackChanged);
        sendBroadcast(broadcastIntent("broadcast.NOW_PLAYING_TEXT_CHANGED"));
        mediaPlayer.prepareAsync();
    }

    /**
     * Assets are read from the playlist's folder; a downloaded episode plays from its cached file
     * and any other remote one is streamed.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        playingLocalFile = false;
        if (item.isAsset()) {
            // Example: folder "episodes" and uri "ep1.mp3" give the asset path "episodes/ep1.mp3";
            // with no folder, the uri is the path.
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor asset = getAssets().openFd(path);
            mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // The descriptor is closed as soon as setDataSource returns.
            asset.close();
        } else if (!item.isRemote()) {
            mediaPlayer.setDataSource(item.uri);
        } else if (cacheService != null && cacheService.isCached(item.uri) && new File(cacheService.getFilePath(item.uri)).exists()) {
            mediaPlayer.setDataSource(cacheService.getFilePath(item.uri));
            playingLocalFile = true;
        } else {
            mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            // Only the streaming branch takes the Wi-Fi lock.
            onStreamUrl(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Live streams have no real length, so none is saved.
        if (!getCurrentItem().type.isLiveStream()) {
            saveStreamInfo(getCurrentItem().uri, mp.getDuration());
        }
        // Preparation always leads straight to playback.
        resume();
    }

    void startPlayer() {
        // Playback starts whatever the focus request returns.
        requestAudioFocus();
        // Only a value above 0 seeks, so both 0 and -1 start from the beginning.
        if (pendingSeek > 0 && player.supports(AudioPlayer.Feature.SEEK_TO)) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        player.mediaPlayer.start();
        onStartPlayback();
    }

    /**
     * Plays the loaded track, from where it was paused or, once prepared, from the start.
     */
    private void resume() {
        // The state becomes Playing before start, so the updater that onStartPlayback posts sees
        // Playing and keeps looping.
        setState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Pauses a playing track; with toggle, a paused one resumes.
     */
    void pause(boolean toggle) {
        // From Preparing or Stopped nothing happens, and without toggle a paused track stays
        // paused.
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPausePlayback();
        } else if (toggle && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            // playerItem is captured before releasePlayer nulls it, so the stop broadcast and the
            // cache record name the track that was playing.
            AudioItem item = playerItem;
            if (isLoaded()) {
                // The position is read while the player still exists.
                saveCachePosition(getPosition());
            }
            releasePlayer();
            setState(PlaybackState.Stopped, item);
            // true removes the notification as well.
            stopForeground(true);
            audioFocusHelper.abandonFocus();
            onStopPlayback();
        }
    }

    void skip() {
        if (playlist != null && playlist.size() > 0) {
            // The leaving track's saved position is reset to 0 before the index moves, because
            // saveCachePosition writes to the current item.
            onPrepareNext();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex(), -1);
        }
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) {
            onPrepareNext();
            playlist.previous();
            startTrack(playlist.getCurrentIndex(), -1);
        }
    }

    void rewind() {
        seekTo(0);
        // When nothing is loaded, seekTo leaves pendingSeek at 0, and startPlayer treats that as
        // starting from the beginning.
        saveCachePosition(0);
    }

    /**
     * Plays the intent's data URL on its own.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = url;
            // The title is the URL's last path segment, null if it has none.
            builder.title = Uri.parse(url).getLastPathSegment();
            Playlist single = new Playlist();
            single.id = url;
            // Builder's default type makes the item a REMOTE_FILE, so it streams or plays from the
            // cache.
            single.items.add(builder.build());
            setPlaylist(single);
            startTrack(0, -1);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPrepareNext();
        // A null from next ends playback, with the finished track's position already reset to 0.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED) == null) {
            stop();
        } else {
            startTrack(playlist.getCurrentIndex(), -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before releasePlayer, while the item is still known.
        String title = getTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        onStopPlayback();
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * Records the state and broadcasts STATE_CHANGED.
     */
    void setState(PlaybackState state) {
        setState(state, getCurrentItem());
    }

    /**
     * Records the state for the given item: a stop names the track the player held, even where
     * the list's end has left no current one.
     */
    private void setState(PlaybackState state, AudioItem item) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        updateCacheState(item, state);
        Intent intent = broadcastIntent("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", item);
        sendBroadcast(intent);
    }

    /**
     * With cache updates on, the item's record follows the player: STREAMING or PLAYING, PAUSED,
     * or STOPPED, which is also what a track the player leaves gets.
     */
    private void updateCacheState(AudioItem item, PlaybackState state) {
        // Only for player type 2, a bound cache service and a real item. Preparing changes
        // nothing.
        if (cacheUpdates && playerType == 2 && cacheService != null && item != null && item != AudioItem.empty()) {
            if (state == PlaybackState.Playing) {
                // isStreaming tells a stream apart from a downloaded file playing from disk.
                cacheService.setState(item.uri, isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            } else if (state == PlaybackState.Paused) {
                cacheService.setState(item.uri, CacheItem.CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                cacheService.setState(item.uri, CacheItem.CacheState.STOPPED);
            }
        }
    }

    /**
     * Shows the playback notification and keeps the service in the foreground.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once, on API 26 and up, at low importance.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Podcast23871.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, getServiceType(), open,
            Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(playbackState == PlaybackState.Playing)
            .build();
        // The same id each time, so each call replaces the notification instead of adding one.
        startForeground(getNotificationId(), notification);
    }

    protected void onStartPlayback() {
        // Removing before posting stops two update loops from running at once.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onPausePlayback() {
        handler.removeCallbacks(positionUpdater);
        // Saves the position where playback paused for the next session.
        saveCachePosition(getPosition());
    }

    protected void onStopPlayback() {
        handler.removeCallbacks(positionUpdater);
        releaseWifiLock();
    }

    /**
     * A prepared track's length, once known, becomes its duration.
     */
    protected void saveStreamInfo(String url, long length) {
        AudioItem item = getCurrentItem();
        if (url.equals(item.uri) && length > 0) {
            // Milliseconds are cut down to whole seconds: 125500 becomes 125. Lengths of 0 or
            // below, and a url that is not the current item, are ignored.
            item.durationSeconds = (int) (length / 1000);
        }
    }

    /**
     * Keeps Wi-Fi awake while a stream plays.
     */
    @SuppressWarnings("deprecation")
    protected void onStreamUrl(String url) {
        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-AudioService");
            // Not reference counted, so any number of acquires is undone by one release.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    /**
     * The track that ends or is left starts from the beginning next time.
     */
    protected void onPrepareNext() {
        saveCachePosition(0);
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.mediaPlayer.release();
            // playerItem is cleared too, so play's same-item check fails until a new track is
            // started.
            player = null;
            playerItem = null;
        }
    }

    private void saveCachePosition(int position) {
        // A negative position, such as -1 from an unloaded player, is never saved.
        if (cacheUpdates && playerType == 2 && cacheService != null && hasCurrentTrack() && position >= 0) {
            cacheService.setPosition(getCurrentItem().uri, position);
        }
    }

    private void broadcastPosition() {
        int position = getPosition();
        // Every position broadcast also updates the cache record.
        saveCachePosition(position);
        Intent intent = broadcastIntent("broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(PREFIX + action);
        // Every broadcast carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
