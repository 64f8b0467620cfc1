package com.prinemex.tumi;

/**
 * Implemented by whoever owns an audio cache map and follows the status of its entries.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
