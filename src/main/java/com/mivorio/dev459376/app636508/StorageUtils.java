/*
 * Reports whether external storage is mounted for reading and writing, by comparing the platform's
 * storage state string with MEDIA_MOUNTED.
 */
package com.mivorio.dev459376.app636508;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
