/*
 * Interface for starting, cancelling and deleting cached downloads of tracks, each named by its
 * remote URL key.
 */
package com.dorvezo.cnco;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache; keys are the tracks' remote URLs.
 */
public interface AudioCacheManager {
    boolean download(String key);

    boolean downloadItem(String key, boolean now, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);
}
