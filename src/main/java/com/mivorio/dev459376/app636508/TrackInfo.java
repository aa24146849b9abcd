/*
 * A plain holder for three tag strings, each null until it is set.
 */
package com.mivorio.dev459376.app636508;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
