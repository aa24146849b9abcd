/*
 * Cache records keyed by episode URI, with per-field setters, file and temp path helpers, the
 * saved playback position and a change listener.
 */
package com.mivorio.dev459376.app636508;

/**
 * The download cache's records, one per episode URI.
 */
public interface CacheStore extends AudioSource {
    CacheItem getItem(String fromUri);

    /** Absolute directory that holds the downloaded files. */
    String getDirectory();

    void setListener(CacheListener listener);

    void setSize(String fromUri, int size);

    /**
     * Combines setSize and setState for callers that learn both at once.
     */
    void setSizeAndState(String fromUri, int size, CacheItem.CacheState state);

    void setState(String fromUri, CacheItem.CacheState state);

    void setTempPath(String fromUri, String tempPath);

    void setCached(String fromUri, boolean cached);

    boolean contains(String fromUri);

    int getSize(String fromUri);

    /** Where the episode's download is kept. */
    String getFilePath(String fromUri);

    String getName(String fromUri);

    String createTempPath(String fromUri);

    /** The saved playback position in ms, -1 when none was saved. */
    int getPosition(String fromUri);

    void setPosition(String fromUri, int position);
}
