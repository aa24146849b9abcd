/*
 * Runs a podcast episode screen: a RecyclerView of episodes backed by a Playlist, with transport
 * buttons, a context menu for each episode and a track-info dialog. The playlist is either built
 * at once from four resource string arrays or, when expandable, loaded or expanded by a playlist
 * manager service that reports back through broadcasts. onStart binds an audio playback service
 * and an audio cache service and registers four broadcast receivers, and onStop undoes each of
 * these steps. For that reason, code that uses a service checks the service field for null. A
 * background CacheSyncTask brings cache entries in line with the files on disk and with the
 * player, then redraws the list.
 */
package com.mivorio.dev459376.app636508;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast23871 extends MivorioActivity
    implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener
{
    /**
     * Bundle keys under which onSaveInstanceState stores the track-info dialog, the
     * refresh-progress flags and the status text. onCreate reads the same keys back, so a renamed
     * key must change on both sides or the value silently comes back as null, false or 0.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private final static String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private final static String STATE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_STATUS_TEXT = "StatusText";
    
    /**
     * SharedPreferences keys written by saveListState. Of these, bindEpisodeAdapter reads back
     * only the list index, which it uses to restore the scroll position after the adapter is
     * bound.
     */
    private final static String PREF_VIEW_LIST_INDEX = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    
    /**
     * DOWNLOAD_DIR and PLAYLIST_ID are joined with a slash to form the playlist id given to every
     * expander. CACHE_FILE_NAME is the state file requested from the cache service, and it is
     * matched again when the LOADED broadcast arrives.
     */
    private final static String DOWNLOAD_DIR = "Podcast23871";
    private final static String CACHE_FILE_NAME = "Podcast23871_cache.dat";
    private final static String PLAYLIST_FILE_NAME = "Podcast23871_playlist.json";
    private final static String PLAYLIST_ID = "podcast_playlist_636508_459376_23871";
    /**
     * Fully qualified name of the episode detail activity. It is stored in each built playlist as
     * its detail class and is one of the fields compared when playlists are reconciled.
     */
    private final static String EPISODE_CLASS = "com.mivorio.dev459376.app636508.Podcast23871_Episode";
    
    /**
     * Request codes for permissions. The ringtone, notification and alarm group ids below also
     * have the values 1, 2 and 3, because ensureStoragePermission passes the group id as its
     * request code. onRequestPermissionsResult therefore sees 1, 2 or 3 and maps each to its
     * ringtone type. The value 50 is used only with startActivityForResult for the system settings
     * page.
     */
    private final static int WRITE_STORAGE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_SETTING_REQUEST_CODE = 2;
    private final static int ALARM_SETTING_REQUEST_CODE = 3;
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    
    /**
     * Context menu group ids. Each action is identified by its group, while the item id carries
     * the episode's row position. onContextItemSelected therefore reads both: it switches on the
     * group and uses the item id as the playlist index.
     */
    private final static int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private final static int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private final static int ALARM_CONTEXT_MENU_GROUP = 3;
    private final static int SHARE_CONTEXT_MENU_GROUP = 4;
    private final static int SHOW_TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private final static int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP = 11;
    private final static int DOWNLOAD_CONTEXT_MENU_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private final static int STREAM_CONTEXT_MENU_GROUP = 14;
    private final static int PLAY_CONTEXT_MENU_GROUP = 15;
    private final static int PAUSE_CONTEXT_MENU_GROUP = 16;
    private final static int STOP_CONTEXT_MENU_GROUP = 17;
    private final static int REWIND_CONTEXT_MENU_GROUP = 18;
    private final static int DELETE_CONTEXT_MENU_GROUP = 19;
    
    /**
     * Static and shared by every instance of this screen, and used only by isParentReachable.
     * showDownloadActions starts true; when it is false, the context menu for a remote item leaves
     * out both download entries.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private static boolean showDownloadActions = true;
    
    /**
     * Resolved through AppInfo in onCreate while it is still -1. It names the app in share text
     * when there is no track text to send.
     */
    int appId = -1;
    private View trackInfoView;
    
    // Dialog state
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description text. onSaveInstanceState reads it from the live
     * view only while the dialog is showing, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text of the track-info dialog, held in fields so that onPrepareDialog can fill a newly
     * created view and onSaveInstanceState can carry the text across recreation. showTrackInfo
     * sets artist, album and year to empty strings, so those rows are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up. A non-null value restored in onCreate means a
     * lookup was in flight, which makes an expandable playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup that is running. It is cancelled when the progress dialog is cancelled or when
     * the activity is destroyed, and it is set back to null by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on one thread becomes visible to others. differsFromLastHtml
     * compares item URIs against it, and it survives recreation through the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once it has found the refresh item, and it also survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it true only for
     * an expandable playlist, or restores it from the Bundle.
     */
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;
    private boolean configRetained;
    /**
     * Refresh menu item whose action view is swapped for an indeterminate progress layout during
     * expansion. It is null whenever the menu lacks the item.
     */
    private MenuItem refreshMenuItem;

    // Episode list
    protected RecyclerView episodeList;
    /**
     * Kept so that saveListState and bindEpisodeAdapter can read and set the first visible row
     * without looking the manager up again.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the adapter shows. After a connection or a playlist broadcast it may be the
     * same instance the audio service plays from, so that index and state changes made by the
     * service show in the list.
     */
    private Playlist playlist;
    /**
     * Set false in onCreate. When true, the first track plays as soon as both a playlist and the
     * audio service are available, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    
    // Status text
    private String statusText;
    
    // State to restore when permissions are granted
    private int pendingGroupId = -1;
    /**
     * The group and item id waiting on a permission answer, or -1 when nothing is pending. Every
     * answer path (grant, refusal, cancel or settings result) sets both back to -1 so that an
     * action runs at most once.
     */
    private int pendingItemId = -1;
    
