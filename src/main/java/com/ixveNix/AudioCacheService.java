/*
 * Keeps one current audio cache map and coordinates separate loader, saver, updater and downloader
 * services with it through local broadcasts, announcing every outcome to clients as AudioCache
 * broadcasts. Each map is registered in a static table under its cache file name, and `cache` plus
 * `currentFilename` say which map is current. download() starts a file download, puts the service
 * in the foreground and counts it in `activeDownloads`. Each final downloader or updater result
 * lowers that count, and at zero the service saves the current map if it changed and leaves the
 * foreground. `loadingFilename` and `savingFilename` keep one load and one save of a given name in
 * flight. The gap between `lastChangeTime` and `lastSaveTime` decides whether a save is needed.
 */
package com.ixveNix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the binder returned by onBind and use the
 * AudioCacheInterface methods below. Other components send start intents that onStartCommand
 * dispatches by action.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Name of the private preferences file that holds one boolean flag per cache file name, stored
     * under NOTFOUND_PREFIX + name and read back by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Every AudioCacheMap this service creates gets this value as its first constructor argument.
     */
    static int getDefaultCacheSize () { return 1024; }

    /**
     * Name of the cache file that the map in `cache` belongs to. download() tags each download
     * with it, and results are later compared with it to tell current-cache work from work for
     * another cache.
     */
    String currentFilename = "";
    /**
     * Name of the file whose load is in flight, or empty. loadCache drops a second request for the
     * same name, and loader results clear it.
     */
    private String loadingFilename = "";
    /**
     * Set by startSaver. Saver broadcasts for any other name are ignored, and any saver outcome
     * clears it.
     */
    private String savingFilename = "";
    /**
     * Load to run after the current save ends or once a load of that name completes. It is cleared
     * when a load of that name starts.
     */
    private String pendingFilename = "";

    // track long-running operations that should keep the service active, for updating cache
    private long lastSaveTime = 0;
    /**
     * Start time of the save in flight. On SAVED it becomes `lastSaveTime`, which sits in the
     * unnumbered line above and is compared with `lastChangeTime`.
     */
    private long saveStartTime = 0;
    /**
     * Stamped on every status change reported by the current map and on each applied load. It is
     * compared with lastSaveTime to decide whether the map needs saving.
     */
    private long lastChangeTime = 0;
    /**
     * Raised only by showNotification, once per started download, and lowered by final results. It
     * is clamped so it never drops below zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads = 0;
    /**
     * URIs whose download is in flight. The set is created on first add and set back to null when
     * emptied, so null means none are pending.
     */
    private Set<String> pendingDownloads = null;

    // persistent objects and receivers
    private NotificationManager notificationManager = null;
    /**
     * Created lazily by getNotificationBuilder and reused, so each build carries whatever was last
     * set on it.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Assigned in onCreate. Every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager = null;

    // status listener for cache and interface client
    private AudioCacheInterface.StatusListener listener = null;

    // Function called by cache to delete item file.
    private AudioCacheMap.FileDeleteListener cacheDeleteListener =
            new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            // The map reports each item file delete. Success becomes a DELETED broadcast, and
            // failure becomes an ERROR broadcast that carries the key and a message naming the
            // path.
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starting map before onCreate runs. onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY, and then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Attached to every map that becomes current. It stamps lastChangeTime so that the next
     * saveIfChanged writes the file, then repeats the change as a STATUS_CHANGE broadcast and to
     * the optional client listener.
     */
    private AudioCacheInterface.StatusListener cacheStatusListener =
            new AudioCacheInterface.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    public AudioCacheService() {
        super();
    }

    /**
     * Null or empty names are ignored, and a null map removes the name's entry. The table is
     * created on first use as a ConcurrentHashMap, so concurrent reads and writes need no external
     * locking. A later put under the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (audioCaches == null) audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (audioCaches == null) return;
        if (cache != null) {
            audioCaches.put(filename, cache);
        }
        else {
            audioCaches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || audioCaches == null) {
            return null;
        }
        else {
            return audioCaches.get(filename);
        }
    }

    /**
     * Static, so registered maps outlive a single service instance for as long as the process
     * lives. Keys are cache file names, not URIs.
     */
    private static Map<String,AudioCacheMap> audioCaches = null;

    /**
     * The status travels as the enum constant's name string, so a receiver turns it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.STATUS", status.name());
        intent.putExtra("com.ixveNix.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when a load or save that this service was tracking reports cancellation.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic failure. FILE is an empty string and no ERROR_MESSAGE extra is present, which
     * distinguishes it from the keyed variant below.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Keyed failure. ERROR_MESSAGE holds the text and FILE holds the item key.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixveNix.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    // The message is sent in the file extra.
    void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The item key goes in FROM_URI and the deleted file path in TO_PATH, the same layout as
     * DOWNLOADED.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixveNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixveNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by download() when the item is flagged cached and its file exists, in place of starting
     * a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixveNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, the loaded map of
     * another file absorbs the current map, takes its place, and the other file is deleted.
     * Otherwise, a load of the current file is applied through selectCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixveNix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Each branch matches results against a file name and ignores those it is not
                // tracking.
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge the loaded cache with the current one and delete its file.
                    if (intent.getBooleanExtra("com.ixveNix.extra.MERGE_AND_DELETE", false)) {
                        // Becomes true only when a registered map for another file was merged in.
                        // Only then is a LOADED broadcast sent.
                        boolean cacheDeleted = false;
                        // The check also excludes the current file, so the current map is never
                        // merged into itself and the current file is never deleted here.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            // Without a registered map under that name nothing changes, and no
                            // LOADED is broadcast.
                            AudioCacheMap cacheToDelete = getCache(filename);
                            if (cacheToDelete != null) {
                                // merge the current cache into the loaded one and make it current
                                cacheToDelete.deleteListener = cacheDeleteListener;
                                cacheToDelete.statusListener = cacheStatusListener;
                                if (cacheToDelete != cache && cache != null) {
                                    cacheToDelete.merge(cache);
                                }
                                // The merged map is registered under the current file name, so
                                // later saves of the current file write the merged contents. The
                                // other name's entry is removed further down.
                                cache = cacheToDelete;
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where this file is expected to live.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not acted on. The not-found flag below
                                    // is written whether or not the file goes away.
                                    FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean deleted) {
                                                }
                                            }
                                    );
                                    deleter.execute(path);
                                }

                                // Same flag that markNotFound writes, so isNotFound reports the
                                // merged file as gone from now on.
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                if (settings != null) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    if (editor != null) {
                                        editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                                        editor.apply();
                                    }
                                }
                                // Drops the old name's registration, so getCache for it returns
                                // null afterwards.
                                if (filename != null && filename.length() > 0 &&
                                        audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                cacheDeleted = true;
                            }
                        }

                        if (cacheDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                        // Merge mode never touches loadingFilename, pendingFilename or
                        // currentFilename.
                        return;
                    }

                    // A normal load is applied only while its file is still current. selectCache
                    // with merge true folds the current map's contents into the registered map if
                    // that map differs, then makes it current.
                    if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                    }
                    else {
                        // A load that finishes after the current file changed is dropped without a
                        // LOADED broadcast. loadingFilename is cleared only if it names this file.
                        if (filename.equals(loadingFilename)) loadingFilename = "";
                        return;
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    // Reached only for the current file, and cleared whether or not
                    // loadingFilename held this name.
                    loadingFilename = "";
                }
            }

            else if ("com.ixveNix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
                // Cancellations of loads other than the tracked one are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ("com.ixveNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");

                // A missing file in merge mode only records the not-found flag. It returns without
                // an error broadcast and without touching loadingFilename.
                if (intent.getBooleanExtra("com.ixveNix.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // Outside merge mode, a missing file of the tracked load is reported as a generic
                // error.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            else if ("com.ixveNix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");

                // Loader errors in merge mode are dropped. Other errors are reported only for the
                // tracked load.
                if (!intent.getBooleanExtra("com.ixveNix.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the AudioCacheUpdater started at the end of a non-current download,
     * which records that download in the cache it belongs to. Every outcome releases the URI's
     * pending slot if it still holds one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixveNix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixveNix.extra.PATH");
                    // Autoplay is honored here as well, since the downloader's extras were copied
                    // into the updater's intent.
                    boolean autoplay = intent.getBooleanExtra("com.ixveNix.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // PendingIntent.send throws CanceledException when the intent was
                        // cancelled. That case is skipped quietly.
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ixveNix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only URIs still pending count against activeDownloads. Example: pending =
                    // {u} and activeDownloads = 1. SAVED for u sets pending to null and the count
                    // to 0, then saveIfChanged runs and stopForeground(true) removes the
                    // notification.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Decrement then clamp, so surplus results never push the counter below
                        // zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // The URI's slot was already released by the downloader receiver, so only
                        // the DOWNLOADED broadcast is sent.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            else if ("com.ixveNix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                // A cancellation for a URI that is not pending changes nothing.
                if (!isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }

            else if ("com.ixveNix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Updater errors are not broadcast to clients. They only release the pending slot
                // and, at zero, save and leave the foreground.
                if (!isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Adding a URI that is already present changes nothing, because it is a set. The counter is
     * untouched here.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Only results for savingFilename are handled. Any outcome frees the saver and starts a queued
     * load. Only SAVED stamps lastSaveTime, with the time that save started, so changes made
     * while saving and a cancelled or failed save stay counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixveNix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save starts at t = 100, a status changes at t = 150, and SAVED
                    // arrives at t = 200. lastSaveTime becomes 100, which is still below 150, so
                    // hasUnsavedChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.ixveNix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.ixveNix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * `isCurrent` compares the cache file name that download() stamped on the request with the
     * current one. A download started before the current file changed is therefore treated as
     * foreign, and it touches this map only if the map has an item for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixveNix.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.ixveNix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Do not add item to cache if this file was downloaded to non-current cache
                    // and no item for that uri is already in the cache.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Marks the URI pending without raising activeDownloads, which only
                        // download() raises through showNotification.
                        String toPath = intent.getStringExtra("com.ixveNix.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.ixveNix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Do not add item to cache if this file was downloaded to non-current cache
                    // and no item for that uri is already in the cache.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // The map is flagged cached before its status moves to DOWNLOADED.
                        String toPath = intent.getStringExtra("com.ixveNix.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixveNix.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.ixveNix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed below, since removal would make isPending
                        // false. A current-cache download always counts against activeDownloads,
                        // even when the URI was not in the set.
                        boolean isPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent even for a foreign download, provided this map has an item for the
                        // URI.
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A foreign download is also handed to the updater. When the updater's SAVED
                    // arrives, the URI is no longer pending, so that receiver only broadcasts
                    // DOWNLOADED again.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.ixveNix.extra.TO_PATH");

                        // Let the updater record the download in the other cache.
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent(
                                    "com.ixveNix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, so the three puts
                            // after it override any extras of the same key.
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // The original cache file name, key and path go to the updater so it
                            // can find the right cache and item.
                            updateIntent.putExtra("com.ixveNix.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixveNix.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixveNix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.ixveNix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // This is displayed from any cache that may be downloading to, but it does not
                // change anything in the cache itself.
                String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore files of a non-current cache that have no item in this cache.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // These values are passed to setProgress as int casts, with a default of 0
                        // when the extra is absent.
                        long progressBytes = intent.getLongExtra(
                                "com.ixveNix.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.ixveNix.extra.TOTAL_BYTES", 0);
                        String sTitle = "";
                        String toPath = intent.getStringExtra("com.ixveNix.extra.TO_PATH");
                        if (toPath != null) {
                            // The notification shows only the last path segment. It tries '/'
                            // first and then '\\', and with no separator it shows the whole path.
                            // Example: "/files/cache/track.mp3" becomes "track.mp3".
                            int lastPathSeparator = toPath.lastIndexOf('/');
                            if (lastPathSeparator < 0) {
                                lastPathSeparator = toPath.lastIndexOf('\\');
                            }
                            sTitle = lastPathSeparator >= 0
                                    ? toPath.substring(lastPathSeparator + 1) : toPath;
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(sTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground in showNotification, so it replaces
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.ixveNix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore files of a non-current cache that have no item in this cache.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // The status changes only for the current cache or an item this map
                        // already holds. The counter below is lowered only when the URI was
                        // current or pending.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.ixveNix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore files of a non-current cache that have no item in this cache.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // The error status is set first, then one error broadcast is sent, with
                        // the downloader's message when it has one.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Display a relevant message if there is one, but we can't always expect to
                        // have one in the Intent.
                        String errorMessage = intent.getStringExtra("com.ixveNix.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Goes through the one-argument overload, so no item key accompanies
                            // the message.
                            broadcastErrorMessage(errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // Same release rule as for cancellation: current or pending URIs lower the
                    // counter and may end the foreground state.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores a null or empty name, a null map, or a name already being saved. Only the file name
     * travels in the intent, so the map is registered under that name first.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.ixveNix.extra.FILENAME", filename);
        savingFilename = filename;
        // Stamped before the saver starts. The SAVED handler copies this value, not the finish
        // time, into lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves the current map under currentFilename. startSaver ignores an empty name, so
     * nothing is saved before a cache file has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater. With both stamps at 0 at start, or equal after a save, nothing is
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    void loadCache(String filename) {
        // Only a load already in flight for the same name is deduplicated. A different name
        // replaces loadingFilename, so results for the earlier load will no longer match it.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        // Load the cache file in a separate service.
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        // The loader is started as a plain service and reports back through the broadcasts handled
        // by AudioCacheLoaderReceiver.
        intent.putExtra("com.ixveNix.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // a pending load of this file is no longer needed
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }
    /**
     * Makes a file's map current. If the file has no registered map yet, a new empty map is
     * registered and its load started; the later LOADED calls selectCache(filename, true) to fold
     * in changes made meanwhile. Nothing here saves the previous map.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap fileCache = getCache(filename);
        // not registered yet: create an empty cache and load it from its file
        if (fileCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        }
        else {
            // Listeners are reattached each time, because a registered map may have lost them in
            // onDestroy or may have been created elsewhere.
            fileCache.deleteListener = cacheDeleteListener;
            fileCache.statusListener = cacheStatusListener;
            if (merge && cache != null && fileCache != cache) {
                fileCache.merge(cache);
            }
            cache = fileCache;
        }
        // Set after `cache` is replaced, so downloads started afterwards are tagged with the new
        // name.
        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename. That
     * registers the current map under that name too.
     */
    void saveCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        startSaver(filename, cache);
    }

    /**
     * An empty string means there is no map, for example after onDestroy.
     */
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * A cache item's file path (its name in the cache directory) as a full path.
     */
    public String getCacheFilePath(String path) {
        // Joins the map's directory and the item name into one absolute path.
        return new File(getCacheDirectory(), path).getAbsolutePath();
    }

    /**
     * The item accessors below delegate to the current map and return false, an empty string or an
     * empty item when there is none.
     */
    public boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        else {
            return false;
        }
    }
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        else {
            return false;
        }
    }
    public String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        else {
            return "";
        }
    }
    public String getItemName(String key) {
        if (cache != null) {
            return cache.getName(key);
        }
        else {
            return "";
        }
    }

    public boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. Returns false with no map, an empty URI or no network. The pending check comes
     * first, so a repeated request neither restarts the download nor counts it twice.
     */
    public boolean download(String fromUri, boolean forceOverwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // Don't redownload if it has already been done.  Also do nothing if
        // it has not yet been downloaded and the network is disabled.
        if (!forceOverwrite && cache.isCached(fromUri)) {
            // and the item is really there
            String toPath = cache.getPath(fromUri);
            // An item flagged cached whose file is missing falls through to a new download.
            File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Network is checked only after the cache hit, so cached items are still reported while
        // offline.
        if (!NetworkChecker.isNetworkAvailable()) return false;

        // Create the cache directory and a target filename for the item.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // A unique name is stored on the item before getPath is read below, so the downloader gets
        // the new target path.
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        String name = cache.makeUniqueName(fromUri);
        cache.setName(fromUri, name);

        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloaderIntent.putExtra("com.ixveNix.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.ixveNix.extra.TO_PATH",
                cache.getPath(fromUri));
        downloaderIntent.putExtra("com.ixveNix.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.ixveNix.extra.AUTOPLAY", autoplay);
        // This tag is how FileDownloaderReceiver decides later whether a result belongs to the
        // current cache.
        downloaderIntent.putExtra("com.ixveNix.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        downloaderIntent.putExtra("com.ixveNix.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.ixveNix.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.ixveNix.extra.OVERWRITE", false);
        ArrayList<String> notAuthorized = new ArrayList<String>();
        notAuthorized.add("text/html");
        downloaderIntent.putStringArrayListExtra(
                "com.ixveNix.extra.UNACCEPTABLE_MIME_TYPES", notAuthorized);
        // Shown only for a download that starts, so its end takes the service out of the
        // foreground again.
        showNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // The downloader reports back through the broadcasts handled by FileDownloaderReceiver.
        // The URI is recorded as pending right after it starts, and the count was already raised
        // by showNotification.
        startService(downloaderIntent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Sent when the downloader reports that a download has begun for an item of this cache.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixveNix.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixveNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixveNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.emptyItem when there is no map, so callers never get null from this path.
     */
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        else {
            return CacheItem.emptyItem();
        }
    }

    /**
     * Returns false with no map, an empty key, no network or an item not flagged cached. Otherwise
     * it returns true, and the outcome arrives later as DELETED or ERROR. An empty stored path
     * returns true with nothing changed.
     */
    public boolean deleteCacheItem(String key) {
        if (cache == null) return false;
        if (key == null || key.length() <= 0) return false;
        if (!NetworkChecker.isNetworkAvailable()) return false;
        if (!cache.isCached(key)) return false;
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0) {
            // confirm that the file exists before trying to delete it
            File file = new File(path);
            if (file.exists()) {
                // The deletion result arrives later through this listener, which then clears the
                // cached flag, resets the status to READY and broadcasts DELETED.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                    path));
                        }
                    }
                });
                deleter.execute(path);
            }
            else {
                // When the file is already gone, the flags are cleared at once and no DELETED
                // broadcast is sent.
                cache.setCached(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * These setters write straight through to the current map and do nothing when there is no map.
     */
    public void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When a new service is started, check to see what action has been requested.
        String action = intent.getAction();
        // Dispatches on the intent's action. START only brings the service up, and SET_ITEM has no
        // handling here.
        if (action.equals("com.ixveNix.AudioCache.action.START")) {
            // nothing to do
        }

        else if (action.equals("com.ixveNix.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, saveCache
            // returns without saving.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save runs only when lastChangeTime is later than
            // lastSaveTime.
            if (intent.getBooleanExtra("com.ixveNix.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }

        else if (action.equals("com.ixveNix.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }

        else if (action.equals("com.ixveNix.AudioCache.action.SET_ITEM")) {
            // Nothing is being done.
        }

        else if (action.equals("com.ixveNix.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.ixveNix.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.ixveNix.extra.AUTOPLAY_INTENT");
            boolean forceOverwrite =
                    intent.getBooleanExtra("com.ixveNix.extra.OVERWRITE", false);
            // The result of download() is not reported back to the sender.
            download(fromUri, forceOverwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.ixveNix.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");
            deleteCacheItem(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker is initialised before any download or delete request can query it.
        NetworkChecker.init(this);

        // Must be set before the receiver registrations below, which use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // notifications
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" matches the
        // channel id passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // "Show silently, with no peeking, no sound, no vibration, and no badging"
            int importance = NotificationManager.IMPORTANCE_LOW;

            // IMPORTANCE_LOW, a secret lockscreen visibility and no badge, lights or vibration
            // keep the progress notification unobtrusive.
            NotificationChannel channel =
                    new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map set before onCreate, and reattaches the status listener either way.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered only once per instance. Each filter lists exactly the
        // actions its receiver handles.
        if (downloaderReceiver == null) {
            // broadcast intents that may be relevant to our cache
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixveNix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixveNix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixveNix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixveNix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixveNix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.ixveNix.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixveNix.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixveNix.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save or load tracked, so stale results from an earlier instance
                // are ignored.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.ixveNix.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixveNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixveNix.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixveNix.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixveNix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixveNix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixveNix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so no results arrive after destruction begins. saveIfChanged
     * then runs while `cache` is still set; startSaver registers the map in the static table,
     * keeping it reachable by name after the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cache != null) {
            // The map may stay in the static table, so its listeners are detached to stop it
            // calling back into this service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Built once, with ongoing, alert-once and no timestamp. Callers set content text and progress
     * on this shared builder, so values set earlier remain until overwritten; download() clears
     * only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call counts one started download. Repeated startForeground calls with the same id
     * replace the shown notification.
     */
    private void showNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null-safe for both a missing set and a null URI.
     */
    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on each bind.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Writes the same not-found flag as the merge path in the loader receiver. A null or empty
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean(NOTFOUND_PREFIX + filename, true);
        editor.apply();
    }

    static boolean isNotFound(Context context, String filename) {
        boolean bNotFound = false;
        // An empty name reads as false. Otherwise the stored flag is returned, defaulting to false
        // when absent.
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                bNotFound = settings.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }
        return bNotFound;
    }
}
