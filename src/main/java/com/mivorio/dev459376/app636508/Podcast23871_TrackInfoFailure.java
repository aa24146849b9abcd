/*
 * Runnable for a failed lookup: closes DIALOG_GET_TRACK_INFO and shows a long toast with the
 * podcast as context; the trackInfo fields stay as they were.
 */
package com.mivorio.dev459376.app636508;

import android.widget.Toast;

final class Podcast23871_TrackInfoFailure implements Runnable {

    final Podcast23871 podcast;

    Podcast23871_TrackInfoFailure(final Podcast23871 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast23871.DIALOG_GET_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
