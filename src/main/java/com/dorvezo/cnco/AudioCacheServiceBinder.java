package com.dorvezo.cnco;

/**
 * The binder of AudioCacheService; clients read it as a ServiceBinder.
 */
public class AudioCacheServiceBinder<S> extends ServiceBinder<S> {
    public AudioCacheServiceBinder(S service) {
        super(service);
    }
}
