/*
 * Mutable per-episode cache record: a state whose label comes from a string resource, a downloaded
 * flag, a size, a temporary path and a saved position.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;

/**
 * The cache's record of one episode.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The label is resolved through the given Context on each call, so it follows the app's
         * current resources.
         */
        public String label(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** True once the file is downloaded. */
    public boolean downloaded;
    /**
     * Stays -1 until a size is set.
     */
    public int size = -1;
    public String tempPath;
    /**
     * -1 matches CacheStore's meaning of no saved position.
     */
    public int position = -1;

    /**
     * A fresh record for an episode the cache does not know.
     */
    public static CacheItem empty() {
        // Every call builds a new record in state NONE, not downloaded, with size and position -1
        // and no temp path.
        return new CacheItem();
    }
}
