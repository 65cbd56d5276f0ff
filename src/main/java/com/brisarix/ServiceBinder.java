package com.brisarix;

import android.os.Binder;

import java.lang.ref.WeakReference;

// binder handed out by the local services (AudioService, AudioCacheService); clients read the service through serviceRef
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
