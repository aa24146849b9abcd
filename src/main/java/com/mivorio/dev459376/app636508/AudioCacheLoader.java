/*
 * Runs on IntentService's worker thread and answers each request with a broadcast. The reply is
 * LOADED, carrying the parcelled AudioCacheMap, or ERROR without one. The request's FILENAME is
 * echoed back so a receiver can match the reply to its request. AudioCacheSaver writes the same
 * file format.
 */
package com.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and answers LOADED with it, or ERROR.
 * A file that does not exist yet loads as an empty map; an unknown version or state is an ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
        AudioCacheMap cache = null;
        // With no FILENAME extra the cache stays null, so the reply is ERROR with a null FILENAME.
        if (fileName != null) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    // The stream is closed even when read throws partway through.
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // On the first run there is no file yet, so the reply is LOADED with an empty map.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent("com.mivorio.dev459376.app636508.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
        if (cache != null) {
            response.putExtra("com.mivorio.dev459376.app636508.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(response);
    }
}
