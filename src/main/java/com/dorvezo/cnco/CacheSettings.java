/*
 * Fixed answers for the cache's options: every check returns true, so downloads, deletions, files
 * found on disk and queued starts are always enabled.
 */
package com.dorvezo.cnco;

/**
 * The app's fixed download cache settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloads and deletions of cached tracks are allowed. */
    public static boolean isAllowed() {
        return true;
    }

    /** A cached file found on disk counts as cached. */
    public static boolean isKeepCached() {
        return true;
    }

    /** Queued tracks start downloading when the screen syncs with the cache. */
    public static boolean isDownloadQueued() {
        return true;
    }
}
