package com.galdero.musicsad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service that runs in the app's own process: it hands the client the service itself.
 */
public class LocalBinder extends Binder {
    public WeakReference<Object> serviceRef;
}
