package com.mivorio.dev459376.app636508;

/**
 * Listener for the media lookup of one audio item. The result goes to the podcast together with
 * that item.
 */
final class Podcast23871$15 implements MediaCallbacks.Listener {

    final Podcast23871 podcast;
    final AudioItem audioItem;

    Podcast23871$15(final Podcast23871 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final MediaResult mediaResult) {
        Podcast23871.access$2500(this.podcast, this.audioItem, mediaResult);
    }

    @Override
    public final void onStatus(final String lastBadHtml, final int code) {
        // Only codes -1 and -3 store the HTML on the podcast. Every other code is ignored.
        switch (code) {
            case -1:
            case -3: {
                this.podcast.lastBadHtml = lastBadHtml;
            }
        }
    }
}
