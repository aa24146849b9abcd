/*
 * Runnable that opens the track-info dialog from the audio item alone. It removes
 * DIALOG_GET_TRACK_INFO and clears the pending task and item. It fills the title and description
 * from the item, blanks artist, album, year and shoutcast, and resets the scroll. It sets
 * showingTrackInfo before showDialog, so the fields are ready when the dialog opens.
 */
package com.mivorio.dev459376.app636508;

final class Podcast23871_PlainTrackInfo implements Runnable {

    final Podcast23871 podcast;
    final AudioItem audioItem;

    Podcast23871_PlainTrackInfo(final Podcast23871 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast23871.DIALOG_GET_TRACK_INFO);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast23871.DIALOG_TRACK_INFO);
    }
}
