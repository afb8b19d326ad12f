package com.mivorio.dev603083.app924877;

/**
 * Implemented by AudioCacheService; holds the listener type that cache maps report status changes
 * to.
 */
public interface AudioCacheCallbacks {
    /** Called after the status of the entry for key was set. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
