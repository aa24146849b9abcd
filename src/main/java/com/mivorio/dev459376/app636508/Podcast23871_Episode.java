/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, AudioService and AudioCacheService, plus three broadcast receivers.
 * onStart loads the playlist, shows the track, binds both services and registers the receivers;
 * onStop saves the cache, unbinds and unregisters, so each start/stop pair sets up and tears down
 * exactly once. Service callbacks, broadcasts and menu actions all feed a few helpers (showTrack,
 * refreshPlaybackUi, setStatusState, updateDownloadItems, updatePlayPauseButtons) that keep the
 * seek bar, status text, buttons and menu items in step. Most decisions compare the service's
 * playlist and current index with the activity's own playlist and trackIndex to tell whether the
 * shown track is the one the service is handling.
 */
package com.mivorio.dev459376.app636508;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode; its state lives in plain fields that the service callbacks,
 * receivers and menu handlers all read and write on the main thread.
 */
public class Podcast23871_Episode extends MivorioActivity {
	/**
	 * Shared by every instance; this class only uses it to answer isParentReachable.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	/**
	 * Position of this screen's class name in the activity_000_classes array, found once in
	 * onCreate; stays -1 when no entry matches and is passed to AppInfo.getActivityName in
	 * showTrack.
	 */
	int activityIndex = -1;
	/**
	 * Posts the delayed status restore after a cached file is deleted; bound to the thread that
	 * builds the activity.
	 */
	private final Handler handler = new Handler();

	// Audio fields
	private int themeColor = -1 ^ 0x20000000;
	/**
	 * Container around the play and pause buttons; its click listener is swapped between the two
	 * listeners below so tapping the whole area toggles playback.
	 */
	private View buttonsView;
	private ImageButton playButton;
	/**
	 * Built once so updatePlayPauseButtons can reattach the same instances instead of creating new
	 * listeners on every state change.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private ImageButton pauseButton;
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * True only after onServiceConnected received a non-null AudioService; together with
	 * audioBindRequested it decides whether onStop must unbind.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set as soon as the cache connection reports in, even when the service reference turns out
	 * null.
	 */
	private boolean cacheServiceBound;
	/**
	 * Marks a bind call whose callback has not arrived yet, so onStart and startAudio do not bind
	 * twice.
	 */
	private boolean audioBindRequested;
    /**
     * Live reference to the bound audio service; null before connection, after disconnection and
     * after onStop, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Receives the AudioService binding; on connect it reconciles the activity's playlist with the
     * service's before any playback command is sent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        // Runs on the main thread once bindService succeeds, either from onStart or from
        // startAudio.
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Called when the connection with the service is established
            ServiceBinder binderBridge = (ServiceBinder)service;
            // The binder only carries a reference to the service; when that yields null the
            // activity stays unconnected and nothing below runs.
            audioService = (AudioService) binderBridge.serviceRef.get();
            
            if(audioService != null)
            {
            	audioServiceConnected = true;
            	// Refresh first so the seek bar and buttons reflect what the service is already
            	// doing before the playlist is reconciled.
            	refreshPlaybackUi();
                
                boolean newPlaylist = false;
                // Two cases follow: with a playlist of our own we may hand it to the service;
                // without one we may adopt the service's playlist instead.
                if(playlist != null)
                {
                    // Hand our playlist to the service unless it already has it or is busy with another one
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // A non-empty service playlist is replaced only when it is the same list or
                    // when it is idle.
                    if(existingPlaylist != null && existingPlaylist.size() != 0)
                    {
                        // Adopting the service's instance means later getCurrentIndex and
                        // getCurrentItem calls read the live playback position rather than a stale
                        // copy.
                        if(playlist.matches(existingPlaylist))
                        {
                            // Use the existing playlist if it's the same
                            playlist = existingPlaylist;
                        }
                        else if(existingPlaylist.state != AudioService.PlaybackState.Preparing && 
                        		existingPlaylist.state != AudioService.PlaybackState.Playing &&
                        		existingPlaylist.state != AudioService.PlaybackState.Paused)
                        {
                        	newPlaylist = true;
                        }
                    }
                    else
                    {
                    	// An empty or missing service playlist is always replaced by ours.
                    	newPlaylist = true;
                    }
                    
                    if(newPlaylist)
                    {
                        // The player type is set together with the playlist so broadcasts from the
                        // service carry type 2, which AudioServiceReceiver requires before acting.
                        audioService.setPlaylist(playlist);
                        // Cached remote file player
                        audioService.playerType = 2;
                    }
                    
                    // Menu visibility depends on audioService, which was null until now, so
                    // onPrepareOptionsMenu must run again.
                    supportInvalidateOptionsMenu();
                    
                    if(audioService != null)            
                    {
                        // If the audioservice's current index the same as our current index...
                        int playlistIndex = playlist.getCurrentIndex();
                        // Only when the service sits on the track shown here does its paused state
                        // matter to this screen.
                        if(playlistIndex == trackIndex)
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if(state == AudioService.PlaybackState.Paused)
                            {
                                // Match our playlist track with theirs in case ours may be paused (so we show the right status image)
                                AudioItem ourCurrentItem = playlist.getCurrentItem();
                                AudioItem theirCurrentItem = audioService.getCurrentItem();
                                // Comparing items as well as indices avoids blinking the time when
                                // a different list happens to be paused at the same index.
                                if (ourCurrentItem != null && ourCurrentItem.equals(theirCurrentItem))
                                {
                                    startBlink();
                                }
                            }
                        }
                    }          
                }
                else
                {
                    // Get the playing playlist from the service
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // Without a playlist of our own, the service's list is adopted only when it
                    // was started by player type 2 and by this activity class.
                    if(existingPlaylist != null && existingPlaylist.size() > 0)
                    {
                    	if(audioService.playerType == 2)
                    	{
                            String myClassName = Podcast23871_Episode.this.getClass().getName();
                            // Accepts either an exact class name match or a name containing the
                            // recorded fragment.
                            if(myClassName.equals(existingPlaylist.activityClassName) || myClassName.contains(existingPlaylist.activityClassFragment))
                            {
                        		// The service is playing this activity's playlist, so show its current track
		                    	playlist = existingPlaylist;
	                        	showTrack(playlist.getCurrentIndex());
                            }
                    	}
                    }
                }
            }
        }

        // Only called when the service process goes away; audioBindRequested is left set so onStop
        // still unbinds the connection.
        public void onServiceDisconnected(ComponentName className) 
        {
            // Unexpectedly lost the service connection.
        	audioServiceConnected = false;
            audioService = null;
        }
    };

    // Cache Service fields
    private AudioCacheService cacheService;
    /**
     * Receives the AudioCacheService binding; on connect it loads the cache file and brings
     * status, position and menu items up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Runs on the main thread after the bindService call in onStart.
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            ServiceBinder binderBridge = (ServiceBinder)service;
            cacheService = (AudioCacheService) binderBridge.serviceRef.get();
            // Marked bound before the null check so onStop unbinds even when the service reference
            // came back empty.
            cacheServiceBound = true;
            
            if(cacheService != null)
            {
                // Loading is asynchronous; AudioCacheServiceReceiver handles the LOADED broadcast
                // for this same file name by refreshing the download items.
                cacheService.requestFile("Podcast23871_cache.dat");
                
                if(playlist != null)
                {
                    // The track shown on screen, which can differ from the playlist's current
                    // (playing) item.
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        // Make sure our status is up to date
                        refreshStatusState(item.uri);
                        
                        // Restore the cached position for this file
                        boolean restorePosition = true;
                        // Restoring the saved position would fight the live position that
                        // refreshPlaybackUi and progressUpdater show for the active track.
                        if(audioService != null)
                        {
                            // If the audioservice is playing (or had been playing) the current track then don't restore its position
                            Playlist audioPlaylist = audioService.getPlaylist();
                            // Both checks are needed: the same index on a different playlist is a
                            // different episode.
                            if(playlist.matches(audioPlaylist) && audioService.getCurrentTrackIndex() == trackIndex)
                            {
                                restorePosition = false;
                            }
                        }
                        
                        if(restorePosition)
                        {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    
                    // Download, cancel and delete items depend on cacheService, which was null
                    // when the menu was first prepared.
                    updateDownloadItems();
                }
            }
        }

        // Dropping the reference makes all cache-dependent helpers fall back to their no-cache
        // behaviour.
        public void onServiceDisconnected(ComponentName className) 
        {
        	cacheServiceBound = false;
            cacheService = null;
        }
    };

    // Audio fields
    private AudioServiceReceiver audioReceiver;
    /**
     * Looked up lazily by getSeekBar, replaced in refreshPlaybackUi, and cleared in onStop so the
     * progress loop stops rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by the blink task on each run; decides whether the current-time view is shown or
     * hidden on that run.
     */
    private boolean timeColonVisible;
    
