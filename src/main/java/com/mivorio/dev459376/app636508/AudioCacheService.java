/*
 * Keeps a per-URI cache of audio files inside an Android service. Most CacheStore calls are passed
 * to an inner map, and separate services are started to download files, to save the map to a file
 * and to load it back. Results come back as broadcasts. Three inner receivers, registered in
 * onCreate, match each reply against the file or URI in progress, update the map and re-broadcast
 * their own AudioCache actions for the rest of the app. The fields loadedFile, savingFile,
 * loadingFile and pendingFile order a switch between cache files: the current map is saved first,
 * and the requested one is loaded once the save reports back. After onDestroy the map is null, and
 * the delegating methods fall back to empty defaults.
 */
package com.mivorio.dev459376.app636508;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev459376.app636508.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    /**
     * Starts as an empty AudioCacheMap. It is replaced by the map that a loader broadcast carries
     * and set to null in onDestroy, so each delegating method checks it for null first.
     */
    private CacheStore cache = new AudioCacheMap();
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose map is in use. It stays empty until a LOADED reply for the file
     * being loaded arrives, and requestFile treats empty as nothing loaded yet.
     */
    private String loadedFile = "";
    private boolean saving;
    /**
     * File a save is running for. startSave drops a second request for the same name, and the
     * saver receiver ignores replies naming any other file; it is reset to empty when a matching
     * reply arrives.
     */
    private String savingFile;
    /**
     * File to load once the running save reports back, set by requestFile. Empty means no switch
     * is waiting.
     */
    private String pendingFile = "";
    private boolean loading;
    /**
     * File a load is running for, used like savingFile: a repeated request for it is dropped, and
     * only loader replies naming it are acted on.
     */
    private String loadingFile;

    @Override
    public final CacheItem getItem(String fromUri) {
        // When cache is null, which happens after onDestroy, this and the getters below return
        // neutral values instead: an empty item, an empty string, false, -1 for size and position,
        // or NONE for the state.
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setSize(String fromUri, int size) {
        if (this.cache != null) {
            this.cache.setSize(fromUri, size);
        }
    }

    @Override
    public final void setSizeAndState(String fromUri, int size, CacheState state) {
        if (this.cache != null) {
            this.cache.setSizeAndState(fromUri, size, state);
        }
    }

    @Override
    public final void setState(String fromUri, CacheState state) {
        if (this.cache != null) {
            this.cache.setState(fromUri, state);
        }
    }

    @Override
    public final void setTempPath(String fromUri, String tempPath) {
        if (this.cache != null) {
            this.cache.setTempPath(fromUri, tempPath);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(fromUri, cached);
        }
    }

    /**
     * Returns true when the file is already usable or a download was handed to FileDownloader. It
     * returns false when the URI is null or empty, the cache is null or the network is
     * unavailable. A cached entry whose file is gone from disk falls through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean play) {
        boolean downloading = false;
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return downloading;
        }
        // With overwrite false, an entry marked cached whose file still exists is reported at once
        // through ALREADY_IN_CACHE with the same autoplay flag, and no network check is made.
        if (!overwrite && this.cache.isCached(fromUri)) {
            String filePath = this.cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                this.cache.setState(fromUri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev459376.app636508.extra.TO_PATH", filePath);
                intent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", play);
                this.sendBroadcast(intent);
                return true;
            }
        }
        // The network is checked only after the cache shortcut. A cached file is therefore
        // reported offline, while a new download returns false with the entry's state untouched.
        if (!NetworkChecker.isAvailable()) {
            return downloading;
        }
        // The entry is set to QUEUED before the downloader starts. FileDownloaderReceiver later
        // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as replies arrive.
        this.cache.setState(fromUri, CacheState.QUEUED);
        File directory = new File(this.cache.getDirectory());
        // The cache directory is created ahead of the download so the target path has a parent.
        // mkdirs does nothing when the directory already exists.
        directory.mkdirs();
        // A temp path is created and stored on the entry, while the downloader is given the final
        // path from getFilePath as TO_PATH.
        String tempPath = this.cache.createTempPath(fromUri);
        this.cache.setTempPath(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.TO_PATH", this.cache.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev459376.app636508.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", play);
        // The downloader is told not to overwrite, whatever the overwrite argument says. That
        // argument only decides whether the cache shortcut above is skipped.
        intent.putExtra("com.mivorio.dev459376.app636508.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev459376.app636508.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        downloading = true;
        return downloading;
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. Loader and
     * saver errors use it, and so do download errors that arrive without a message of their own.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so a receiver must map it back with CacheState.valueOf.
     * The cache listener installed in onCreate and after each load calls this for every state
     * change it is given.
     */
    final void broadcastStatus(String fileName, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev459376.app636508.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri) {
        return this.cache != null && this.cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null && this.cache.isCached(fromUri);
    }

    @Override
    public final int getSize(String fromUri) {
        return this.cache != null ? this.cache.getSize(fromUri) : -1;
    }

    @Override
    public final CacheState getState(String fromUri) {
        return this.cache != null ? this.cache.getState(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getName(String fromUri) {
        return this.cache != null ? this.cache.getName(fromUri) : "";
    }

    @Override
    public final String createTempPath(String fromUri) {
        return this.cache != null ? this.cache.createTempPath(fromUri) : "";
    }

    @Override
    public final int getPosition(String fromUri) {
        return this.cache != null ? this.cache.getPosition(fromUri) : -1;
    }

    @Override
    public final void setPosition(String fromUri, int position) {
        if (this.cache != null) {
            this.cache.setPosition(fromUri, position);
        }
    }

    /**
     * Hands the whole map to AudioCacheSaver as an extra, together with the target file name. A
     * request for the file already being saved is dropped, so repeated calls during one save start
     * one saver. A different name while a save runs does start another, and from then on only
     * replies naming the newer file are matched.
     */
    final void startSave(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null) {
            return;
        }
        if (fileName.equals(this.savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast selects the AudioCacheMap overload of putExtra. It throws ClassCastException if
        // cache holds any other CacheStore type.
        intent.putExtra("com.mivorio.dev459376.app636508.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
        this.saving = true;
        this.savingFile = fileName;
        this.startService(intent);
    }

    /**
     * Starts AudioCacheLoader for the file. The map itself arrives later in the LOADED reply, and
     * AudioCacheLoaderReceiver swaps it in; as in startSave, a request for the file already
     * loading is dropped.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null) {
            return;
        }
        if (fileName.equals(this.loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
        this.loading = true;
        this.loadingFile = fileName;
        this.startService(intent);
        // Starting the load of the waiting file fulfils that request, so pendingFile is cleared
        // here as well as by the saver receiver.
        if (fileName.equals(this.pendingFile)) {
            this.pendingFile = "";
        }
    }

    /**
     * Switches the service to another cache file; an empty name does nothing. With nothing loaded
     * it loads at once, and with the same file loaded it only drops any waiting switch. Example:
     * loadedFile is a.dat and b.dat is requested, so pendingFile becomes b.dat and a.dat is saved.
     * When the saver replies for a.dat with SAVED, CANCELLED or ERROR, startLoad(b.dat) runs, and
     * the LOADED reply for b.dat makes it loadedFile.
     */
    public final void requestFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.loadedFile != null && this.loadedFile.length() != 0) {
                if (!fileName.equals(this.loadedFile)) {
                    // The current cache is saved first; the pending file is loaded once saving ends.
                    this.pendingFile = fileName;
                    this.startSave(this.loadedFile);
                    return;
                }
                this.pendingFile = "";
            } else {
                this.startLoad(fileName);
            }
        }
    }

    /**
     * Sends a CANCEL action to FileDownloader only when the entry is DOWNLOADING, so an entry
     * still QUEUED, or in any other state, gets no request. The entry becomes CANCELLED only when
     * the downloader's own CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = this.cache.getState(fromUri);
            if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev459376.app636508.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false when the cache is null, the URI is empty, the network is unavailable or the
     * entry is not marked cached. Otherwise it returns true, which means the request passed these
     * checks, not that a file was removed; with an empty path nothing changes. An existing file is
     * handed to FileDeleteTask, whose callback reports the outcome. A missing file only has its
     * entry reset, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean accepted = true;
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() && this.cache.isCached(fromUri)) {
            final String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask.FileDeleteCallback deleteCallback = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean delete) {
                            // On success the entry stays in the map but is marked not cached and
                            // READY, so a later download call fetches it again. These calls go
                            // through the service's own null-checking setters, which matters if
                            // onDestroy has cleared the map before the callback runs.
                            if (delete) {
                                setCached(fromUri, false);
                                setState(fromUri, CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev459376.app636508.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                // On failure the localized message names the path, while FILE
                                // carries the URI, the same pairing FileDownloaderReceiver uses
                                // for download errors.
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.mivorio.dev459376.app636508.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    };
                    new FileDeleteTask(deleteCallback)
                            .execute(path);
                } else {
                    // The entry is marked cached but its file no longer exists. It is reset
                    // quietly to the same not-cached READY state that a successful delete leaves.
                    this.cache.setCached(fromUri, false);
                    this.cache.setState(fromUri, CacheState.READY);
                }
            }
        } else {
            accepted = false;
        }
        return accepted;
    }

    /**
     * Serves both loader and saver cancellations and puts the name in FILENAME. Download
     * cancellations are recorded only as the entry's CANCELLED state.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A map left as the AudioCacheMapEmpty instance is replaced by a new one, so the listener
        // below is set on a fresh map rather than on that instance.
        if (this.cache == null || this.cache == AudioCacheMap.AudioCacheMapEmpty) {
            this.cache = new AudioCacheMap();
        }
        // Each state change the map reports is broadcast as STATUS_CHANGE, then passed to the
        // listener a client set with setListener, if there is one. The LOADED handler installs the
        // same listener on each map it swaps in.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(String fileName, CacheState state) {
                broadcastStatus(fileName, state);
                if (listener != null) {
                    listener.onStateChanged(fileName, state);
                }
            }
        });
        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null, so running this
        // again on the same instance does not register a receiver twice. onDestroy unregisters
        // them and nulls the fields.
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, intentFilter);
                // The save and load bookkeeping is cleared when its receiver is registered, so the
                // service starts with nothing recorded as in progress.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    /**
     * From TIRAMISU on, receivers are registered as not exported, so other apps cannot deliver
     * these actions to them. Older releases lack the flag and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        // The final save of the loaded file starts while cache is still set, because startSave
        // returns early on a null cache; nothing is saved if no file was ever loaded. When the
        // saver receiver was registered, savingFile has just been cleared, so the duplicate check
        // does not skip this save. That receiver is already unregistered, so this service does not
        // handle the save's reply.
        this.startSave(this.loadedFile);
        if (this.cache != null) {
            // The listener is detached so the map no longer calls back into this service. The map
            // is then released, and from here on the delegating methods return their fallbacks.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // START only starts the service, SET_ITEM is accepted but does nothing, and unknown
        // actions are ignored. Every branch returns the same not-sticky result.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev459376.app636508.AudioCache.action.START")) {
            // START_NOT_STICKY: if the process is killed, the service is not restarted unless a new
            // intent is delivered.
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev459376.app636508.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
            // A missing or empty FILENAME falls back to a fixed default name, so SAVE_CACHE and
            // LOAD_CACHE sent without extras use the same file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev459376.app636508_cache.dat";
            }
            this.startSave(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev459376.app636508.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev459376.app636508_cache.dat";
            }
            this.startLoad(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev459376.app636508.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev459376.app636508.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false. A missing FROM_URI makes
            // download return false with nothing started, and the result is dropped either way.
            this.download(intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev459376.app636508.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false));
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev459376.app636508.AudioCache.action.DELETE")) {
            this.deleteCachedFile(intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Handles replies from AudioCacheLoader. Each action is acted on only when its FILENAME equals
     * loadingFile, so a reply for a load that a newer request superseded is ignored. Each handled
     * reply ends the load by clearing loading and loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            Intent response;
            if ("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The loaded map replaces the current one outright. Entries only in the old
                    // map are no longer reachable, and the new map needs the forwarding listener
                    // set again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev459376.app636508.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(String fileName, CacheState state) {
                            broadcastStatus(fileName, state);
                            if (listener != null) {
                                listener.onStateChanged(fileName, state);
                            }
                        }
                    });
                    // Clients learn that the switch finished from this LOADED broadcast, which is
                    // sent only after the new map and its listener are in place.
                    response = new Intent();
                    response.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
                    sendBroadcast(response);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Handles replies from AudioCacheSaver, matched against savingFile just as the loader receiver
     * matches loadingFile. Each of SAVED, CANCELLED and ERROR ends the save and then starts any
     * waiting load. A switch requested through requestFile therefore goes ahead even when saving
     * the old map failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            Intent response;
            if ("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    response = new Intent();
                    response.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
                    sendBroadcast(response);
                    saving = false;
                    savingFile = "";
                    // The waiting load starts only after the save state is cleared. startLoad
                    // itself clears pendingFile when the names match, and it is cleared here again
                    // either way.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Copies FileDownloader progress into the map. Only URIs the current map contains are handled,
     * so a reply for an entry absent from it, for instance after another cache file was loaded,
     * changes nothing and sends nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            Intent sendIntent;
            String toPath;
            // DOWNLOADING is tested in its own if, outside the else-if chain below. Since an
            // intent carries one action, at most one branch still runs.
            if ("com.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.TO_PATH");
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    sendIntent = new Intent();
                    sendIntent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.TO_PATH", toPath);
                    sendBroadcast(sendIntent);
                }
            }

            if ("com.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.TO_PATH");
                    // The entry is marked cached before its state becomes DOWNLOADED. Anything
                    // told of that state change through the cache listener therefore already finds
                    // the URI cached.
                    cache.setCached(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);
                    // The autoplay flag that download passed to FileDownloader comes back in this
                    // reply and is passed on unchanged.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
                    sendIntent = new Intent();
                    sendIntent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.DOWNLOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.TO_PATH", toPath);
                    sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.AUTOPLAY", autoplay);
                    sendBroadcast(sendIntent);
                }
            } else if ("com.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Cancellation is recorded only in the entry's state; this branch sends no
                    // broadcast of its own.
                    cache.setState(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // The entry is marked ERROR first. When the downloader sent a message, it is
                    // forwarded with the URI as FILE; otherwise the generic error with an empty
                    // FILE goes out.
                    cache.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        sendIntent = new Intent();
                        sendIntent.setAction("com.mivorio.dev459376.app636508.AudioCache.broadcast.ERROR");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE", errorMessage);
                        sendIntent.putExtra("com.mivorio.dev459376.app636508.extra.FILE", fromUri);
                        sendBroadcast(sendIntent);
                    } else {
                        broadcastError();
                    }
                }
            }

        }
    }
}
