/*
 * Because the reference is weak, a client holding this binder does not keep the service alive, so
 * get() may return null.
 */
package com.zalrabex.music90s.radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands bound clients of a local service a weak reference to the service instance.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
