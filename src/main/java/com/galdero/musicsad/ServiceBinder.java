package com.galdero.musicsad;

import java.lang.ref.WeakReference;

/**
 * The LocalBinder for one service, made with the service it hands out.
 */
public class ServiceBinder<T> extends LocalBinder {
    public ServiceBinder(T service) {
        serviceRef = new WeakReference<Object>(service);
    }
}
