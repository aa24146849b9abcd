package com.mivorio.dev459376.app636508;

import android.widget.Toast;

final class Podcast23871$18 implements Runnable {

    final Podcast23871 podcast;

    Podcast23871$18(final Podcast23871 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
