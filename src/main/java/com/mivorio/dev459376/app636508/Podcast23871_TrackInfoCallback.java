/*
 * Receives the looked-up TrackInfo for one audio item and turns it into the track-info dialog on
 * the podcast. It closes the lookup dialog, drops the finished task and fills the podcast's
 * trackInfo fields, then opens DIALOG_TRACK_INFO last, once every field is set.
 * Podcast23871_PlainTrackInfo uses only the item's own text; this callback also takes artist,
 * album and year from the lookup when one arrived.
 */
package com.mivorio.dev459376.app636508;

final class Podcast23871_TrackInfoCallback implements TrackInfoCallback {

    final Podcast23871 podcast;
    final AudioItem audioItem;

    Podcast23871_TrackInfoCallback(final Podcast23871 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    /**
     * Removes dialog 3 and then shows dialog 2 with the track fields. showingTrackInfo is set
     * before the dialog opens.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast23871.DIALOG_GET_TRACK_INFO);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings, so this path never
        // stores null in them. The title and description always come from the audio item.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        // The scroll goes back to 0 so each newly shown dialog starts at the top rather than where
        // an earlier one was left.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoItem = null;
        this.podcast.showDialog(Podcast23871.DIALOG_TRACK_INFO);
    }
}
