/*
 * Runs a MediaMetadataRetriever on the first given URI in the background and turns its tags into a
 * MediaResult through fromMetadata; any runtime failure gives an empty result instead.
 */
package com.mivorio.dev459376.app636508;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags over the network.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return fromMetadata(retriever);
        } catch (RuntimeException e) {
            return MediaResult.empty();
        } finally {
            try {
                // The release call has its own catch, so a failure while freeing cannot replace
                // the result being returned.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
