/*
 * Hands a bound client the service object through a weak reference.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() returns null once the service has been collected, so clients check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
