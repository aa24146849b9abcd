/*
 * Lists the load, expand and save stages of the playlist with their outcomes; values are stored by
 * name, so renaming a constant orphans saved ones.
 */
package com.mivorio.dev459376.app636508;

/**
 * Where Podcast23871_PlaylistManager stands with the playlist; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
