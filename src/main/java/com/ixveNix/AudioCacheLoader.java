package com.ixveNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers the map under that name with
 * AudioCacheService.registerCache and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each
 * answer carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixveNix.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            action = "com.ixveNix.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            action = "com.ixveNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            action = "com.ixveNix.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
