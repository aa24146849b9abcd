/*
 * Reads an asset's metadata on the task's background thread and hands TrackInfoTask a MediaResult.
 * Bad input gives an empty result rather than an exception.
 */
package com.mivorio.dev459376.app636508;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaResult doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read; any further ones are ignored.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return fromMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from an asset the retriever cannot parse becomes an empty result.
            return MediaResult.empty();
        } finally {
            // Runs on every path, so the retriever and the descriptor are freed even after a
            // failure; the return value has already been computed by then.
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
