/*
 * A single-method callback, so it can be supplied as a lambda that takes a TrackInfo.
 */
package com.dorvezo.cnco;

/**
 * Receives a file's tags on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
