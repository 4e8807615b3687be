package com.ixveNix;

/**
 * The record of one uri in an AudioCacheMap. filePath is the file's name in the cache directory
 * (AudioCacheService.getCacheFilePath makes it a full path); available is set once the file is
 * there in full.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    boolean available = false;
    String filePath = "";
    Status status = Status.NONE;
    /**
     * The stored playback position, in milliseconds.
     */
    int progress = 0;

    /**
     * A new item with no file, status NONE: what a cache answers for a key it does not hold.
     */
    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
