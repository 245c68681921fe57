package com.renrilin.bestguitarsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client in the same process the service itself. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {

    private final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }

    public S getService() {
        return service.get();
    }
}
