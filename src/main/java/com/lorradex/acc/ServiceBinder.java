package com.lorradex.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client: it reaches the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
