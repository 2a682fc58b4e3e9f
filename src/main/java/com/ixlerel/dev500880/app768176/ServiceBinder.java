/*
 * Clients reach the service through serviceRef; the weak reference does not keep the service
 * alive, so get() can return null once it is gone.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds a weak reference to its service.
 */
public class ServiceBinder<T extends Service> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
