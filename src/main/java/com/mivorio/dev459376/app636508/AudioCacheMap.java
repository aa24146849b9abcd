/*
 * Holds the cache records in memory, keyed by episode URI. Writes go through item(), which creates
 * a record on first touch. Reads go through getItem, which never adds one. Every accessor of the
 * records is synchronized on the map. The map travels between processes and services as a Parcel
 * and is saved by AudioCacheSaver and AudioCacheLoader in a versioned binary layout. write and
 * read must keep that layout in the same field order.
 */
package com.mivorio.dev459376.app636508;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by episode URI, with the directory their files go to. It is parcelled to the
 * saver and back from the loader, and written to the cache file by write / read.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** The map that stands for no map. */
    public static final AudioCacheMap AudioCacheMapEmpty = new AudioCacheMap("");

    /**
     * read throws on any other value, so a change to the layout must raise this number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * A LinkedHashMap keeps records in the order they were first touched. write and writeToParcel
     * emit them in that order, and reading rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final String directory;
    private CacheListener listener;

    /**
     * A map whose files go to the app's external files, in AudioCache.
     */
    public AudioCacheMap() {
        this(new File(MivorioApplication.getContext().getExternalFilesDir(null), "AudioCache").getAbsolutePath());
    }

    private AudioCacheMap(String directory) {
        this.directory = directory;
    }

    /**
     * Lazily creates and stores a record, so every setter adds its URI to the map. contains
     * becomes true after any set call.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changeState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = item(fromUri);
        // The listener hears only real changes: setting the state a record already has is silent.
        // The callback runs while the map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(fromUri, state);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets an empty record that is not stored, so the read-only getters below
        // never add entries.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    @Override
    public synchronized void setSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        item(fromUri).size = size;
        changeState(fromUri, state);
    }

    @Override
    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        changeState(fromUri, state);
    }

    @Override
    public synchronized void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    @Override
    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).downloaded = cached;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public synchronized int getSize(String fromUri) {
        return getItem(fromUri).size;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return new File(directory, getName(fromUri)).getAbsolutePath();
    }

    /**
     * The URI's last path segment, prefixed with its hash so two URIs ending alike do not share
     * a file.
     */
    @Override
    public String getName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        return Integer.toHexString(fromUri.hashCode()) + "_" + (segment != null ? segment : "audio");
    }

    @Override
    public String createTempPath(String fromUri) {
        // The partial download sits beside the final file with ".part" appended to its path.
        return getFilePath(fromUri) + ".part";
    }

    @Override
    public synchronized int getPosition(String fromUri) {
        return getItem(fromUri).position;
    }

    @Override
    public synchronized void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    /**
     * Layout: version, count, then for each entry its URI, state name, downloaded flag, size and
     * position. tempPath is not saved, so only a parcel carries it.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // Uses the public constructor, so the directory comes from the app's current external
        // files dir rather than from the file.
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            // A URI that appears twice updates the same record, so the later values win.
            CacheItem item = map.item(in.readUTF());
            // An unknown state name throws IllegalArgumentException, and a truncated file throws
            // EOFException from the read calls.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The parcel carries the directory and tempPath, which the file does not. createFromParcel
        // must read the fields in exactly this order.
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            // The boolean is written as 1 or 0; createFromParcel treats any non-zero value as
            // true.
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.size);
            out.writeString(item.tempPath);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.size = in.readInt();
                item.tempPath = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
