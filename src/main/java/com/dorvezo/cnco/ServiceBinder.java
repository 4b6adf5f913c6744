/*
 * Clients call serviceRef.get() after binding; it can return null once the service has been
 * collected, so callers must check for that.
 */
package com.dorvezo.cnco;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go once unbound.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
