/*
 * Implementers get the changed entry's key together with its new CacheItem.CacheState.
 */
package com.dorvezo.cnco;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
