package com.ixveNix;

/**
 * What a cache reports to its owner. AudioCacheService implements it.
 */
public interface AudioCacheInterface {

    /**
     * Told of every change to an item of a cache, with the item's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
