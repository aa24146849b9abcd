/*
 * Subclasses do the lookup in doInBackground. Delivery always happens on the main thread in
 * onPostExecute, which turns a null result into an empty one so the listener never receives null.
 * fromMetadata is a shared helper that subclasses can call to build a result from a
 * MediaMetadataRetriever.
 */
package com.mivorio.dev459376.app636508;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks a track's info up off the main thread and hands the result to the listener; a lookup
 * that finds nothing gives MediaResult.empty().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, MediaResult> {

    public interface Listener {
        void onTrackInfo(MediaResult result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        // A null from doInBackground, such as a failed lookup, becomes MediaResult.empty() here.
        listener.onTrackInfo(result != null ? result : MediaResult.empty());
    }

    /**
     * The tags a retriever read: title, artist, album and year joined by " - " as the song
     * title, and the bitrate in kbps. Nothing read gives MediaResult.empty().
     */
    static MediaResult fromMetadata(MediaMetadataRetriever retriever) {
        StringBuilder title = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                // The separator goes only between non-empty tags. Example: title "Song", no
                // artist, album "A", year "2001" gives "Song - A - 2001".
                title.append(title.length() > 0 ? " - " : "").append(value);
            }
        }
        // When all four tags are missing or empty, the result is empty and the bitrate is never
        // read.
        if (title.length() == 0) {
            return MediaResult.empty();
        }
        MediaResult result = new MediaResult(title.toString());
        result.status = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The retriever gives bits per second. The digits-only check keeps parseInt from throwing
        // on odd values. Example: "128000" gives 128; a non-numeric value leaves bitrate as
        // MediaResult sets it.
        if (bitrate != null && bitrate.matches("\\d+")) {
            result.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return result;
    }
}
