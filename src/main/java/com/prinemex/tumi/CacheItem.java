package com.prinemex.tumi;

/**
 * What the audio cache map keeps for one key (the track's URL).
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    /**
     * Past the map's capacity the entry with the lowest priority is dropped.
     */
    public int priority;
    public boolean downloaded;
    /**
     * Where the file is, or will be, once downloaded. Empty while no name was given.
     */
    public String path = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
