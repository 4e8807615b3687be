package com.ixveNix;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, shuffle order and repeat mode. The activity and
 * the audio service share one instance on the main thread.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String source;
    /** Asset folder that asset items' file names are relative to. */
    public String folder;
    /** Where the tracks come from: the asset folder key. */
    public String tracks;
    public String title;
    public String description;
    public String author;
    public String imageName;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order while shuffling. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public long lastUpdated;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        source = loaded.source;
        folder = loaded.folder;
        tracks = loaded.tracks;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        imageName = loaded.imageName;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        updateMode = loaded.updateMode;
        lastUpdated = loaded.lastUpdated;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the app ships this playlist as expandable track arrays (a bool resource).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are shared without locks, so they may be compared and changed on the main thread
     * only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when the index is invalid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key of the item at index (its uri), or null when the index is invalid.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The current index, -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order (the shuffle order while shuffling). With no current
     * track it moves to the first. At the end it wraps only when repeating all tracks. A track that
     * completed while repeating one track stays current.
     *
     * @return false, leaving the index unchanged, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position < 0) {
            position = 0;
        } else if (position + 1 < count) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. With no current track it moves to the first. At
     * the start it wraps to the last only when repeating all tracks.
     *
     * @return false, leaving the index unchanged, when there is no previous track.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position < 0) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = count - 1;
        } else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order. The current track leads it, so every other track follows.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0, count = size(); i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Whether other is the same playlist (same id), whatever its contents.
     */
    public boolean isSame(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** Position of an item index in play order, -1 when absent. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /** True while shuffling; first makes a shuffle order when there is none for these items. */
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", p.id);
        json.put("name", p.name);
        json.put("source", p.source);
        json.put("folder", p.folder);
        json.put("tracks", p.tracks);
        json.put("title", p.title);
        json.put("description", p.description);
        json.put("author", p.author);
        json.put("imageName", p.imageName);
        json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
        json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
        json.put("updateMode", p.updateMode != null ? p.updateMode.name() : null);
        json.put("lastUpdated", p.lastUpdated);
        json.put("currentIndex", p.currentIndex);
        if (p.shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
        }
        JSONArray items = new JSONArray();
        for (int i = 0, count = p.size(); i < count; i++) {
            AudioItem item = p.items.get(i);
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("uri", item.uri);
            itemJson.put("description", item.description);
            itemJson.put("type", item.type != null ? item.type.name() : null);
            items.put(itemJson);
        }
        json.put("items", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = string(json, "id");
        p.name = string(json, "name");
        p.source = string(json, "source");
        p.folder = string(json, "folder");
        p.tracks = string(json, "tracks");
        p.title = string(json, "title");
        p.description = string(json, "description");
        p.author = string(json, "author");
        p.imageName = string(json, "imageName");
        String mode = string(json, "shuffleMode");
        p.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : null;
        mode = string(json, "repeatMode");
        p.repeatMode = mode != null ? RepeatMode.valueOf(mode) : null;
        mode = string(json, "updateMode");
        p.updateMode = mode != null ? UpdateMode.valueOf(mode) : null;
        p.lastUpdated = json.getLong("lastUpdated");
        p.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            p.shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
        }
        JSONArray items = json.getJSONArray("items");
        p.items = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject itemJson = items.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = string(itemJson, "title");
            item.artist = string(itemJson, "artist");
            item.album = string(itemJson, "album");
            item.year = string(itemJson, "year");
            item.uri = string(itemJson, "uri");
            item.description = string(itemJson, "description");
            String type = string(itemJson, "type");
            item.type = type != null ? AudioItem.TrackType.valueOf(type) : null;
            p.items.add(item);
        }
        return p;
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from the track arrays of an asset folder.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED
        }

        /** The asset folder, e.g. "Audio237724/playlist_13"; the playlist's folder and tracks. */
        public String key;
        public String id;
        public List<AudioItem> items;
        /** When the expansion completed. */
        public long timestamp;
        public volatile ExpandState state = ExpandState.PENDING;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String imageName;

        /**
         * An expander for the given screen's playlist: the id is the screen's class name.
         */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        /**
         * @param tracks the asset folder key the tracks come from.
         */
        public PlaylistExpander(String id, String tracks) {
            this.id = id;
            this.key = tracks;
        }

        /**
         * Makes one item per track from the parallel track arrays. When an array is missing or
         * the lengths differ there are no items, but the expansion still completes. A type that is
         * not a TrackType name throws IllegalArgumentException. A cancel stops it early.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = ExpandState.RUNNING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            if (state == ExpandState.RUNNING) {
                state = ExpandState.COMPLETE;
            }
            return this;
        }

        /**
         * The playlist of this expander's id, key and items (none when not expanded).
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.folder = key;
            p.tracks = key;
            p.title = title;
            p.description = description;
            p.author = author;
            p.imageName = imageName;
            p.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.lastUpdated = timestamp;
            return p;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED,
            FAILED
        }

        public volatile StoreState state = StoreState.PENDING;
        /** When the playlist was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the playlist saved in filename. Stops early once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            if (state == StoreState.RUNNING) {
                state = StoreState.COMPLETE;
            }
        }

        /**
         * Writes the playlist to filename, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Playlist not saved to " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            state = StoreState.COMPLETE;
        }
    }
}
