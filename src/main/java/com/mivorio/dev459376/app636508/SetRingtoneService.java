/*
 * Handles each request on the IntentService worker thread and always broadcasts exactly one
 * answer. setSound opens the source, picks the public folder for the sound type, adds a
 * media-store row with the bytes and then replaces the default. Any IOException or
 * RuntimeException along that path turns the answer into ERROR.
 */
package com.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an episode's audio (a bundled asset under AUDIO_FOLDER, or its downloaded file) to the
 * shared sound folder of RINGTONE_TYPE through the media store and makes it that default sound.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra keys and answer actions begin with this prefix, so receivers must match the full
     * names, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev459376.app636508.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item or a live stream has nothing to copy and goes straight to ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                setSound(item, folder, type);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        response.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(response);
    }

    @SuppressWarnings("deprecation")
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            name = new File(item.uri).getName();
        } else {
            // A remote episode must already be downloaded: AudioCacheMap gives its cached path,
            // and a missing file throws FileNotFoundException, which is answered as ERROR.
            File downloaded = new File(new AudioCacheMap().getFilePath(item.uri));
            in = new FileInputStream(downloaded);
            name = downloaded.getName();
        }
        // Any type other than alarm or notification, ringtone included, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension the platform does not recognise falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri sound;
        // From API 29 the row is inserted first with a relative path and the media store supplies
        // the stream. Before that, the file is written into the public folder and then registered
        // by its path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, getContentResolver().openOutputStream(sound));
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        // The same type picks the folder, the IS_* flag and the default being replaced, so the
        // three always agree.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed on every path, including a failed read or write.
            out.close();
            in.close();
        }
    }
}
