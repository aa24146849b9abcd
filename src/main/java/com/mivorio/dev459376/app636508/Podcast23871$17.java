package com.mivorio.dev459376.app636508;

final class Podcast23871$17 implements Runnable {

    final Podcast23871 podcast;
    final AudioItem audioItem;

    Podcast23871$17(final Podcast23871 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast23871.access$4500(this.podcast);
        Podcast23871.access$4700(this.podcast);
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        Podcast23871.access$4300(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
