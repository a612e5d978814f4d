/*
 * A client reading serviceReference.get() must handle null, which it returns once the service
 * object has been garbage-collected; the binder holds no other state.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients bound to it. The reference is weak so a binder kept by a
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