    // Player UI
    private SeekBar seekBar;
    /**
     * Cached lookups of the title and elapsed-time views. They are dropped in onStop and in
     * playTrack and found again lazily by setStatusText and showCurrentTime.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last swatch color reported for the toolbar. A value of -1 leaves the previous color in
     * place.
     */
    private int toolbarColor;
    
    private AudioSource audioSource;
    
    // Audio Service control
    private AudioService audioService;
    /**
     * Replaced in onStart by the preferred play mode from PodcastPreferences, so this initial
     * value holds only until the first start.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * A single Toast reused for the shuffle and repeat messages. Each new message replaces the
     * text of the old one instead of stacking more toasts.
     */
    private Toast toast = null;
    private int savedTrackPosition = -536870913;
    private int savedStatePosition = -536870913;
    /**
     * Bound means onServiceConnected has run; binding means bindService has been called. Together
     * they stop a second bind, and either one makes onStop call unbindService.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioReceiver;
    
    // Cache Service control
    private AudioCacheService audioCacheService;
    /**
     * Bind flags for the cache connection, with the same meaning as the audio flags. onStart sets
     * binding before calling bindService, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync is kept: each new start cancels the previous task first, and onStop cancels
     * the task and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Ringtone control
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the ringtone, notification and alarm context actions in
     * onContextItemSelected. All three start false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    
    // Playlist click enabling control
    private boolean shareEnabled = true;
    /**
     * shareEnabled adds a Share entry to every episode menu. shareMenuEnabled keeps the share item
     * in the toolbar; when it is false, onCreateOptionsMenu removes that item.
     */
    private boolean shareMenuEnabled = false;
    
    // Misc.
    private final Handler handler = new Handler();
    /**
     * Main-thread handler on which the track-info callbacks post their dialog changes.
     * timeColonVisible holds the current phase of the blink.
     */
    private boolean timeColonVisible = false;
    
