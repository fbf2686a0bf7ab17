/*
 * Hands bound clients in the same process the service object itself. get() on serviceRef returns
 * null once the service has been collected.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand out: a client takes the service itself
 * from serviceRef. The reference is weak, so a leaked binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
