/*
 * Runs on IntentService's worker thread. It writes the parcelled AudioCacheMap to a private file
 * in AudioCacheMap.write's layout and broadcasts SAVED or ERROR, with the FILENAME echoed back. No
 * map is sent back.
 */
package com.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev459376.app636508.extra.AUDIO_CACHE");
        String result = "ERROR";
        // Both extras are needed; if either one is missing, the reply is ERROR and nothing is
        // written.
        if (fileName != null && cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier file of that name with the new content.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    // Closing flushes the buffer. A failure there throws before result is set, so
                    // it still yields ERROR.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent("com.mivorio.dev459376.app636508.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev459376.app636508.extra.FILENAME", fileName);
        sendBroadcast(response);
    }
}
