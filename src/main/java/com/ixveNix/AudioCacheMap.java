package com.ixveNix;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, keyed by uri, oldest first. Past maxSize the oldest item is pushed out and
 * its file deleted. Every change to an item is told to statusListener. Methods are synchronized:
 * the worker services and the audio screen's refresh task use a map from other threads.
 */
public class AudioCacheMap {

    /**
     * Told when an item pushed out past maxSize had a file, with whether it was deleted.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    FileDeleteListener deleteListener;
    AudioCacheInterface.StatusListener statusListener = null;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's items; on the same key the other map's item wins.
     */
    synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            items.remove(entry.getKey());
            items.put(entry.getKey(), entry.getValue());
        }
        trim();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item itself, or an empty one when the key is not held.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.emptyItem();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        edit(key).status = status;
        changed(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).available;
    }

    synchronized void setCached(String key, boolean cached) {
        edit(key).available = cached;
        changed(key);
    }

    /**
     * The item's file as a full path in the cache directory, or "" when it has none.
     */
    synchronized String getPath(String key) {
        String name = getName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    synchronized String getName(String key) {
        return getItem(key).filePath;
    }

    synchronized void setName(String key, String name) {
        edit(key).filePath = name;
        changed(key);
    }

    /**
     * A file name for the uri, from its last path segment, that no other item uses and no file in
     * the cache directory has: "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
     */
    synchronized String makeUniqueName(String key) {
        String base = Uri.parse(key).getLastPathSegment();
        if (base == null) base = "audio";
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String directory = getDirectory();
        for (int n = 0; ; n++) {
            String name = n == 0 ? base : stem + "-" + n + extension;
            if (!isNameUsed(name, key) && !new File(directory, name).exists()) {
                return name;
            }
        }
    }

    private boolean isNameUsed(String name, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && name.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads go in "audio_cache" in the app's external files dir, or its internal one when
     * there is no external storage.
     */
    String getDirectory() {
        Context context = NetworkChecker.context;
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "audio_cache").getAbsolutePath();
    }

    synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
        changed(key);
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = edit(key);
        item.progress = progress;
        item.status = status;
        changed(key);
    }

    /**
     * Writes the items as JSON to the file of that name in the app's files dir.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("available", item.available)
                        .put("filePath", item.filePath)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * Reads a map that write made, with no listeners. FileNotFoundException when there is no
     * such file, IOException when it cannot be read.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.edit(object.getString("key"));
                item.available = object.getBoolean("available");
                item.filePath = object.getString("filePath");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * The key's item, added as the newest when absent, which may push the oldest out.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Pushes out the oldest items past maxSize, deleting the file of each one that has it.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String name = eldest.getValue().filePath;
            if (name.length() > 0) {
                File file = new File(getDirectory(), name);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(),
                                deleted);
                    }
                }
            }
        }
    }

    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, items.containsKey(key)
                    ? items.get(key).status : CacheItem.Status.NONE);
        }
    }
}
