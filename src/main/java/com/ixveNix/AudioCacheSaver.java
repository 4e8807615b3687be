package com.ixveNix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails. Started with
 * startForegroundService, so it runs in the foreground on AudioCacheService's channel.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.ixveNix.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                action = "com.ixveNix.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixveNix.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
