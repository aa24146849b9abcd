/*
 * Read-only audio lookups, keyed by episode URI, that the episode list uses while binding rows.
 */
package com.mivorio.dev459376.app636508;

/**
 * What the episode list reads about each episode's audio: its download state and whether a
 * downloaded copy is kept.
 */
public interface AudioSource {
    CacheItem.CacheState getState(String fromUri);

    boolean isCached(String fromUri);
}
