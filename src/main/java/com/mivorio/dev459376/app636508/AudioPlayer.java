/*
 * Pairs a MediaPlayer with whether its track may seek. AudioService checks supports before calling
 * seekTo and reaches mediaPlayer directly for start, pause and release.
 */
package com.mivorio.dev459376.app636508;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one track, with what that track allows: a live stream cannot seek.
 */
public class AudioPlayer {

    public enum Feature { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final boolean seekable;

    AudioPlayer(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    public boolean supports(Feature feature) {
        // Every feature other than SEEK_TO is supported; SEEK_TO is supported only when the player
        // was built as seekable.
        return feature != Feature.SEEK_TO || seekable;
    }

    public void seekTo(int milliseconds) {
        // Does not check seekable itself; callers ask supports first.
        mediaPlayer.seekTo(milliseconds);
    }
}
