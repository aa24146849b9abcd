/*
 * Keeps an ordered list of audio items with one current index and steps through it. previous and
 * next turn the current index into a position in the play order, which is either the list order or
 * a shuffled order drawn on demand. They move that position and turn it back into an index.
 * PlaylistFile saves and restores the whole playlist as one UTF-8 JSON document stamped with its
 * write time, and PlaylistExpander builds a new playlist from parallel string arrays. Both helpers
 * hold a volatile state that another thread can set to cancel a running load or expansion.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The episode list with its current track and play modes. The player, the list screen and the
 * episode screen share one instance once they agree it is the same playlist (matches).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String name;
    /** Asset folder of the ASSET items. */
    public String folder;
    public String detailClass;
    public String activityClassName;
    /**
     * Starts as an empty string rather than null; fromJson falls back to the same empty string,
     * and build replaces it only when detailClass is set.
     */
    public String activityClassFragment = "";
    public long createdTime;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Neither copy nor the JSON form carries state, so a playlist made from a PlaylistFile always
     * starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores -1 for any out-of-range index, so right
     * after it runs the field is either -1 or valid for the items of that moment.
     */
    private int currentIndex = -1;
    /** The play order while shuffleMode is SHUFFLE: each index once, in a random order. */
    private List<Integer> order;

    public Playlist() {
    }

    /**
     * The playlist a PlaylistFile has read.
     */
    public Playlist(PlaylistFile file) {
        // Goes through copy, so the item list is a new ArrayList holding the same AudioItem
        // objects as file.playlist.
        copy(file.playlist, this);
    }

    /**
     * The shuffle order is not copied; the target keeps its own order, which for a new playlist is
     * null and is drawn on its first shuffled step.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.title = from.title;
        to.description = from.description;
        to.imageUrl = from.imageUrl;
        to.author = from.author;
        to.link = from.link;
        to.name = from.name;
        to.folder = from.folder;
        to.detailClass = from.detailClass;
        to.activityClassName = from.activityClassName;
        to.activityClassFragment = from.activityClassFragment;
        to.createdTime = from.createdTime;
        to.updateMode = from.updateMode;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
        to.items = new ArrayList<AudioItem>(from.items);
        to.currentIndex = from.currentIndex;
    }

    /**
     * A playlist of remote episodes is refreshed through Podcast23871_PlaylistManager while a
     * network is up; otherwise the list is built straight from the bundled arrays.
     */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Podcast23871_track_files)) {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                return NetworkChecker.isAvailable();
            }
        }
        return false;
    }

    /**
     * Two playlists match when they have the same id, whatever their items or modes.
     */
    public boolean matches(Playlist other) {
        // Identity matches even with a null id, but two different objects with null ids never
        // match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size() {
        // A null item list counts as empty, so isValidIndex rejects every index and getItem never
        // reads the list.
        return items != null ? items.size() : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The -1 check keeps a -1 argument from matching while no track is current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * equals is called on each item's uri, so every item needs a non-null uri; a null argument
     * finds nothing and gives -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Where an index stands in the play order: the index itself, or its place in the shuffled
     * order, which is drawn anew when the list's size has changed. -1 stays -1.
     */
    private int position(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A new order is drawn only when there is none or the sizes differ. Adding an item
        // therefore reshuffles everything, while replacing items at the same size, or turning
        // shuffle off and on, keeps the old order; with 3 items the order might be [2, 0, 1].
        if (order == null || order.size() != size()) {
            order = new ArrayList<Integer>();
            for (int i = 0; i < size(); i++) {
                order.add(i);
            }
            Collections.shuffle(order);
        }
        // With order [2, 0, 1], index 0 stands at position 1; an index of -1 is not in the order
        // and gives -1.
        return order.indexOf(index);
    }

    /**
     * In SHUFFLE mode position must run first, since only position creates order and matches it to
     * the size.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the previous track in the play order, wrapping to the last, and returns it.
     */
    public AudioItem previous() {
        if (size() == 0) {
            return null;
        }
        // From position 1 in [2, 0, 1] the step goes to position 0, index 2; from position 0, or
        // with no current track (-1), it wraps to the last position, index 1.
        int position = position(currentIndex);
        currentIndex = indexAt(position <= 0 ? size() - 1 : position - 1);
        return getCurrentItem();
    }

    /**
     * Moves to the track that follows in the play order. A manual step or ALL_TRACKS wraps at the
     * end; ONE_TRACK stays on an ended track; a track that ends the list with repeat OFF leaves no
     * current track and returns null.
     */
    public AudioItem next(AdvanceReason reason) {
        if (size() == 0) {
            return null;
        }
        // A manual step moves on even under ONE_TRACK. With no current track, an ended-track call
        // falls through to the normal step and starts at the first position.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return getCurrentItem();
        }
        int next = position(currentIndex) + 1;
        if (next >= size()) {
            // Only an ended last track with repeat OFF stops; all other cases wrap, e.g. with 3
            // items position 2 gives next 3, which becomes 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return null;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return getCurrentItem();
    }

    /**
     * The saved form of a playlist: a JSON document with the time it was written.
     */
    public static class PlaylistFile {

        /**
         * load sets RUNNING, then COMPLETED on success or FAILED only for a JSON error; CANCELLED
         * is set from outside, and write never changes the state.
         */
        public enum FileState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set on another thread is seen by the read loop in load.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was written, in ms. */
        public long timestamp;
        /**
         * The playlist that load fills or write saves; the no-argument constructor gives an empty
         * one to load into, which Playlist(PlaylistFile) then copies.
         */
        Playlist playlist;

        public PlaylistFile() {
            playlist = new Playlist();
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancel is checked before each 8192-byte read and once more after the loop; a
            // cancelled load returns without parsing, so the playlist keeps its old fields.
            state = FileState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
                // timestamp and createdTime are required, so a file without either fails with a
                // JSONException, which sets FAILED and comes out as an IOException.
                timestamp = json.getLong("timestamp");
                // fromJson writes into the playlist field by field, so a failure partway leaves
                // the fields before it already replaced.
                fromJson(json, playlist);
                state = FileState.COMPLETED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Stamps the current time into the timestamp field and into the document. The JSON is then
         * written as plain UTF-8 bytes with no length or terminator, which is why load reads to
         * the end of the file. The stream stays open for the caller.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(Charset.forName("UTF-8")));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Saves the current index but not state or shuffle order, and saves each item by uri, text
         * fields, duration and type name. JSONObject.put with a null value removes the key, so
         * null fields are absent and optString reads them back as null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id).put("title", p.title).put("description", p.description)
                .put("imageUrl", p.imageUrl).put("author", p.author).put("link", p.link)
                .put("name", p.name).put("folder", p.folder).put("detailClass", p.detailClass)
                .put("activityClassName", p.activityClassName).put("activityClassFragment", p.activityClassFragment)
                .put("createdTime", p.createdTime).put("updateMode", p.updateMode.name())
                .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("pubDate", item.pubDate)
                    .put("durationSeconds", item.durationSeconds).put("type", item.type.name()));
            }
            json.put("items", items);
            return json;
        }

        /**
         * A mode or type string that is not a constant name makes valueOf throw
         * IllegalArgumentException rather than JSONException, so load passes it on unwrapped and
         * leaves state RUNNING.
         */
        private static void fromJson(JSONObject json, Playlist p) throws JSONException {
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.link = json.optString("link", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.detailClass = json.optString("detailClass", null);
            p.activityClassName = json.optString("activityClassName", null);
            p.activityClassFragment = json.optString("activityClassFragment", "");
            p.createdTime = json.getLong("createdTime");
            p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<AudioItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = o.getString("uri");
                item.title = o.optString("title", null);
                item.description = o.optString("description", null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.pubDate = o.optString("pubDate", null);
                item.durationSeconds = o.optInt("durationSeconds");
                item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                p.items.add(item);
            }
            // Restored last and through setCurrentIndex, so a saved index beyond the items, such
            // as 5 for 3 items, becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
        }
    }

    /**
     * Builds a playlist from the four track arrays: file, title, description and type of each
     * episode, in the same order.
     */
    public static class PlaylistExpander {

        /**
         * expand itself goes from RUNNING to COMPLETE or stops at CANCELLED; it never sets
         * EXPANDING.
         */
        public enum ExpandState { PENDING, RUNNING, EXPANDING, CANCELLED, COMPLETE }

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String detailClass;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpandState state = ExpandState.PENDING;
        public List<AudioItem> items;
        public long createdTime;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A playlist titled with the app's name.
         */
        public PlaylistExpander(Context context) {
            this(null, context.getString(R.string.Podcast23871_activity_title));
        }

        /**
         * Arrays of different lengths give no items, and a cancel stops the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // items is replaced at the start, so a rerun discards the earlier result. A null array
            // or a length mismatch still completes, with an empty list and a createdTime. A cancel
            // returns early with the items made so far and no createdTime.
            state = ExpandState.RUNNING;
            items = new ArrayList<AudioItem>();
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // Each type string must name a TrackType constant exactly, or valueOf throws
                    // out of expand.
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            createdTime = System.currentTimeMillis();
            state = ExpandState.COMPLETE;
            return this;
        }

        /**
         * The playlist of the items expanded so far. Its asset folder is the first part of the id
         * ("Podcast23871/…").
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.name = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.detailClass = detailClass;
            playlist.activityClassName = detailClass;
            if (detailClass != null) {
                // "a.b.Detail" gives "Detail"; a name without a dot stays whole because
                // lastIndexOf returns -1 and the substring starts at 0.
                playlist.activityClassFragment = detailClass.substring(detailClass.lastIndexOf('.') + 1);
            }
            // The slash must come after at least one character, so an id without a slash, or one
            // starting with it, leaves folder null.
            if (id != null && id.indexOf('/') > 0) {
                playlist.folder = id.substring(0, id.indexOf('/'));
            }
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.createdTime = createdTime;
            // items is null until expand runs, so calling build before expand gives an empty
            // playlist.
            if (items != null) {
                playlist.items.addAll(items);
            }
            return playlist;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }
    }
}