    // Download fields
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Download progress bar, found lazily in the receivers and hidden when a download finishes, is
     * cancelled or fails.
     */
    private ProgressBar downloadProgress;

    // Cache fields
    private static boolean downloadEnabled = true;
    private AudioCacheServiceReceiver cacheReceiver;

    // Data fields
	private Playlist playlist;
	/**
	 * Index of the episode shown, or -1 before any track is shown; set only in showTrack and saved
	 * under "Track" for recreation.
	 */
	private int trackIndex = -1;
	
	// Menu fields
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Private and never set to true here, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array that onCreate searches to compute activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" style name.
		return themeHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		// Every findViewById in this class expects views from this layout.
		setContentView(R.layout.audio_episode_main);
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The base class runs first; the views below are looked up afterwards.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23871_activity_title);

        // Setup the click listeners for the play and pause buttons
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
	        playButton.setOnClickListener(playListener);
	        // Long pressing the play, pause or button area opens the menu built in
	        // onCreateContextMenu.
	        registerForContextMenu(playButton);
        }
        
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
	        pauseButton.setOnClickListener(pauseListener);
	        registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
	        registerForContextMenu(buttonsView);
        }
        
        // Find this activity's position in the activity list
        if(activityIndex == -1)
        {
            int[] resourceArrayIds = new int[] { R.array.activity_000_classes };
            int index = -1;
            // The outer loop covers the single array in resourceArrayIds and stops as soon as an
            // index is found.
            for(int i = 0; i <= 0 && index == -1; i++)
            {
                String className = "com.mivorio.dev459376.app636508.Podcast23871";
                String[] names = getResources().getStringArray(resourceArrayIds[i]);
                
                String myName = getPackageName() + ".";
                for(int position = 0; position < names.length; position++)
                {
                    String classPathName = myName + names[position];
                    if(className.equals(classPathName))
                    {
                        index = position;
                        break;
                    }
                }
            }
            activityIndex = index;
        }

        // The restored trackIndex makes onStart show the same episode again instead of the one in
        // the launching intent.
        if(savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
            {
            	showTrack(trackIndex);
            }
        }
        
        // With a playlist but no track yet, show the track from the launching intent
        if(playlist != null && trackIndex == -1)
        {
            Intent startIntent = getIntent();
            if(startIntent != null)
            {
                // TRACK_INDEX defaults to -1 when the intent carries no index.
                int index = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        
        // Assign our container to an AdBanner if ads should be shown
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Make sure the volume control goes to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to take the color from the toolbar theme attribute.
        applyThemeColor(-1);

	}
    
    @Override
    public void onBackPressed()
    {
        // Finishing first guarantees the activity closes rather than relying on the default back
        // handling.
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Called when the activity is reused for a new launch; setIntent makes later getIntent
    	// calls see the new extras.
    	if (intent != null)
    	{
	    	setIntent(intent);
	    	
	    	Playlist newPlaylist = Podcast23871_PlaylistManager.getCurrentPlaylist();
	    	// An absent manager playlist keeps the current one rather than clearing the screen.
	    	if (newPlaylist != null) playlist = newPlaylist;
	    			
	    	int index = intent.getIntExtra("TRACK_INDEX", -1);
	    	
	    	// Without an index the current track stays shown.
	    	if (index != -1) showTrack(index);
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        // -1 is stored when nothing was shown, in which case onStart falls back to the intent's
        // TRACK_INDEX.
        savedInstanceState.putInt("Track", trackIndex);
    }
	
	@Override
	protected void onStart() 
    {
		super.onStart();
		
		// The playlist survives stop/start, so it is only fetched from the manager when none is
		// held yet.
		if(playlist == null)
		{
			// Load the current playlist
			playlist = Podcast23871_PlaylistManager.getCurrentPlaylist();
		}
		
		if(playlist != null)
		{
			// A track already shown, from a saved state, TRACK_CHANGED or the goto action, takes
			// priority over the launching intent.
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				// Show the item selected in the launching intent
				Intent startIntent = getIntent();
				if(startIntent != null)
				{
					int index = startIntent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
        // Get the current default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service and check for existing playlist
		if(!audioServiceConnected && !audioBindRequested)
		{
			// Set before bindService so that a second onStart before onServiceConnected does not
			// bind twice. It is reset only in onStop, which also unbinds a connection still pending.
			audioBindRequested = true;

			// Bind to the service
			Intent bindIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			bindIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive play state messages
		if(audioReceiver == null)
		{
			IntentFilter playIntentFilter = new IntentFilter("com.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
			playIntentFilter.addAction("com.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playIntentFilter.addAction("com.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED");
			playIntentFilter.addAction("com.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED");
			playIntentFilter.addAction("com.mivorio.dev459376.app636508.broadcast.ERROR");
			// The default category is added to each filter alongside its actions.
			playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				registerReceiver(audioReceiver, playIntentFilter);
			}
		}
		
		// Register to receive download messages
		if(downloadReceiver == null)
		{
			IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if(downloadReceiver != null)
			{
				registerReceiver(downloadReceiver, downloadIntentFilter);
			}
		}

		// Register to receive cache messages
		if(cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}
		
		// While the audio binding is still pending audioService is null and this only looks up the
		// seek bar; the connection callback refreshes again once connected.
		refreshPlaybackUi();
	}
	
	@Override
    protected void onResume() 
    {
        super.onResume();
    }
	
	@Override
    protected void onPause() 
    {
        super.onPause();
	}
	
	@Override
	protected void onStop() 
    {
		// Runs the base class first, then saves cache state, releases both bindings and all
		// receivers.
		super.onStop();
		
		// Save cache
		if(cacheService != null)
		{
			cacheService.startSave("Podcast23871_cache.dat");
		}
		else
		{
	        Intent saveIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
	        saveIntent.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", "Podcast23871_cache.dat");
	        startService(saveIntent);
		}
		
		// Clearing both flags lets the next onStart bind again.
		if(audioServiceConnected || audioBindRequested)
		{
			// Clean up connection to the service when we close
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Also releases a cache binding that never completed.
		if(cacheServiceBound || cacheServiceBinding)
		{
			// Clean up connection to the service when we close
            unbindService(cacheConnection);
		    cacheServiceBound = false;
		    cacheServiceBinding = false;
            cacheService = null;
		}

		// Unregistering stops broadcasts from touching views while the activity is stopped.
		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if(cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// With seekBar null, progressUpdater does nothing and stops reposting itself; both views
		// are found again on demand after the next start.
		statusText = null;
		seekBar = null;
    }

	/**
	 * Follows AudioService broadcasts: playback state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
		    String action = intent.getAction();
		    
		    // STATE_CHANGED carries the state name, the player type and the item the state refers
		    // to.
		    if ("com.mivorio.dev459376.app636508.broadcast.STATE_CHANGED".equals(action))
		    {
		    	String state = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.STATE");
		    	int playerType = intent.getIntExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 0);
		    	AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev459376.app636508.extra.CURRENT_ITEM");
		    	
		    	// Just check to make sure the track that changed state is currently our track
		    	if(playerType == 2 && 
		    			playlist != null && 
		    			currentItem != null && 
		    			playlist.getCurrentIndex() == trackIndex && 
		    			currentItem.equals(playlist.getCurrentItem()))
		    	{
		    		// The state string is converted to the enum once and reused for the branches
		    		// below.
		    		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
			    	// The pause button shows only while Playing; every other state shows play.
			    	updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
			    	if(playbackState == AudioService.PlaybackState.Playing)
			    	{
			    		// Refreshing here also restarts the one-second progress loop.
			    		refreshPlaybackUi();
			    		stopBlink();

	                    // A known cache state wins over the generic PLAYING label; e.g. a cached
	                    // STREAMING state is shown as is, and NONE falls back to PLAYING.
	                    CacheItem.CacheState newState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusState(newState);
			    	}
			    	else if(playbackState == AudioService.PlaybackState.Paused)
			    	{
			    		// The blinking current time marks a paused track.
			    		startBlink();

	                    setStatusState(CacheItem.CacheState.PAUSED);
			    	}
			    	else if(playbackState == AudioService.PlaybackState.Stopped)
			    	{
			    		// Progress goes back to zero on stop; the status falls back to STOPPED
			    		// only when the cache has no state for the file.
			    		resetProgress();
			    		stopBlink();

	                    CacheItem.CacheState newState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusState(newState);
			    	}
			    	else if (playbackState == AudioService.PlaybackState.Preparing)
			    	{
			    		// "Buffering" is shown only for downloadable items that are not yet in the
			    		// cache; cached files start without it.
			    		stopBlink();

                        if(playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null && item.isDownloadable())
                            {
                                boolean inCache = false;
                                if(cacheService != null)
                                {
                                    inCache = cacheService.isCached(item.uri);
                                }
                                
                                if(!inCache)
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
			    	}
			    	// The goto item is reconsidered only when playback actually starts.
			    	if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
			    	{
			    		updateGotoItem();
			    	}
		    	}
		    	else
		    	{
			    	// A state change for another player, list or track means the shown track is
			    	// not playing, so its UI is reset.
			    	resetProgress();
			    	updatePlayPauseButtons(false);
		    		stopBlink();
		    	}
		    }
		    else if ("com.mivorio.dev459376.app636508.broadcast.POSITION_CHANGED".equals(action))
		    {
		    	// Position updates are matched by file, so they apply to the shown track even when
		    	// the indices differ.
		    	String file = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILE");
		    	if(isCurrentFile(file))
		    	{
	    			int position = intent.getIntExtra("com.mivorio.dev459376.app636508.extra.SEEK_POSITION", 0);
	    			// The bar's range was set by showTrack or refreshPlaybackUi; the position is
	    			// applied directly against that range.
	    			if(getSeekBar() != null)
	    			{
	    				seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.formatTime(position));
	    			}
	    			// Saving every reported position lets restoreSavedProgress and
	    			// refreshPlaybackUi show it after the activity returns.
	    			if(cacheService != null)
	    			{
	    				cacheService.setPosition(file, position);
	    			}
		    	}
		    }
		    else if ("com.mivorio.dev459376.app636508.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		    {
		    }
		    else if ("com.mivorio.dev459376.app636508.broadcast.TRACK_CHANGED".equals(action))
		    {
		    	// Follows the service to its new track; e.g. the service advances from 2 to 3
		    	// while 2 is shown, so showTrack(3) updates the screen.
		    	int newIndex = intent.getIntExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", -1);
		    	if(newIndex != trackIndex)
		    	{
		    		showTrack(newIndex);
		    	}
		    }
		    else if ("com.mivorio.dev459376.app636508.broadcast.ERROR".equals(action))
		    {
		    	// An error is shown only while the audio service is bound.
		    	if(audioService != null)
		    	{
                    setStatusState(CacheItem.CacheState.ERROR);
		    	}
		    }
	    }
	}
	
	/**
	 * Starts playback with the preference-driven mode read in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener 
	{
	    @Override
	    public void onClick(View v)
	    {
	    	play(playMode);
	    }
	}

	/**
	 * pausePlayback only acts when the shown track is the active one.
	 */
	private class PauseClickListener implements View.OnClickListener 
	{
	    @Override
	    public void onClick(View v)
	    {
	    	pausePlayback();
	    }
	}

	/**
	 * Follows AudioCacheService broadcasts; apart from LOADED, each action is handled only when
	 * its file matches the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
    		String action = intent.getAction();
    		// Only the load of this screen's cache file refreshes the menu.
    		if("com.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED".equals(action))
    		{
    			String filename = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
    			if(filename != null && filename.equals("Podcast23871_cache.dat"))
    			{
    				updateDownloadItems();
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADING".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			// Empty or missing URLs are skipped before comparing, since getCurrentFile returns
    			// "" when nothing is shown.
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
                        updateDownloadItems();
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED".equals(action)
    				|| "com.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
    		            if(downloadProgress == null)
    		            {
    		            	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    		            }
    		            if(downloadProgress != null)
    		            {
    		            	downloadProgress.setVisibility(View.GONE);
    		            }
    		            updateDownloadItems();
    		            
    		            // The activity asks for autoplay through download(..., true) or the
    		            // AUTOPLAY extra; the flag is read back from this broadcast.
    		            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
    		            if(autoPlay)
    		            {
                            // If autoPlay then start autoplaying the item
                            final Intent playIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            
                            // The status is set before the play request so the screen shows
                            // PLAYING while the service starts.
                            setStatusState(CacheItem.CacheState.PLAYING);
                        	
                            // Update the cache with the current playing position and state
                        	if(url != null && cacheService != null && playlist != null)
                        	{
                        		int seekPosition = -1;
                        		if(audioService != null)
                        		{
                                	seekPosition = audioService.getPosition();
                        		}
                        		
                        		// seekPosition stays -1 when the audio service is not bound. The
                        		// two-argument setState then records only the state and
                        		// leaves the saved position alone.
                        		if(seekPosition != -1)
                        		{
	                                cacheService.setPosition(url, seekPosition);
	                                cacheService.setState(url, CacheItem.CacheState.PLAYING);
                        		}
                        		else
                        		{
	                                cacheService.setState(url, CacheItem.CacheState.PLAYING);
                        		}
                        	}
                        	
                            // Plays the shown track with the same player type that the receivers
                            // and service connection check.
                            playIntent.putExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
                            // Starts and, when needed, binds the service in one step.
                            startAudio(playIntent);
    		            }
    		            else
    		            {
	                        // Without autoplay the file is just marked downloaded; the saved
	                        // position is kept so a later play can resume from it.
	                        setStatusState(CacheItem.CacheState.DOWNLOADED);
	                        
                            // Update the cache with the current playing position and state
                        	if(url != null && cacheService != null && playlist != null)
                        	{
                        		int seekPosition = -1;
                        		if(audioService != null)
                        		{
                                	seekPosition = audioService.getPosition();
                        		}
                        		
                        		// The saved position is overwritten only when the audio service
                        		// could report one; otherwise only the state changes.
                        		if(seekPosition != -1)
                        		{
	                                cacheService.setPosition(url, seekPosition);
	                                cacheService.setState(url, CacheItem.CacheState.DOWNLOADED);
                        		}
                        		else
                        		{
	                                cacheService.setState(url, CacheItem.CacheState.DOWNLOADED);
                        		}
                        	}
    		            }
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
                        setStatusText(context.getString(R.string.status_deleted));
                        if(handler != null)
                        {
                        	// Show the real status again after a while
                        	handler.postDelayed(new Runnable()
                        	{
								@Override
								public void run()
								{
                                    if(audioService != null)
                                    {
                                        if(audioService.isPlaying())
                                        {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        }
                                        else if(audioService.isPaused())
                                        {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        }
                                        else if(cacheService != null)
                                        {
                                            setStatusState(cacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    else if(cacheService != null)
                                    {
                                        setStatusState(cacheService.getState(getCurrentFile()));
                                    }
                                    // The menu is refreshed so Delete disappears and Download can
                                    // reappear.
                                    updateDownloadItems();
								}
                        	}, 4500);
                        }
                        // The toast is shown at once, independent of the delayed status restore.
                        Toast.makeText(Podcast23871_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
 	                     setStatusState(CacheItem.CacheState.CANCELLED);
 	                     updateDownloadItems();
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
	    				String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
	    				if(errorMessage != null && errorMessage.length() > 0)
	    				{
	    					setStatusText(context.getString(R.string.error_message, errorMessage));
	    				}
	    				else
	    				{
	                        setStatusState(CacheItem.CacheState.ERROR);
	    				}
	                    updateDownloadItems();
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    		{
    			String file = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILE");
    			
    			if(file != null && file.length() > 0)
    			{
	    			if(file.equals(getCurrentFile()))
	    			{
		    			String statusString = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.STATUS");
		    			if(statusString != null)
		    			{
		    				// The status name is turned into a CacheState and shown as is.
		    				CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
		                    setStatusState(status);
		                    updateDownloadItems();
		    			}
	    			}
    			}
    		}
		}
	}

	/**
	 * Follows FileDownloader broadcasts for progress, cancellation and errors; each is applied
	 * only to the shown track's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
    		String action = intent.getAction();
    		if("com.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
	    				// A total of 0 means the size is unknown.
	    				long progress = intent.getLongExtra("com.mivorio.dev459376.app636508.extra.PROGRESS_BYTES", 0);
	    				long total = intent.getLongExtra("com.mivorio.dev459376.app636508.extra.TOTAL_BYTES", 0);
	    				if(total > 0)
	    				{
		    				// With a known size the text shows received and total amounts, and the
		    				// progress bar tracks them.
		    				setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
		    				
		    				// Both counts go through the same conversion so the bar's max and
		    				// progress share one scale; the bar hides once progress reaches max,
		    				// e.g. equal converted values give GONE.
		    				int intProgress = TimeFormatter.toProgress(progress);
		    				int intTotal = TimeFormatter.toProgress(total);
	    	    			if(downloadProgress == null)
	    	    			{
	    	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    	    			}
	    	    			if(downloadProgress != null)
	    	    			{
	    	    				downloadProgress.setMax(intTotal);
	    	        			downloadProgress.setProgress(intProgress);
	    	    				downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
	    	    			}
	    				}
	    				else
	    				{
	    					// With an unknown size only the received amount is shown and the
	    					// progress bar is left untouched.
	    					setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
	    				}
	    				updateDownloadItems();
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
    					setStatusState(CacheItem.CacheState.CANCELLED);
    	    			if(downloadProgress == null)
    	    			{
    	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	    			}
    	    			if(downloadProgress != null)
    	    			{
    	    				downloadProgress.setVisibility(View.GONE);
    	    			}
	    				updateDownloadItems();
    				}
    			}
    		}
    		else if("com.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR".equals(action))
    		{
    			String url = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
    			if(url != null && url.length() > 0)
    			{
    				if(url.equals(getCurrentFile()))
    				{
	    				String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
	    				if(errorMessage != null && errorMessage.length() > 0)
	    				{
	    					setStatusText(context.getString(R.string.error_message, errorMessage));
	    				}
	    				else
	    				{
	    					setStatusState(CacheItem.CacheState.ERROR);
	    				}
	    				
    	    			if(downloadProgress == null)
    	    			{
    	    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	    			}
    	    			if(downloadProgress != null)
    	    			{
    	    				downloadProgress.setVisibility(View.GONE);
    	    			}
	    				updateDownloadItems();
    				}
    			}
    		}
		}
	}
	
    /**
     * Builds the options menu and keeps references to the items whose visibility changes with
     * playback and cache state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {    	
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
    	// shareEnabled is never set in this class, so the else branch runs and the share item is
    	// removed.
    	if(shareEnabled)
    	{
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
    	}
    	else
    	{
			menu.removeItem(R.id.share);
    	}
    	
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Runs each time the menu is prepared, including after every supportInvalidateOptionsMenu
     * call, and recomputes all conditional items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoCurrentItem != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Shown only when the service holds our playlist, has a current track, and that
                // track is not the one shown; e.g. playing 4 while 2 is shown makes it visible.
                gotoCurrentItem.setVisible(isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // Without downloads, a bound cache service or a playlist, all three cache items are
        // hidden.
        if(downloadEnabled && cacheService != null && playlist != null)
        {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = false;
            // An item counts as downloadable here only while it is not yet cached.
            if(item != null && item.isDownloadable() && !cacheService.isCached(url))
            {
                isDownloadable = true;
            }
            
            if(downloadItem != null)
            {
                // Download needs a startable state; cancel needs a queued or running download.
                downloadItem.setVisible(isDownloadable && canStartDownload(url));
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if(deleteItem != null)
            {
                // Delete depends only on the file being cached, not on the download state.
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options menu; the rewind, stop, download and delete cases mirror context items
     * 18, 17, 12 and 19.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch(item.getItemId()) 
        {
        case R.id.preferences:
            Intent prefsActivity = new Intent(this, PodcastPreferences.class);
            startActivity(prefsActivity);
            return true;
            
        case R.id.stop:
        	// Stop is sent only when the service holds our playlist, so another list's playback is
        	// left alone.
        	if(isPlaylistPlaying())
        	{
		    	final Intent stopIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    	startService(stopIntent);
        	}
        	return true;
        	
        // With the cache bound the download is requested directly; otherwise a DOWNLOAD intent
        // without autoplay starts the service.
        case R.id.download:
		    if(cacheService != null)
		    {
		        cacheService.download(getCurrentFile(), false, false);
		    }
		    else
		    {
		        Intent downloadIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFile());
		        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
	            startService(downloadIntent);
		    }
            return true;
            
        // Cancelling is only possible through the bound service; there is no intent fallback.
        case R.id.cancel_download:
		    if(cacheService != null)
		    {
		        cacheService.cancelDownload(getCurrentFile());
		    }
		    return true;
		    
        // Jumps the screen to the track the playlist reports as current.
        case R.id.goto_current_track:
		    if(playlist != null)
		    {
		        // If we have a playlist and have a track index then make sure it is visible
                int newIndex = playlist.getCurrentIndex();
                if(newIndex != -1)
                {
                	showTrack(newIndex);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
		    }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

		    return true;

        // isPlaylistPlaying has already checked audioService, so seekTo is safe to call here.
        case R.id.rewind:
        	if(isPlaylistPlaying())
        	{
        		audioService.seekTo(0);

        		// Set the position to zero in the cache
                if(cacheService != null && playlist != null)
                { 
                	// The zero position is saved for the playlist's current item, which is the
                	// playing one and may differ from the shown track.
                	AudioItem currentItem = playlist.getCurrentItem();
                	if(currentItem != null)
                	{
                		cacheService.setPosition(currentItem.uri, 0);
                	}
                }

        		if(getSeekBar() != null)
        		{
        			// The bar is reset only when the shown track is the active one, so a different
        			// shown track keeps its own position.
        			if(isCurrentTrackActive())
        			{
	        			seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
        			}
        		}
        	}
        	return true;

        case R.id.delete:
		    if(cacheService != null)
		    {
		        cacheService.deleteCachedFile(getCurrentFile());
		    }
		    else
		    {
		        Intent deleteIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        deleteIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFile());
	            startService(deleteIntent);
		    }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu each time it opens; items 11 to 19 are handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if(menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Without the cache service or a playlist there is nothing to offer yet
            if(cacheService != null && playlist != null)
            {
                // if the item can still be downloaded then offer the download options
                AudioItem item = playlist.getItem(trackIndex);
                // This branch covers remote files not yet in the cache; cached or non-downloadable
                // items use the plain player options below.
                if(item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile()))
                {
                    if(downloadEnabled)
                    {
	                    // Both download entries appear only when no download is queued or running
	                    // and the state allows a new one.
	                    if(!isQueuedOrDownloading(getCurrentFile()))
	                    {
	                    	if(canStartDownload(getCurrentFile()))
	                    	{
	                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
	                    	}
	                    }
                    }
                    if(isQueuedOrDownloading(getCurrentFile()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean menuHasStreamItem = false;
                    if(cacheService != null)
                    {
                        CacheItem.CacheState status = cacheService.getState(getCurrentFile());
                        
                        if(status != CacheItem.CacheState.STREAMING && 
                        		status != CacheItem.CacheState.DOWNLOADING && 
                        		status != CacheItem.CacheState.DOWNLOADED &&
                        		status != CacheItem.CacheState.PLAYING && 
                        		status != CacheItem.CacheState.PAUSED)
                        {
                        	menuHasStreamItem = true;
                        }
                    }
                    if(menuHasStreamItem)
                    {
                    	addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    
                    // isCurrentTrackActive confirms audioService is non-null before isPlaying is
                    // called.
                    if(isCurrentTrackActive())
                    {
		            	if(audioService.isPlaying())
		            	{
		                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		            	}
                    }
                    if(isCurrentTrackActive())
                    {
		            	if(audioService.isPlaying() || audioService.isPaused())
		            	{
		                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		            	}
                    }
                }
                else
                {
                    // Otherwise just use the normal player logic
                    if(audioService != null)
                    {
	                    // Play is offered unless the shown track is the one currently playing.
	                    if(!(isCurrentTrackActive() && audioService.isPlaying()))
	                    {
	                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
	                    }
	                    if(isCurrentTrackActive())
	                    {
			            	if(audioService.isPlaying())
			            	{
			                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			            	}
	                    }
	                    if(isCurrentTrackActive())
	                    {
			            	if(audioService.isPlaying() || audioService.isPaused())
			            	{
			                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			            	}
	                    }
                    }
                    else
                    {
                    	// Here audioService is null, so isCurrentTrackActive is false, isPlaying
                    	// is never called and Play is always added.
                    	if(!(isCurrentTrackActive() && audioService.isPlaying()))
                    	{
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    	}
                    }
                }
                
                // The seekBar field may not have been looked up yet, in which case no rewind entry
                // appears.
                if(seekBar != null)
                {
                    if(seekBar.getProgress() > 0)
                    {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                
                // Delete is offered whenever the file is cached, in either branch above.
                if(cacheService.isCached(getCurrentFile()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Handles the ids added by onCreateContextMenu; unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case 11: // Download and play
		    if(cacheService != null)
		    {
		        // The third argument asks for playback once the download finishes.
		        cacheService.download(getCurrentFile(), false, true);
		    }
		    else
		    {
		        Intent downloadIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFile());
		        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", true);
	            startService(downloadIntent);
		    }
            return true;
        
        case 12: // Download
		    if(cacheService != null)
		    {
		        cacheService.download(getCurrentFile(), false, false);
		    }
		    else
		    {
		        Intent downloadIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFile());
		        downloadIntent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
	            startService(downloadIntent);
		    }
        	return true;

        case 13: // Cancel Download
		    if(cacheService != null)
		    {
		        cacheService.cancelDownload(getCurrentFile());
		    }
		    return true;
		    
        case 14: // Stream
        	// Streams even when the preferred play mode would download first.
        	play(PlayMode.STREAM);
            return true;
            
        case 15: // Play
        	play(playMode);
            return true;
            
        case 16: // Pause
        	// Pause is applied only to the active track, matching the condition pausePlayback
        	// checks itself.
        	if(isCurrentTrackActive())
        	{
        		pausePlayback();
        	}
            return true;
        
        case 17: // Stop
        	if(isPlaylistPlaying())
        	{
		    	final Intent stopIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    	startService(stopIntent);
        	}
            return true;
            
        case 18: // Rewind
        	if(isPlaylistPlaying())
        	{
        		// isPlaylistPlaying has already checked audioService here too.
        		audioService.seekTo(0);

        		// Set the position to zero in the cache
                if(cacheService != null && playlist != null)
                { 
                	AudioItem currentItem = playlist.getCurrentItem();
                	if(currentItem != null)
                	{
                		cacheService.setPosition(currentItem.uri, 0);
                	}
                }
                
        		if(getSeekBar() != null)
        		{
        			if(isCurrentTrackActive())
        			{
	        			seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
        			}
        		}
        	}
            return true;
            
        case 19: // Delete
		    if(cacheService != null)
		    {
		        cacheService.deleteCachedFile(getCurrentFile());
		    }
		    else
		    {
		        Intent deleteIntent = new Intent("com.mivorio.dev459376.app636508.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        deleteIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", getCurrentFile());
	            startService(deleteIntent);
		    }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }
    

    // Audio methods
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Looks the bar up once and caches it; onStop clears the cache so the next call finds it
     * again.
     */
    private SeekBar getSeekBar()
    {
    	if(seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	return seekBar;
    }
    
    // Returns the cache's state for the file, or the fallback if the cache doesn't know it
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState state;
        if(cacheService != null)
        {
            state = cacheService.getState(file);
        }
        else
        {
            state = CacheItem.CacheState.NONE;
        }
        return state == CacheItem.CacheState.NONE ? fallback : state;
    }
    
	/**
	 * False without a bound cache; otherwise true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so e.g. CANCELLED or ERROR allow a new download.
	 */
	private boolean canStartDownload(String file)
	{
		boolean result = false;
		
		if(cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getState(file);
			if(!(status == CacheItem.CacheState.QUEUED || 
					status == CacheItem.CacheState.DOWNLOADING || 
					status == CacheItem.CacheState.DOWNLOADED || 
					status == CacheItem.CacheState.PLAYING))
			{
				result = true;
			}
		}
		
		return result;
	}
	
    /**
     * False without a bound cache; true only for QUEUED and DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        boolean result = false;
        if(cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getState(file);
            if(status == CacheItem.CacheState.QUEUED || 
            		status == CacheItem.CacheState.DOWNLOADING)
            {
                result = true;
            }
        }
        return result;
    }
    
	/**
	 * True whenever the bound service holds a playlist matching ours, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * An empty or null file never matches, even when getCurrentFile also returns "".
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * True only when the service holds our playlist and its current index equals the shown track.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getCurrentTrackIndex() == trackIndex;
	}
	
	/**
	 * The cache is marked PAUSED before the PAUSE intent so the saved state matches what the
	 * service is told.
	 */
	private void pausePlayback()
	{
		if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getCurrentTrackIndex() == trackIndex)
		{
            if(cacheService != null)
            {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
		    startService(new Intent("com.mivorio.dev459376.app636508.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Local and embedded files play directly; remote downloadable non-live files play from the
	 * cache, stream, or download first; other remote items only get the playlist handed to the
	 * service.
	 */
	private void play(PlayMode mode)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service is given our playlist and asked to play before the intent arrives, so
			// the PLAY intent's index refers to this list.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayRequested(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				if(!item.isLocalFile() && !item.isEmbeddedFile())
				{
					if(!item.type.isLiveStream() && item.isDownloadable())
					{
						if(cacheService != null)
						{
							// A cached copy is played regardless of the requested mode.
							if(cacheService.isCached(item.uri))
							{
								// Play the cached copy
								Intent playIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
								// Starting from the seek bar lets a position dragged while
								// stopped, or restored from the cache, be honoured; the same value
								// is saved back to the cache.
								int seekTo = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev459376.app636508.extra.SEEK_TO", seekTo);
								cacheService.setPosition(item.uri, seekTo);
								// STREAMING is kept when the service is already streaming this
								// file; otherwise the status reads PLAYING.
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								{
									setStatusState(CacheItem.CacheState.STREAMING);
								}
								else
								{
									setStatusState(CacheItem.CacheState.PLAYING);
								}
								startAudio(playIntent);
							}
							else if(mode == PlayMode.STREAM)
							{
								// Stream the remote file
								Intent playIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev459376.app636508.extra.SEEK_TO", seekTo);
								cacheService.setPosition(item.uri, seekTo);
								// The reverse case: a file the service already plays locally keeps
								// PLAYING, and a new stream shows STREAMING.
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
								{
									setStatusState(CacheItem.CacheState.PLAYING);
								}
								else
								{
									setStatusState(CacheItem.CacheState.STREAMING);
								}
								startAudio(playIntent);
							}
							else if(canStartDownload(item.uri))
							{
								// Download first, then play
								String url = item.uri;
								if(url != null && url.length() > 0)
								{
									if(StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setPosition(item.uri, getSeekPosition());
										// download returns false when the request could not be
										// started, which is reported to the user.
										if(!cacheService.download(url, false, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
						{
							// Remote downloadable items cannot be played at all without the cache
							// service.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Play the file directly
					Intent playIntent = new Intent("com.mivorio.dev459376.app636508.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev459376.app636508.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev459376.app636508.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev459376.app636508.extra.SEEK_TO", seekTo);
					if(cacheService != null)
					{
						cacheService.setPosition(item.uri, seekTo);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAudio(playIntent);
				}
			}
		}
	}
	
    /**
     * Fills the episode views for the given index and syncs status, progress, duration, menu and
     * buttons; does nothing when the index has no item.
     */
    private void showTrack(int index)
    {
    	if(playlist != null)
    	{
    		// Get the item specified
    		AudioItem item = playlist.getItem(index);
    		if(item != null)
    		{
    			// trackIndex changes only after getItem returned an item for the index.
    			trackIndex = index;
    			String trackText = item.title;
    			String descriptionText = item.description;
    			String artistText = "";
    			
    			// Make sure the date is formatted in a friendly way
    			String dateString = item.pubDate;
    			String friendlyDateString = dateString;
    			// A parsable date becomes a relative span with minute resolution and abbreviated
    			// units; an unparsable one is shown as the raw text.
    			if(dateString != null && dateString.length() > 0)
    			{
    				Date date = DateParser.parse(dateString);
    				Date now = new Date();
    				if(date != null)
    				{
    					friendlyDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				}
    			}
    			
    			TextView textView = (TextView)findViewById(R.id.title_text);
    			if(textView != null)
    			{
    				textView.setText(trackText);
    			}
    			
    			textView = (TextView)findViewById(R.id.track_text);
                String trackName = null;
    			if(trackIndex != -1 && playlist != null)
    			{
        			// Shown 1-based; e.g. trackIndex 0 in a 12-item playlist passes 1 and 12 to
        			// the x_of_y string.
        			int trackNumber = trackIndex + 1;
    		    	trackName = getString(R.string.x_of_y, Integer.valueOf(trackNumber), Integer.valueOf(playlist.size()));
        			if(textView != null)
        			{
            			textView.setText(trackName);
        				textView.setVisibility(View.VISIBLE);
        			}
    			}
    			else
    			{
        			if(textView != null)
        			{
        				textView.setVisibility(View.GONE);
        			}
    			}
    			
    			textView = (TextView)findViewById(R.id.date_text);
    			// An empty date hides the date view instead of leaving a blank line.
    			if(friendlyDateString != null && friendlyDateString.length() > 0)
    			{
        			if(textView != null)
        			{
        				textView.setText(friendlyDateString);
        				textView.setVisibility(View.VISIBLE);
        			}
    			}
    			else
    			{
        			if(textView != null)
        			{
        				textView.setVisibility(View.GONE);
        			}
    			}
    			
    		    textView = (TextView)findViewById(R.id.description_text);
    		    if(textView != null)
    		    {
    		    	// A missing description shows the no_description text instead.
    		    	if (descriptionText != null)
    		    	{
    		    		textView.setText(descriptionText);
    		    	}
    		    	else
    		    	{
    		    		textView.setText(getString(R.string.no_description));
    		    	}
    		    }
    		    
    		    TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
    		    View artistDivider = (View)findViewById(R.id.artist_line);
    		    textView = (TextView)findViewById(R.id.artist_text);
    		    // artistText is set to "" above and never changed, so this method always hides the
    		    // artist heading, divider and text.
    		    if(artistText.length() > 0)
    		    {
    		    	if(artistTitle != null)
    		    	{
    		    		artistTitle.setVisibility(View.VISIBLE);
    		    	}
    		    	if(artistDivider != null)
    		    	{
    		    		artistDivider.setVisibility(View.VISIBLE);
    		    	}
    		    	if(textView != null)
    		    	{
        		    	textView.setText(artistText);
        		    	textView.setVisibility(View.VISIBLE);
    		    	}
    		    }
    		    else
    		    {
    		    	if(artistTitle != null)
    		    	{
    		    		artistTitle.setVisibility(View.GONE);
    		    	}
    		    	if(artistDivider != null)
    		    	{
    		    		artistDivider.setVisibility(View.GONE);
    		    	}
    		    	if(textView != null)
    		    	{
        		    	textView.setVisibility(View.GONE);
    		    	}
    		    }
    		    
                // Status and saved position come from the cache; refreshStatusState and
                // restoreSavedProgress both do nothing while the cache is not bound.
                refreshStatusState(item.uri);
                
                // Restore the progress
                restoreSavedProgress(item.uri);
                
    		    // Show the duration of the current track
    		    if(item.durationSeconds > 0)
    		    {
    		    	setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));
        			if(getSeekBar() != null)
        			{
        				seekBar.setMax(item.durationSeconds * 1000);
        			}
    		    }
    		    
    		    // Both menu helpers invalidate the menu only when a visibility actually changes.
    		    updateGotoItem();
    		    updateDownloadItems();
    		    
	    		// Uses the same state mapping as the STATE_CHANGED broadcast, but reads the state
	    		// straight from the bound service.
	    		if (audioService != null)
	    		{
	    			updatePlayPauseButtons(audioService.isPlaying());
	                
	                AudioService.PlaybackState playbackState = audioService.getState();
			    	if(playbackState == AudioService.PlaybackState.Playing)
			    	{
			    		refreshPlaybackUi();
			    		stopBlink();

	                    CacheItem.CacheState newState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusState(newState);
			    	}
			    	else if(playbackState == AudioService.PlaybackState.Paused)
			    	{
			    		startBlink();

	                    setStatusState(CacheItem.CacheState.PAUSED);
			    	}
			    	else if(playbackState == AudioService.PlaybackState.Stopped)
			    	{
			    		resetProgress();
			    		stopBlink();

	                    CacheItem.CacheState newState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusState(newState);
			    	}
			    	else if (playbackState == AudioService.PlaybackState.Preparing)
			    	{
			    		stopBlink();

                        if(playlist != null)
                        {
                            // The item is fetched again for the shown track, which trackIndex now
                            // names.
                            item = playlist.getItem(trackIndex);
                            if(item != null && item.isDownloadable())
                            {
                                boolean inCache = false;
                                if(cacheService != null)
                                {
                                    inCache = cacheService.isCached(item.uri);
                                }
                                
                                if(!inCache)
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
			    	}		    			
	    		}
	    		
				StringBuilder builder = new StringBuilder();
				builder.append("Podcast (");
				builder.append(AppInfo.getActivityName(this, activityIndex));
				builder.append(")");
    		}
    	}
    }
    
    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekPosition()
    {
    	int ret = 0;
    	
    	if(getSeekBar() != null)
    	{
    		ret = seekBar.getProgress();
    	}
    	
    	return ret;
    }
    
    /**
     * Returns "" without a playlist or a shown track. The receivers require a non-empty URL before comparing, so ""
     * never matches a broadcast.
     */
    private String getCurrentFile()
    {
        String item = "";
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
        	item = playlist.getItem(trackIndex).uri;
        }
        return item;
    }
    
    /**
     * Leaves the status as it is when the cache is not bound.
     */
    private void refreshStatusState(String file)
    {
        if(cacheService != null)
        {
        	CacheItem.CacheState cacheState = cacheService.getState(file);
            setStatusState(cacheState);
        }
    }
    
    /**
     * Set in onStart just before bindService for the cache and cleared in onStop.
     */
    private boolean cacheServiceBinding;
    /**
     * Applies the same rules as onPrepareOptionsMenu but changes only items whose visibility
     * differs, and invalidates the menu once at the end if anything changed.
     */
    private void updateDownloadItems()
    {
        boolean menuInvalidated = false;
        
        if(cacheService != null && playlist != null)
        {
        	String url = getCurrentFile();
            // Next make sure the cache says it's not already downloaded
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = false;
            if(item != null && item.isDownloadable() && !cacheService.isCached(url))
            {
            	isDownloadable = true;
            }
            
            if(downloadItem != null)
            {
            	boolean oldVisible = downloadItem.isVisible();
            	boolean showDownload = isDownloadable && canStartDownload(url);
            	if(oldVisible != showDownload)
            	{
	            	downloadItem.setVisible(showDownload);
	            	menuInvalidated = true;
            	}
            }
            
            if(cancelDownloadItem != null)
            {
            	boolean oldVisible = cancelDownloadItem.isVisible();
            	// Here Cancel follows only the DOWNLOADING state, while onPrepareOptionsMenu also
            	// counts QUEUED.
            	boolean showCancel = isDownloadable && (cacheService != null && cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING);
            	if(oldVisible != showCancel)
            	{
	            	cancelDownloadItem.setVisible(showCancel);
	            	menuInvalidated = true;
            	}
            }
            
            if(deleteItem != null)
            {
            	boolean oldVisible = deleteItem.isVisible();
            	boolean showDelete = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile());
            	if(oldVisible != showDelete)
            	{
            		deleteItem.setVisible(showDelete);
            		menuInvalidated = true;
            	}
            }
        }
        else
        {
            // Without cache or playlist all three items are hidden, again only when one is
            // visible.
            if(downloadItem != null && downloadItem.isVisible())
            {
            	downloadItem.setVisible(false);
            	menuInvalidated = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
            	cancelDownloadItem.setVisible(false);
            	menuInvalidated = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
            	deleteItem.setVisible(false);
            	menuInvalidated = true;
            }
        }
        
        if(menuInvalidated)
        {
        	supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Hides the goto item unless the service holds our playlist on a different track, and
     * invalidates the menu only when the visibility flips.
     */
    private void updateGotoItem()
    {
        if(gotoCurrentItem != null)
        {
        	boolean visible = true;
            // Only show it when a track is on screen, the service plays our playlist, and it isn't on the shown track
            if(audioService == null || trackIndex == -1 || !isPlaylistPlaying() || (playlist != null && playlist.getCurrentIndex() == trackIndex))
            {
            	visible = false;
            }
        	if(gotoCurrentItem.isVisible() != visible)
        	{
        		gotoCurrentItem.setVisible(visible);
        		supportInvalidateOptionsMenu();
        	}
        }
    }
    
    /**
     * Finds the views lazily, then shows exactly one of play or pause and retargets the button
     * area's click.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	if(playButton == null)
    	{
	        playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if(pauseButton == null)
    	{
	        pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if(buttonsView == null)
    	{
	        buttonsView = (View)findViewById(R.id.buttons);
    	}

        if(buttonsView != null)
        {
    		// Tapping the area pauses while playing and starts playback otherwise.
    		buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
    	if(playButton != null)
    	{
	        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if(pauseButton != null)
    	{
	        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
    
    /**
     * Cached lookup of the status view; onStop clears it so it is found again after restart.
     */
    private TextView statusText;
    private TextView getStatusText()
    {
    	if(statusText == null)
    	{
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	return statusText;
    }
    
    private void setStatusText(String text)
    {
    	if(getStatusText() != null)
    	{
    		getStatusText().setText(text);
    	}
    }
    
    /**
     * STOPPED and READY clear the text; every other state shows its label for this context.
     */
    private void setStatusState(CacheItem.CacheState state)
    {
    	if(getStatusText() != null)
    	{
    		if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
    		{
    			setStatusText("");
    		}
    		else
    		{
	    		setStatusText(state.label(Podcast23871_Episode.this));
    		}
    	}
    }
    
    /**
     * Only positive saved positions are applied; 0 leaves the bar as it is.
     */
    private void restoreSavedProgress(String file)
    {
        if(cacheService != null)
        {
	        int lastPosition = cacheService.getPosition(file);
	        if(lastPosition > 0 && getSeekBar() != null)
	        {
	        	seekBar.setProgress(lastPosition);
	        	setCurrentTimeText(TimeFormatter.formatTime(lastPosition));
	        }
        }
    }
    
    /**
     * Finds the current-time view on first use and caches it, also for the blink task.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text)
    {
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
    }
    
    // Update the time
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // A null seekBar, as after onStop, ends the loop without reposting.
            if(seekBar != null)
            {
            	if(audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            	{
            		boolean isActivePlaylist = false;
            		if(playlist != null && playlist.matches(audioService.getPlaylist()))
            		{
            			isActivePlaylist = true;
            		}

            		boolean isCurrentTrack = false;
            		if(isActivePlaylist && audioService.getCurrentTrackIndex() == trackIndex)
            		{
            			isCurrentTrack = true;
            		}
            		
            		// Updates only when the service's current track is the shown one; otherwise
            		// the loop keeps running without changing the bar.
            		if(isCurrentTrack)
            		{
	            		int sliderPosition = audioService.getPosition();
	                    // Non-positive positions are shown as 0 and "0:00".
	                    if(sliderPosition > 0)
	                    {
		                    seekBar.setProgress(sliderPosition);
		                    setCurrentTimeText(TimeFormatter.formatTime(sliderPosition));
	                    }
	                    else
	                    {
		                    seekBar.setProgress(0);
		                    setCurrentTimeText("0:00");
	                    }
            		}
                    
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
            	}
            }
        }
    };
    
    /**
     * Puts the bar at 0 and the time text at "0:00".
     */
    private void resetProgress()
    {
    	if(seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if(seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }
    
    /**
     * Rebuilds the playback part of the screen from the bound service; without a service only the
     * seek bar lookup happens.
     */
    private void refreshPlaybackUi()
    {
    	// Always looks the bar up again rather than using the cached field, so it also picks up a
    	// bar cleared in onStop.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(seekBar != null)
    	{
    		if(audioService != null)
    		{
        		boolean activePlaylist = false;
        		if(playlist != null && playlist.matches(audioService.getPlaylist()))
        		{
        			activePlaylist = true;
        		}

        		boolean activeTrack = false;
        		if(activePlaylist && audioService.getCurrentTrackIndex() == trackIndex)
        		{
        			activeTrack = true;
        		}

        		// Show the seekbar for the current track
        		if(audioService.isLoaded() && activeTrack)
        		{
	        		seekBar.setMax(audioService.getDuration());
	                int seekPosition = audioService.getPosition();
	                if(seekPosition > 0)
	                {
	    		        seekBar.setProgress(seekPosition);
	    		        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
	                }
	                else
	                {
	    		        seekBar.setProgress(0);
	    		        setCurrentTimeText("0:00");
	                }
	                
	                // A non-positive duration shows "0:00" as the total.
	                int totalTime = audioService.getDuration();
	                if(totalTime > 0)
	                {
	                	setTotalTimeText(TimeFormatter.formatTime(totalTime));
	                }
	                else
	                {
	                	setTotalTimeText("0:00");
	                }
	                
	                // Starts the progress loop only while playing.
	                if(audioService.isPlaying())
	                {
	                	seekBar.postDelayed(progressUpdater, 1000);
	                }
        		}
        		else
        		{
        			// The shown track is not playing, so its position comes from the cache;
        			// without cache or item the bar is simply zeroed.
        			AudioItem currentItem = null;
        			if(playlist != null)
        			{
        				currentItem = playlist.getItem(trackIndex);
        			}
        			if(cacheService != null && currentItem != null)
        			{
        				int seekPosition = cacheService.getPosition(currentItem.uri);
        		        if(seekPosition > 0)
        		        {
        			        seekBar.setProgress(seekPosition);
        			        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        		        }
        		        else
        		        {
        			        seekBar.setProgress(0);
        			        setCurrentTimeText("0:00");
        		        }
        			}
        			else
        			{
        				// Not playing, so reset
        				seekBar.setProgress(0);
        			}
        		}
        		
        		// The listener is reinstalled on every refresh.
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar)
		            {
		            }
		            
		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar)
		            {
		            }
		            
		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		            {
		            	// Only user drags react; a drag seeks the service only on the active
		            	// track, but the position is always saved so a later play starts there
		            	// through getSeekPosition.
		            	if(fromUser && audioService != null)
		            	{
		            		boolean activePlaylist = false;
		            		if(playlist != null && playlist.matches(audioService.getPlaylist()))
		            		{
		            			activePlaylist = true;
		            		}

		            		boolean activeTrack = false;
		            		if(activePlaylist && audioService.getCurrentTrackIndex() == trackIndex)
		            		{
		            			activeTrack = true;
		            		}

		            		if(activeTrack)
		            		{
		            			audioService.seekTo(progress);
		            		}
		                    setCurrentTimeText(TimeFormatter.formatTime(progress));
		                    
		                    if(cacheService != null)
		                    {
		                    	cacheService.setPosition(getCurrentFile(), progress);
		                    }
		            	}
		            }
                });
        		
        		// Show the appropriate buttons for the current playback state
                boolean playing = false;
        		// Counts as playing only when the service plays and is on our playlist and the
        		// shown track.
        		if(audioService.isPlaying())
        		{
        			boolean activePlaylist2 = false;
        			if(playlist != null && playlist != null && playlist.matches(audioService.getPlaylist()))
        			{
        				activePlaylist2 = true;
        			}

        			boolean activeTrack2 = false;
            		if(activePlaylist2 && audioService.getCurrentTrackIndex() == trackIndex)
            		{
            			activeTrack2 = true;
            		}

            		// If our item isn't selected or our item isn't the item that's playing, then we are not currently playing
        			if(activePlaylist2 && activeTrack2)
        			{
        				playing = true;
        			}
        		}
	        	updatePlayPauseButtons(playing);
    		}
    	}
    }
    
    /**
     * The running flag keeps a second call from posting the task twice.
     */
    private void startBlink()
    {
        if(blinkTimer != null)
        {
            BlinkTimer timer = blinkTimer;
            if(!timer.running)
            {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }
    
    /**
     * Requires the current-time view to have been found, and leaves it visible after stopping.
     */
    private void stopBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run of the task flips the current-time view between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
    		new Runnable()
    		{
    			public void run()
    			{
					if(currentTimeView != null)
					{
			            if(timeColonVisible)
			            {
			                currentTimeView.setVisibility(View.VISIBLE);
			            }
			            else
			            {
			                currentTimeView.setVisibility(View.INVISIBLE);
			            }
			            
			            timeColonVisible = !timeColonVisible;
					}
    			}
    		});
    
    /**
     * -1 takes the color from the toolbar theme attribute; any other value is used as is; the play
     * and pause icons are tinted with SRC_IN and five text views get the color.
     */
    private void applyThemeColor(int color)
    {
    	if(color == -1)
    	{
    		// See if we've got a theme color preference
    		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		// When the attribute does not resolve, the previous themeColor is kept.
    		if(themeResId != 0)
    		{
    			themeColor = ThemeUtils.colorOf(ThemeUtils.obtainStyle(this, themeResId));
    		}
    	}
    	else
    	{
    		themeColor = color;
    	}

    	ImageView play = (ImageView)findViewById(R.id.play);
    	if(play != null)
    	{
    		play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}

    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	if(pause != null)
    	{
    		pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView time = (TextView)findViewById(R.id.time_current);
    	if(time != null)
    	{
    		time.setTextColor(themeColor);
    	}
    	
    	TextView status = (TextView)findViewById(R.id.status_text);
    	if(status != null)
    	{
    		status.setTextColor(themeColor);
    	}

    	time = (TextView)findViewById(R.id.time_total);
    	if(time != null)
    	{
    		time.setTextColor(themeColor);
    	}
    	
    	TextView track = (TextView)findViewById(R.id.track_text);
    	if(track != null)
    	{
    		track.setTextColor(themeColor);
    	}

    	TextView date = (TextView)findViewById(R.id.date_text);
    	if(date != null)
    	{
    		date.setTextColor(themeColor);
    	}
    }
    
    /**
     * A background of -1 leaves the header colors alone; the text color goes to applyThemeColor,
     * where -1 again means the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
    	if(bgColor != -1)
    	{
	    	toolbarColor = bgColor;

	    	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	    	if(musicControls != null)
	    	{
	    		musicControls.setBackgroundColor(toolbarColor);
	    	}
	
	    	LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
	    	if(episodeHeader != null)
	    	{
	    		episodeHeader.setBackgroundColor(toolbarColor);
	    	}
    	}
    	applyThemeColor(textColor);
    }
    
    /**
     * Starting the service with the intent keeps playback going after the activity unbinds;
     * binding with the same intent connects it when no connection exists yet, otherwise the UI is
     * refreshed at once.
     */
    private void startAudio(Intent intent)
    {
        startService(intent);
        if(!audioServiceConnected)
        {
        	audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
        	refreshPlaybackUi();
        }
    }
    
    /**
     * Adds an item only if none with that id exists, so repeated checks cannot duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int labelId)
    {
    	if(menu.findItem(itemId) == null)
    	{
    		menu.add(0, itemId, 0, labelId);
    	}
    }
    
    /**
     * Last toolbar background color from onToolbarSwatchReady, also applied to the controls and
     * the episode header.
     */
    private int toolbarColor;
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
