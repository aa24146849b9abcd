package com.mivorio.dev459376.app636508;

/**
 * How Play treats a remote episode that is not downloaded yet. The names are the entry values of
 * the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /** Play it over the network at once. */
    STREAM,
    /** Download it to the cache first and play the local copy when it lands. */
    DOWNLOAD
}