    /**
     * Each run switches the elapsed-time view between visible and invisible, so repeated runs make
     * it blink. A run does nothing until the view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeColonVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeColonVisible = !timeColonVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is still written to the bar, but the time text shows 0:00
                    // instead of formatting -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // The runnable posts itself again one second later only while the service is
                    // playing. After a pause or stop, one last update runs and then the loop ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast23871.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Display rotation recorded once at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs off the main thread to bring cache entries in line with the disk and the player. It
     * clears the downloaded flag when a file has vanished or storage cannot be read, and restarts
     * queued downloads while the network is up. It marks the service's current track as STREAMING,
     * PLAYING or PAUSED and resets stale PLAYING or STREAMING entries to STOPPED. It returns
     * whether anything changed, so that onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        
        public CacheSyncTask() {
        }
        
        @Override
        protected Object doInBackground(Object... params) {
            boolean cacheChanged = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // Storage counts as readable when it is mounted read-write or read-only. In any
                // other state, every downloaded entry loses its cached flag.
                String state = Environment.getExternalStorageState();
                boolean canReadCache = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean onNetwork = NetworkChecker.isAvailable();
                if (audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no track in this list is treated as current.
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every pass, so a newer sync or a cancel from onStop stops
                        // this loop at the next item.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.equals(currentItem);
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Check if the file still exists
                                    if (!canReadCache || !isCachedFile(fromUri)) {
                                        // Clear the cached flag since file is no longer there
                                        audioCacheService.setCached(fromUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is restarted only while the network is available,
                                // and never for live streams or non-remote items. Without a
                                // network it stays queued until a later sync.
                                if (onNetwork && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Restart the download
                                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track's state is taken from the service even when it has
                            // no cache entry. Each time it is playing or paused, this counts as a
                            // change.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // Streaming current track
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        // Playing current cached track
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    // Current track is paused
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-existence check runs. Playback
                    // states are left as they are, because there is no player to compare them
                    // with.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Check if the file still exists
                                    if (!canReadCache || !isCachedFile(fromUri)) {
                                        // Clear the cached flag since file is no longer there
                                        audioCacheService.setCached(fromUri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if ((playlist != null) && (audioCacheService == null)) {
                    // Playlist but no audio cache service
                }
            }
            return cacheChanged;
        }

        /**
         * Looks up the cache path for the URI and tests whether the file exists. A null or empty
         * URI, or no cache service, gives false, so the caller clears the downloaded flag.
         */
        private boolean isCachedFile(String uri) {
            boolean exists = false;
            if ((audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                String fileName = audioCacheService.getFilePath(uri);
                File fileObject = new File(fileName);
                exists = fileObject.exists(); 
            }
            return exists;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground. A cancelled task never redraws the list, so an
            // older sync cannot repaint over the result of a newer one.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && (episodeList != null)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connection, the service's playlist is adopted when it matches this one, so both share one
     * instance. When the service has no playlist, this one is handed over; otherwise the service
     * is left alone. After that a cache sync starts and the options menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. If it yields null, the playlist
            // handling is skipped but the menu is still invalidated.
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so this playlist is
                // set without starting playback.
                if ((currentPlaylist == null) || (0 == currentPlaylist.size())) {
                    // No existing playlist, play this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheUpdates(true);
                } else if (playlist.matches(currentPlaylist)) {
                    // Existing playlist matches current playlist
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheUpdates(true);
                    EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A sync still running is cancelled first, so only the newest one updates the list.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
    
                // Auto-play first track
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so that the go-to-current-track item reflects the new
            // connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    
    /**
     * On connection, the cache service is asked to load its state file and is given to the
     * adapter. A running matching playlist is told to report cache updates, and a sync starts. On
     * disconnection, the cache is taken back from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache service answers with a LOADED broadcast naming this file, and that
            // broadcast triggers a further sync.
            audioCacheService.requestFile(CACHE_FILE_NAME);
            if ((audioService != null) && (playlist != null)) {
                if (playlist.matches(audioService.getPlaylist())) {
                    // The playlist is currently running
                    audioService.setCacheUpdates(true);
                }
            }
            // episodeList is assigned in onCreate, which runs before the bind made in onStart, so
            // it is set here.
            EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }
            // A sync still running is cancelled first, so only the newest one updates the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing audioSource together with the adapter's cache leaves no path in this screen
            // using the lost service.
            cacheServiceBound = false;
            audioSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };
    
    /**
     * Builds share text such as "Title (Artist, Album, date) uri" and wraps it in the listening_to
     * string. Missing parts drop out together with their commas. With only an album and a year the
     * text is "Title (Album, date) uri", and with no title it is just the uri. The year string is
     * parsed by DateParser and shown as an abbreviated date.
     */
    private String describeTrack(AudioItem item) {
        String itemSummary = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                itemSummary = title;
                if (haveArtist || haveAlbum || haveYear) {
                    itemSummary = title + " (";
                    if (haveArtist) {
                        itemSummary += artist;
                        if (haveAlbum) {
                            itemSummary += ", " + album;
                        }
                        if (haveYear) {
                            long yearLong = DateParser.parse(year).getTime();
                            itemSummary += ", " + DateUtils.formatDateTime(this, yearLong,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
                        }
                    } else if (haveAlbum) {
                        itemSummary += album;
                        if (haveYear) {
                            long yearLong = DateParser.parse(year).getTime();
                            itemSummary += ", " + DateUtils.formatDateTime(this, yearLong,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
                        }
                    } else if (haveYear) {
                        long yearLong = DateParser.parse(year).getTime();
                        itemSummary += DateUtils.formatDateTime(this, yearLong,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
                    }
                    itemSummary += ")";
                }
                // itemSummary already holds the non-empty title here, so a space always separates
                // it from the uri.
                if (itemSummary.length() > 0) {
                    itemSummary += " ";
                }
                itemSummary += item.uri;
            } else {
                // Without a title the summary is the uri alone. It stays empty when the uri is
                // null or empty, leaving only the wrapper text.
                String fromUri = item.uri;
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    itemSummary = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemSummary);
    }
    
    /**
     * Records the pending action, then asks for permission to write external storage, showing a
     * rationale dialog first when the platform suggests one. If the permission is already granted,
     * the ringtone, notification or alarm action runs at once. The group id doubles as the request
     * code, so the answer arrives in onRequestPermissionsResult as 1, 2 or 3.
     */
    private void ensureStoragePermission(int groupId, int itemId) {
        // Save state for use when user confirms permissions
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
    
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Both buttons share this listener. Only OK goes on to the system
                          // request; any other button drops the pending action.
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Podcast23871.this,
                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingGroupId = -1;
                              pendingItemId = -1;
                              break;
                          }
                      }
                  };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(rationale, okListener, cancelListener);
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission has been granted. Go ahead and use it.
            switch (groupId) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CONTEXT_MENU_GROUP:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Do nothing
                break;
            }
            // Cleared after the action runs, so a later permission answer cannot repeat it.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file. The outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is passed through unchanged;
     * callers use 0 or 24*60*60*1000 = 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.LOAD", null, this,
            Podcast23871_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from a lookup listener with its result. It clears the in-flight fields at once and
     * posts the dialog work to the main-thread handler. There it closes the progress dialog,
     * stores the title, listener statistics and description, and opens the info dialog. A
     * non-empty song title from the result is placed under the item title after a blank line.
     */
    void showTrackInfo(AudioItem audioItem, MediaResult mediaResult) {
        final AudioItem item = audioItem;
        final MediaResult result = mediaResult;
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show the result and save it in member data
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // A null result, or the shared empty result compared by reference, leaves the
                    // station block blank, and onPrepareDialog then hides that row.
                    if ((result != null) && (result != MediaResult.empty())) {
                        String mediaTitle = result.getSongTitle();
                        if (mediaTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + mediaTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by the current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = ""
                            + (result.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New information always starts scrolled to the top. Only a recreated dialog
                    // uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * The shuffle mode goes to the playlist, which the service plays from once it has it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // With no playlist the mode is dropped, but the message is still shown.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        if (message != null) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and to the playlist. It stores the enum name, for example
     * ALL_TRACKS, under REPEAT_MODE using commit, which writes before returning. A non-empty
     * message is then shown in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app636508.SoundBoardActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        // Show a Toast telling what mode we are now in
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Shows an alert whose OK and Cancel buttons both go to okListener, which tells them apart by
     * the which argument. Dismissing it with back or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String rationale, final DialogInterface.OnClickListener okListener, 
        final DialogInterface.OnCancelListener cancelListener) 
    {
        new AlertDialog.Builder(Podcast23871.this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Returns true for a non-null URI other than lastBadHtml. A null URI counts as not different,
     * so onPrepareDialog shows an empty result instead of starting a lookup.
     */
    private boolean differsFromLastHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Records the pending action and offers, through a rationale dialog, to open the system page
     * that lets this package modify settings. onActivityResult with code 50 then checks again and
     * continues to the storage check.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        // Save state for use when user confirms permissions
        pendingGroupId = groupId;
        pendingItemId = itemId;
        
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev459376.app636508"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                }case DialogInterface.BUTTON_NEGATIVE:
                default:
                    {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                    break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Keeps the text so that it can be saved in the Bundle, and shows it in the track title view.
     * The view is looked up again after onStop or playTrack has dropped the cached reference.
     */
    private void setStatusText(String statusText) {
        Podcast23871.this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Finds the elapsed-time view lazily and ignores the text when the layout has no such view.
     */
    private void showCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Selects the index in the playlist and hands the playlist to the service. It then starts a
     * play intent for that track, adding SEEK_TO when the cache service holds a saved position.
     * For example, a saved 90000 is sent as SEEK_TO 90000, while a negative value sends nothing.
     * With no service reference or no item at the index, only the selection changes.
     */
    private void playTrack(int index) {

        // See if we have a Playlist object
        if (playlist != null) {
            // Select the track the user is playing
            playlist.setCurrentIndex(index);
        }
        
        EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is read through the adapter's playlist. bindEpisodeAdapter keeps that
            // playlist in step with the field.
            item = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
        } 
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheUpdates(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int savedTrackPosition = audioCacheService.getPosition(item.uri);
                if (savedTrackPosition >= 0) {
                    intent.putExtra("com.mivorio.dev459376.app636508.extra.SEEK_TO", savedTrackPosition);
                }
            }
            startService(intent);
            // Dropped so that setStatusText looks the title view up afresh.
            trackTitleView = null;
            // Binds with the same play intent and marks the bind as in progress, so that onStart
            // and bindAudioService do not bind a second time.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid and that the item is not a live stream. It then hands the item, the folder
     * and the type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Is it OK to set a ringtone over WiFi?
                        boolean ringtoneOnWifiAllowed = true;
                        // A device whose phone type is NONE refuses only the ringtone type.
                        // Notification and alarm sounds still go ahead on such a device.
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            ringtoneOnWifiAllowed = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if (!ringtoneOnWifiAllowed && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev459376.app636508.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev459376.app636508.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev459376.app636508.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, so callers must pass
     * only ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone); 
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound); 
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return name;
    }

    /**
     * Publishes a manual playlist with the current shuffle mode as the manager's current playlist.
     * It then asks the manager to expand it from the four resource arrays and save the result to
     * the playlist file. The outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh spinner stays until one arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast23871_PlaylistManager.class);

        // Built before the intent is sent, so the manager already holds the id, the modes and the
        // detail class when it starts expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = DOWNLOAD_DIR + "/" + PLAYLIST_ID;
        expander.updateMode = Playlist.UpdateMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailClass = EPISODE_CLASS;
        Playlist playlist = expander.build();
        Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);

        // Pass parameters since we use the default expander class
        expandIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23871_track_files);
        expandIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23871_track_titles);
        expandIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23871_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23871_track_types);
        expandIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        showRefreshProgress();
    }
    
    /**
     * Creates the adapter on the first call, or passes the current playlist and cache to the
     * existing one. It then scrolls to the saved first visible row. If autoplay is pending and the
     * service is available, track 0 starts when the service is stopped, or when it is paused on
     * another playlist. The flag is cleared in either case.
     */
    private void bindEpisodeAdapter() {
        
        // Bind adapter to data source and onClick listener
        if (episodeList != null) {
            if (episodeList.getAdapter() == null) {
                episodeList.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setAudioCache(audioCacheService);
                    }
                }
            }
            
            // Restore the scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The saved index defaults to 0 when nothing has been stored, so the first visit
                // opens at the top.
                int index = prefs.getInt(PREF_VIEW_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            
            // Autoplay first track
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                // A paused service on this same playlist is left paused, so returning to the
                // screen does not restart its track.
                boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Takes the mode from the playlist, otherwise from the service, otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. When a playlist
     * exists it also stores the playlist's playback state name and current index. commit writes
     * before returning.
     */
    private void saveListState() {
        
        // Save current scroll position
        if (layoutManager != null) {
            int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPosition == RecyclerView.NO_POSITION) {
                startPosition = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_VIEW_LIST_INDEX, startPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and plays a playlist that matches this one. The
     * receivers and the prev and next buttons use it to decide whether to act on the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Before API 23 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }
    
    /**
     * Shows a spinner in place of the refresh item. If the menu item does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a spinner that was requested earlier is not
     * shown later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Publishes this playlist as the manager's current one and asks the manager to write it to the
     * playlist file. PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.action.SAVE", null, this,
            Podcast23871_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds with a START action and player type 2 only when the screen is neither bound nor
     * binding, so repeated starts and autoplay downloads do not stack connections.
     */
    private void bindAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // Bind to the audio player service to re-establish a connection
            Intent audioIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial ad. CLEAR_TOP returns to
     * an existing instance by finishing the activities above it. The playlist travels through the
     * manager, and only the index travels in the intent.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast23871_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);
            AdBanner.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }
    
    /**
     * Only the write-settings request is handled here. If the grant is now present, the stored
     * action goes on to the storage check; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSettings()) {
                if ((pendingGroupId != -1) && (pendingItemId != -1)) {
                    // Do what we couldn't do before we requested permission
                    ensureStoragePermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
            break;
        default:
            // Do nothing
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Prev and next go to the
     * service only when it plays this playlist. Otherwise they only move the playlist's current
     * index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play button
                if (audioService != null) {
                    // Play makes this playlist the service's playlist and resumes at its current
                    // index, or at index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                                .getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous button
                if (isCurrentPlaylistPlaying()) {
                    // Play previous
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without this playlist playing, previous and next only move the highlighted
                    // row. The Play button later starts from that row.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next button
                if (isCurrentPlaylistPlaying()) {
                    // Play next
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter!= null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle state
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                String message = null;
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Change from sequential to shuffle
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    // Change from shuffle to sequential
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat state
                Playlist.RepeatMode playListRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist the cycle starts from OFF.
                switch (playListRepeatMode) {
                case ALL_TRACKS:
                    // Switch to repeat off mode
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    // Switch to repeat one track mode
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Switch to repeat all mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                default:
                    // Do nothing
                    break;
                }
            }
        }
    }

    /**
     * Builds the menu for one row, and every entry uses the row position as its item id. Local,
     * not-remote or downloaded items get play, pause, stop, rewind and delete depending on
     * playback. Remote items get download, cancel, stream, pause, stop and rewind depending on
     * their cache state. Without the cache service, only Share can appear.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Treated as local when there is no item, when the item is not remote, when it is
                // a local file, or when its download is in the cache.
                if ((item == null) || !item.isRemote() || item.isLocalFile() || audioCacheService.isCached(item.uri)) {
                    // Local or downloaded audio source
                    boolean isCurrentPlaylist = ((audioService != null) &&
                                                 playlist.matches(audioService.getPlaylist()));
                    // Pause, stop and rewind through the service apply only to the current row of
                    // the playlist that the service is playing.
                    boolean canPause = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is the current one and is already playing.
                    if (!canPause || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (canPause) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        // For the current row, rewind appears once playback has moved past
                        // position 0. For other rows, the position saved in the cache decides.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if ((item != null) && audioCacheService.isCached(item.uri)) {
                        menu.add(DELETE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    // Remote audio source
                    boolean isCurrentPlaylist = ((audioService != null) &&
                                                 playlist.matches(audioService.getPlaylist()));
                    boolean canPause = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (showDownloadActions) {
                        CacheItem.CacheState state;
                        // The download entries are hidden while the item is queued, downloading,
                        // downloaded or playing. For example, a STOPPED item gets both entries,
                        // while a STREAMING one gets only Download.
                        boolean allowDownloadAndPlay = (audioCacheService != null) &&
                            ((state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED) &&
                            (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING);
                        if (allowDownloadAndPlay) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download, not while the item is still
                    // queued.
                    boolean isDownloading = (audioCacheService != null) &&
                        (audioCacheService.getState(item.uri)
                            == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    boolean play = (audioCacheService != null) &&
                        ((state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING) &&
                        (state != CacheItem.CacheState.DOWNLOADING) &&
                        (state != CacheItem.CacheState.DOWNLOADED) &&
                        (state != CacheItem.CacheState.PLAYING);
                    if (play) {
                        menu.add(STREAM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (canPause) {
                        if (audioService.isPlaying()) {
                            menu.add(PAUSE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                    }
                    // Stop needs this row to be current and the service to be playing or paused.
                    // Otherwise rewind falls back to the position saved in the cache.
                    if (canPause && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist position. Every known group
     * returns true even when its checks skip the action. Unknown groups and an item id of -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                // Ringtone-type actions first need the write-settings grant and then storage
                // access. The inner break skips the settings request once that grant is present.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_CONTEXT_MENU_GROUP, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU_GROUP, itemId);
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_CONTEXT_MENU_GROUP, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU_GROUP, itemId);
                }
                break;
            case ALARM_CONTEXT_MENU_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_CONTEXT_MENU_GROUP, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(ALARM_CONTEXT_MENU_GROUP, itemId);
                }
                break;
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        // The share text comes from describeTrack. If it is empty, the app name is
                        // used in the same listening_to wrapper.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String toSend = describeTrack(audioItem);
                            if (toSend.length() == 0) {
                                toSend = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case SHOW_TRACK_INFO_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog, so that onPrepareDialog, which
                        // runs on each showing, can pick it up and start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // With the cache service bound, the download starts directly and the break
                        // skips the intent path. Otherwise a DOWNLOAD intent starts the service
                        // with AUTOPLAY true, so the DOWNLOADED broadcast starts playback.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                }
                break;
            case DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same two paths as download-and-play, but with autoplay off, so the
                            // finished download only updates the list.
                            audioCacheService.download(audioItem.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
                // Cancelling needs the bound cache service; unlike download and delete, it has no
                // intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case STREAM_CONTEXT_MENU_GROUP:
                playTrack(itemId);
                break;
            case PLAY_CONTEXT_MENU_GROUP:
                playTrack(itemId);
                break;
            case PAUSE_CONTEXT_MENU_GROUP:
                // Pause and stop are sent only when the row is the current track of the service's
                // playlist, so a menu opened earlier cannot stop a different playlist.
                if ((audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheUpdates(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_CONTEXT_MENU_GROUP:
                if ((audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheUpdates(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case REWIND_CONTEXT_MENU_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound;
                    // For the current track, the player seeks to 0 and the saved position is
                    // reset. For any other row only the saved position is reset, which needs the
                    // cache service; without it, nothing is redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCacheUpdates(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        rewound = true;
                    } else {
                        rewound = false;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes directly when the cache service is bound, otherwise through a
                        // DELETE intent. Either way, the DELETED broadcast shows a toast when the
                        // item belongs to this playlist.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list and restores the dialog, refresh and status state from the Bundle, then
     * obtains the playlist. An expandable playlist is requested from the manager, while a fixed
     * one is built at once from four parallel resource arrays and bound to the adapter. It ends by
     * loading ads and recording the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Podcast23871_activity_title);

        // Allocate the episode list and set its layout manager
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        // Changes in the adapter do not alter the RecyclerView's own size, so it can skip
        // requesting a full layout for them.
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        // Looked up only while still -1.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Restore dialog state
        boolean waitingForTrackInfo = false;
        // A null Bundle means a fresh start, so every restored field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text is shown before any service reports, so an error message stays
            // visible after rotation.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
            refreshActionNeeded = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Create or get the playlist
        autoPlayPending = false;
        // While the manager is busy, no new request is sent. The playlist then arrives through the
        // broadcast registered in onStart.
        if (!Podcast23871_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create or load the playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Use a max file age of 24 hours if we are (re)starting and no dialog is showing,
                // otherwise pick 0 to force instant load.
                long maxAge = 0;
                // A pending or visible track-info dialog forces a maximum age of 0. A plain start
                // accepts a file up to 24*60*60*1000 = 86400000 ms old.
                if (!showingTrackInfo && !waitingForTrackInfo) {
                    maxAge = 24*60*60*1000;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = DOWNLOAD_DIR + "/" + PLAYLIST_ID;
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast23871_track_files);
                String[] titles = res.getStringArray(R.array.Podcast23871_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast23871_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast23871_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                // A cancelled expansion leaves the timestamp and state untouched
                fill: {
                    // The four arrays must have equal lengths. If they differ, the loop is skipped
                    // and items stays null, yet the playlist is still stamped and marked COMPLETE.
                    if ((files != null) && (titles != null) && (descriptions != null) && (types != null) &&
                        (files.length == titles.length) && 
                        (files.length == descriptions.length) &&
                        (files.length == types.length)) {
                        expander.items = new ArrayList<AudioItem>(files.length);
                        int count = files.length;
                        for (int i = 0; i < count; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break fill;
                            }
                            String fileName = files[i];
                            // valueOf throws for a type string that names no TrackType constant,
                            // so every entry of the types array must match an enum name exactly.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = fileName;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;
                            AudioItem audioItem = builder.build();
                            expander.items.add(audioItem);
                        }
                    }
                    expander.createdTime = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.COMPLETE;
                }
            
                expander.updateMode = Playlist.UpdateMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailClass = EPISODE_CLASS;
                // The fixed playlist is bound at once. Unlike the expandable path, it never waits
                // on a broadcast.
                playlist = expander.build();
                bindEpisodeAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Without a Bundle, the expandable flag is computed again and refresh follows it.
                // With a Bundle, the restored values stand.
                playlistExpandable = Playlist.isExpandable(this);
                refreshActionNeeded = playlistExpandable;
            }
            if (Podcast23871_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Use the music stream volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Make sure ads get loaded
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, contentAdLayout);
        
        // The rotation is recorded once for each creation of the activity.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Ids for the deprecated managed-dialog API. showDialog creates each dialog once through
     * onCreateDialog and calls onPrepareDialog before every showing. removeDialog discards the
     * dialog, so the next showing creates it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The inflated view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll position. OK and cancel both clear
        // showingTrackInfo.
        case DIALOG_TRACK_INFO: {
            // Create the track info view
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            dialog = builder
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, okListener)
                .setOnCancelListener(cancelListener).create();
            break;
        }case DIALOG_GET_TRACK_INFO:
            {
            // Create the progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog
                .setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup, clears the in-flight fields and
            // discards the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        // Cancel the running task
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Keeps the share item only when shareMenuEnabled is set and the refresh item only when
     * refreshActionNeeded is set. A spinner requested earlier is shown now that the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                // From Honeycomb on, the native call also sets the share icon. Earlier versions
                // get only the compat flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through a three-argument superclass method that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any lookup so that it cannot post dialog changes after the activity is gone, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text followed by the current uri. Failing that it
     * uses the playlist's current item, and failing both it uses the app name in the listening_to
     * wrapper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share: {
            // Broadcast the currently playing track, or last playing or stopped track
            String toSend = "";
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                // Text equal to the no_track string is treated as nothing playing, so only the uri
                // is sent.
                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    toSend = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (toSend.length() > 0) {
                        toSend += " ";
                    }
                    toSend += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                toSend = describeTrack(currentItem);
            }
            if (toSend.length() == 0) {
                toSend = getString(R.string.listening_to,
                    AppInfo.getAppName(this, appId));
            }
            Intent sendIntent = new Intent(
                Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
            startActivity(sendIntent);
            handled = true;
            break;
        }case R.id.refresh:
            // Save state and show the scan progress icon
            saveListState();
            // The scroll index saved just before lets bindEpisodeAdapter return to the same row
            // once the expanded list arrives.
            expandPlaylist();
            handled = true;
            break;
        // The shuffle items leave handled false, so they also reach the superclass.
        case R.id.shuffle_mode_on: {
            // Set playlist to shuffle mode
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        }case R.id.shuffle_mode_off: {
            // Set playlist to sequential mode
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        }case R.id.repeat_mode_off:
            // Turn repeat off
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                    null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            // Repeat current track
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            // Repeat current list
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    null);
                handled = true;
            }
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            break;
        // Opens the current track only when the service plays this playlist and there is a current
        // index. onPrepareOptionsMenu hides the item in every other case.
        case R.id.goto_current_track: {
            boolean currentPlaylistPlaying = (playlist != null) && (audioService != null) && playlist.matches(audioService.getPlaylist());
            int currentTrackIndex = -1;
            if (playlist != null) {
                currentTrackIndex = playlist.getCurrentIndex();
            }
            if (currentPlaylistPlaying && (currentTrackIndex != -1)) {
                Intent intent = new Intent(this, Podcast23871_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrackIndex);
                Podcast23871_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        }default:
            // Do nothing
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground, and
     * clears configRetained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills the title, artist, album, year,
     * station and description rows, hiding a row's heading, divider and text when its field is
     * empty. For the progress dialog it starts the lookup that fits the item: a station page for
     * live streams, an asset descriptor for assets, and a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                // Set the AlertDialog fields
                if (trackInfoView != null) {
                    View view;
                    View lineView;
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the new text has been laid
                                // out. Before layout the content has no height to scroll into.
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    } 
                                }); 
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_GET_TRACK_INFO: {
            final AudioItem item = trackInfoItem;
            // Start the search
            if (item != null) {
                // A live stream fetches its station page unless the uri equals the last bad one.
                // In that case the empty result is shown at once.
                if (item.type.isLiveStream()) {
                    // HTML page
                    if (differsFromLastHtml(item.uri)) {
                        trackInfoItem = item;

                        // Get the HTML page and show the results of the search
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(MediaResult result) {
                                // Show the result
                                showTrackInfo(item, result);
                            }
                        };
                        MediaCallbacks htmlTask = new MediaCallbacks(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {item.uri});
                    } else {
                        // Nothing different from last bad one
                        showTrackInfo(item, MediaResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(MediaResult result) {
                            // Show the result
                            showTrackInfo(item, result);
                        }
                    };
                    // An asset lives under the playlist folder when one is set. For example,
                    // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask trackInfoTask;
                        trackInfoTask = new AssetInfoTask(listener);
                        Podcast23871.this.trackInfoTask = trackInfoTask;
                        try {
                            AssetManager assets = getAssets();
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetDescriptor = assets.openFd(assetPath);
                            trackInfoTask.execute(new AssetFileDescriptor[] {assetDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears, with an
                            // error title and the item title as its description.
                            e.printStackTrace();
                            Podcast23871.this.trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show the result and save it in member data
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = "Unable to access track";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.title;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // File
                        RemoteInfoTask trackInfoTask;
                        trackInfoTask = new RemoteInfoTask(listener);
                        Podcast23871.this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item, the progress dialog is removed on the next turn of the loop rather
                // than left spinning.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }}
    }

    /**
     * Shows the go-to-current-track item only while the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                enabled = currentPlaylistPlaying && (currentTrackIndex != -1);
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group id from ensureStoragePermission, so 1, 2 and 3
     * select ringtone, notification and alarm. Only a first result of GRANTED runs the action; a
     * cancelled request with empty arrays does not. The pending ids are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults)
    {
        switch (requestCode) {
        case WRITE_STORAGE_REQUEST_CODE: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            } 
            break;
        }case NOTIFICATION_SETTING_REQUEST_CODE: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            } 
            break;
        }case ALARM_SETTING_REQUEST_CODE: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            } 
            break;
        }default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed. An EXPANDED status
     * expands it again, and a SAVED status reloads a file at most 86400000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Podcast23871_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Update playlist and list
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance survives a configuration change. onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the dialog, refresh and status state under the STATE_ keys that onCreate reads back.
     * The scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(STATE_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the play mode and the seek bar again, and binds the audio and cache services unless
     * they are already bound or binding. It registers the cache, audio, ringtone and playlist
     * receivers, each only when it is not already registered. onStop undoes every one of these
     * steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // onStop drops the seek bar, so it is looked up on every start.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        // Bind to the audio player service to establish a connection
        bindAudioService();

        // Bind to the audio cache service to establish a connection
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The flag is set before bindService, so a second start before the connection arrives
            // does not bind again.
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Get notifications about audio cache state changes
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
        // Get notifications about audio service state changes
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev459376.app636508.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        
        // Get notifications about ringtone settings
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev459376.app636508.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev459376.app636508.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        // Get notifications about playlist
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Podcast23871_PlaylistManager.isSavingOrExpanding(this))) {
            // Save the playlist unless the manager is already saving or expanding it
            savePlaylist();
        }
        
        // Cancel the task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinds when bound or still binding, because a pending bind also holds the connection.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        
        // Free resources
        EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
        // The adapter drops its cache reference before the cache service is unbound.
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so that the next start looks them up again. The spinner is hidden
        // because, with the receivers unregistered, no expansion broadcast can end it until then.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the list, and a finished or
     * already cached download marked AUTOPLAY starts that track. Deleting one of this playlist's
     * tracks shows a toast. The LOADED broadcast for this cache file starts a fresh sync, and
     * error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status change of some audio source
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        // A uri that is not in this playlist yields -1, so downloads started from
                        // other screens never autoplay here.
                        trackIndex = playlist.indexOf(fromUri);
                    }
                    if ((trackIndex != -1) && intent.getBooleanExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false)) {
                        // Start playing the downloaded file
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheUpdates(true);
                        }
                        Intent audioIntent = new Intent(
                            "com.mivorio.dev459376.app636508.audio.action.PLAY", null,
                            Podcast23871.this, AudioService.class);
                        audioIntent.putExtra(
                            "com.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                        startService(audioIntent);
                        // The play intent starts the service even when the screen is unbound.
                        // Binding afterwards reconnects this screen to it.
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED".equals(action)) {
                // Status change of some audio source
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(fromUri);
                    }
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast23871.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED".equals(action)) {
                // Check for end of cache loading
                String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                // Other cache files are ignored. Only this screen's file triggers a sync and a
                // redraw.
                if ((fileName != null) && fileName.equals(CACHE_FILE_NAME)) {

                    // A sync still running is cancelled first, so only the newest one updates the list.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && errorMessage.length() > 0) {
                    Toast.makeText(Podcast23871.this,
                        errorMessage,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Acts only while the service plays this playlist. State changes redraw the list, position
     * changes move the seek bar and the elapsed time, and errors go to the status text.
     */
    public class AudioServiceReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only display status events from the current playlist
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev459376.app636508.broadcast.STATE_CHANGED".equals(action)) {
                    // Status change
                    String state = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED".equals(action)) {
                    // Handle playing position change
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev459376.app636508.extra.SEEK_POSITION", 0);
                        if (audioService != null) {
                            // The maximum is reset from the service's duration on every update, so
                            // a new track's length takes effect without a separate event.
                            seekBar.setMax(audioService.getDuration());
                        }
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.formatTime(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    }
                } else if ("com.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now playing text change
                } else if ("com.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changed
                } else if ("com.mivorio.dev459376.app636508.broadcast.ERROR".equals(action)) {
                    // Audio service error
                    String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
         }
    }
    
    /**
     * On LOADED or EXPANDED, takes the manager's playlist with repeat OFF and the current shuffle
     * mode. If the service plays a matching playlist that differs field by field, the new
     * playlist's current index is rebuilt by finding the service's current item, first by equals
     * and then by uri. The new playlist then replaces the service's one. NOT_LOADED falls back to
     * expansion, and an ERROR during expansion hides the spinner.
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the current playlist with this one
                boolean matches = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist));
                // matches was computed above against the old playlist. It is true when the service
                // has no playlist or plays one that matches this screen's playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast23871_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync: if ((audioService != null) && (playlist != null)) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            // Compares field by field through EqualityHelper. When every field
                            // agrees, the index and state already carry over and no search is
                            // needed.
                            boolean playlistsMatch = (playlist == currentPlaylist) ||
                                (EqualityHelper.areEqual(currentPlaylist.createdTime, playlist.createdTime)
                                && EqualityHelper.areEqual(currentPlaylist.detailClass, playlist.detailClass)
                                && EqualityHelper.areEqual(currentPlaylist.updateMode, playlist.updateMode)
                                && EqualityHelper.areEqual(currentPlaylist.folder, playlist.folder)
                                && EqualityHelper.areEqual(currentPlaylist.shuffleMode, playlist.shuffleMode)
                                && EqualityHelper.areEqual(currentPlaylist.name, playlist.name)
                                && EqualityHelper.areEqual(currentPlaylist.repeatMode, playlist.repeatMode)
                                && EqualityHelper.areEqual(currentPlaylist.description, playlist.description)
                                && EqualityHelper.areEqual(currentPlaylist.items, playlist.items)
                                && EqualityHelper.areEqual(currentPlaylist.id, playlist.id));
                            if (!playlistsMatch) {
                                // A service playlist that does not match at all leaves the
                                // labelled block, so the service keeps its own playlist.
                                if (!currentPlaylist.matches(playlist)) {
                                    // The service plays another playlist; leave it alone
                                    break sync;
                                }
                                // Rebuild playlist's current index, for other reasons of equality
                                int currentIndex = currentPlaylist.getCurrentIndex();
                                // The service playlist's index is trusted only when it points at
                                // the item that is actually playing. Otherwise the new list is
                                // searched for that item.
                                if ((currentIndex == -1) || !EqualityHelper.areEqual(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                    // Find the item in the new playlist
                                    AudioItem serviceItem = audioService.getCurrentItem();
                                    if (serviceItem != null) {
                                        if ((playlist.items != null) && (serviceItem != null)) {
                                            currentIndex = -1;
                                            int len = playlist.items.size();
                                            int i = 0;
                                            AudioItem item = null;
                                            while ((i < len)) {
                                                item = playlist.items.get(i);
                                                if (serviceItem.equals(item)) {
                                                    currentIndex = i;
                                                    break;
                                                }
                                                i += 1;
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                        // Falls back to matching by uri when no item in the new
                                        // list equals the service's item.
                                        if (currentIndex == -1) {
                                            // Try another way
                                            currentIndex = playlist.indexOf(serviceItem.uri);
                                        }
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                // An index that was not found leaves the new playlist's current
                                // index as it was built.
                                if (playlist.isValidIndex(currentIndex)) {
                                    playlist.setCurrentIndex(currentIndex);
                                }
                            }
                            // The service's playback state is copied so that the list shows
                            // playing or paused rows correctly.
                            playlist.state = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    bindEpisodeAdapter();
                    // A loaded playlist is written back at once. The expanded path does not do
                    // this, because that request already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Uses the match computed against the old playlist, so the service gets the
                    // new playlist even when the labelled block skipped it.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidate the options menu
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist file that could not be loaded is rebuilt by expansion, which also
                // shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the current playlist with this one
                boolean matches = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast23871_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync: if ((audioService != null) && (playlist != null)) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            boolean playlistsMatch = (playlist == currentPlaylist) ||
                                (EqualityHelper.areEqual(currentPlaylist.createdTime, playlist.createdTime)
                                && EqualityHelper.areEqual(currentPlaylist.detailClass, playlist.detailClass)
                                && EqualityHelper.areEqual(currentPlaylist.updateMode, playlist.updateMode)
                                && EqualityHelper.areEqual(currentPlaylist.folder, playlist.folder)
                                && EqualityHelper.areEqual(currentPlaylist.shuffleMode, playlist.shuffleMode)
                                && EqualityHelper.areEqual(currentPlaylist.name, playlist.name)
                                && EqualityHelper.areEqual(currentPlaylist.repeatMode, playlist.repeatMode)
                                && EqualityHelper.areEqual(currentPlaylist.description, playlist.description)
                                && EqualityHelper.areEqual(currentPlaylist.items, playlist.items)
                                && EqualityHelper.areEqual(currentPlaylist.id, playlist.id));
                            // Same reconciliation as for PLAYLIST_LOADED: an unrelated service
                            // playlist is left alone, and otherwise the index is rebuilt from the
                            // service's current item.
                            if (!playlistsMatch) {
                                if (!currentPlaylist.matches(playlist)) {
                                    // The service plays another playlist; leave it alone
                                    break sync;
                                }
                                // Rebuild playlist's current index, for other reasons of equality
                                int currentIndex = currentPlaylist.getCurrentIndex();
                                if ((currentIndex == -1) || !EqualityHelper.areEqual(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                    // Find the item in the new playlist
                                    AudioItem serviceItem = audioService.getCurrentItem();
                                    if (serviceItem != null) {
                                        if ((playlist.items != null) && (serviceItem != null)) {
                                            currentIndex = -1;
                                            int len = playlist.items.size();
                                            int i = 0;
                                            AudioItem item = null;
                                            while ((i < len)) {
                                                item = playlist.items.get(i);
                                                if (serviceItem.equals(item)) {
                                                    currentIndex = i;
                                                    break;
                                                }
                                                i += 1;
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                        if (currentIndex == -1) {
                                            // Try another way
                                            currentIndex = playlist.indexOf(serviceItem.uri);
                                        }
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                if (playlist.isValidIndex(currentIndex)) {
                                    playlist.setCurrentIndex(currentIndex);
                                }
                            }
                            playlist.state = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    bindEpisodeAdapter();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidate the options menu
                    supportInvalidateOptionsMenu();
                }
                // Expansion has finished whether or not a playlist came back, so the spinner is
                // hidden in both cases.
                hideRefreshProgress();
            } else if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev459376.app636508.Podcast23871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev459376.app636508.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws when the status string names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Receives the ringtone service's success and error broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app636508.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev459376.app636508.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
