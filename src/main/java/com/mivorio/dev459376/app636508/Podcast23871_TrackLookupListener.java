/*
 * Forwards a media lookup's outcome to the podcast. A result goes to showTrackInfo together with
 * the item the lookup was started for, while a status only matters for keeping the returned HTML.
 */
package com.mivorio.dev459376.app636508;

/**
 * Listener for the media lookup of one audio item. The result goes to the podcast together with
 * that item.
 */
final class Podcast23871_TrackLookupListener implements MediaCallbacks.Listener {

    final Podcast23871 podcast;
    final AudioItem audioItem;

    Podcast23871_TrackLookupListener(final Podcast23871 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final MediaResult mediaResult) {
        this.podcast.showTrackInfo(this.audioItem, mediaResult);
    }

    @Override
    public final void onStatus(final String lastBadHtml, final int code) {
        // Only STATUS_NO_BODY and STATUS_BAD_FIELDS store the HTML on the podcast. Every other
        // code is ignored.
        switch (code) {
            case MediaCallbacks.STATUS_NO_BODY:
            case MediaCallbacks.STATUS_BAD_FIELDS: {
                // Each such status overwrites the stored HTML, so only the most recent one is
                // kept.
                this.podcast.lastBadHtml = lastBadHtml;
            }
        }
    }
}
