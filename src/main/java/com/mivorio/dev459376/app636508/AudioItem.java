/*
 * A parcelable description of one track. The playlist, the player and the cache all key on its
 * uri, and TrackType decides where the audio is read from and whether it can be seeked or
 * downloaded. Builder makes items that fill only the uri, title, description and type.
 */
package com.mivorio.dev459376.app636508;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is the key the playlist, the player and the download cache
 * share; the type says where the audio comes from.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the entries of R.array.Podcast23871_track_types.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        /**
         * LIVE_STREAM is the only type AudioService makes unseekable.
         */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance: AudioService compares against it by reference to skip cache
     * updates.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    public int durationSeconds;
    /**
     * The name of this field is parcelled as a string and read back with valueOf, so renaming a
     * constant breaks parcels that already exist.
     */
    public TrackType type = TrackType.REMOTE_FILE;

    public AudioItem() {
    }

    /**
     * The shared item that stands for no item; it matches no real one.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for audio fetched over the network: remote files and live streams.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    /**
     * Audio that ships inside the app.
     */
    public boolean isEmbeddedFile() {
        // Same test as isAsset; both report ASSET.
        return type == TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Only uri, title, description and type take part. Items that differ only in artist,
        // album, year, pubDate or duration count as equal.
        return EqualityHelper.areEqual(uri, item.uri) && EqualityHelper.areEqual(title, item.title)
                && EqualityHelper.areEqual(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashes the uri alone. This agrees with equals, because equal items always share a uri.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields back in this exact order. Adding a field means
        // changing both places.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type = TrackType.REMOTE_FILE;

        public Builder() {
        }

        public AudioItem build() {
            AudioItem item = new AudioItem();
            // A null uri becomes an empty string, so built items always have a non-null uri. The
            // fields the builder lacks stay null or 0.
            item.uri = uri != null ? uri : "";
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
