/*
 * Holds the service only through a weak reference, so the binder alone does not keep the service
 * reachable; get may return null.
 */
package com.mivorio.app400450.sixty.radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
