/*
 * Holds one cache entry's file name, state, pin flag and resume position in public fields; empty()
 * hands out a single shared blank entry.
 */
package com.dorvezo.cnco;

/**
 * One entry of the download cache.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call returns this same instance, so a write to its fields is seen by all
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the cached file in the cache directory; empty while there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Set once the file is completely downloaded. */
    public boolean pinned;
    /** Playback position to resume from, in ms. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
