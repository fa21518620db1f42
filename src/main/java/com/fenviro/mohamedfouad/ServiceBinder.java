/*
 * Wraps any service type T. Clients call serviceRef.get(), which returns null once the service has
 * been collected, so every use must check for null.
 */
package com.fenviro.mohamedfouad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service itself. The reference is weak, so a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
