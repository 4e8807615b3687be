package com.ixveNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and writes that file. The registered map of that name is used
 * when there is one, so it stays in step with the file. Broadcasts SAVED, or ERROR, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification,
                AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixveNix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixveNix.extra.KEY");
        String path = intent.getStringExtra("com.ixveNix.extra.PATH");
        String action = "com.ixveNix.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
        }
        catch (IOException e) {
            action = "com.ixveNix.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
