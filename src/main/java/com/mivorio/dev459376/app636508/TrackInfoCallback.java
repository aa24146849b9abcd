/*
 * A single-method callback that hands one TrackInfo to the code that asked for it.
 */
package com.mivorio.dev459376.app636508;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
