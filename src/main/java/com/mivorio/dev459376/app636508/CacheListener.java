/*
 * Callback through which the cache announces each episode's state changes.
 */
package com.mivorio.dev459376.app636508;

public interface CacheListener {
    /**
     * Called with the episode's URI each time its cache state changes.
     */
    void onStateChanged(String fileName, CacheItem.CacheState state);
}
