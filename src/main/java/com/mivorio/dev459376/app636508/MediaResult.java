/*
 * Holds a lookup's song title, never null, and six public numeric status fields that stay 0 unless
 * a parser sets them.
 */
package com.mivorio.dev459376.app636508;

/**
 * What a track-info lookup found: a title and, for a live stream, its status page's figures.
 */
public class MediaResult {
    /**
     * One shared instance with an empty title backs every empty() call.
     */
    private static final MediaResult EMPTY = new MediaResult("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public MediaResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one result that means nothing was found.
     */
    public static MediaResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
