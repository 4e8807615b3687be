package com.ixveNix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class AudioBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    AudioBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
