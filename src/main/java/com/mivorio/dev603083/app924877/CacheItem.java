package com.mivorio.dev603083.app924877;

/**
 * The record an AudioCacheMap keeps for one source URI; screens read the fields of the copy that
 * AudioCacheService.getItem() returns.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean cached;
    /** Path of the local file, "" when none is known. */
    public String fileName = "";
    /** Saved playback position. */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
