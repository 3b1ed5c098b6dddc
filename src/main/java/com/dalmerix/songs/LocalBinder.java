/*
 * Wraps a service in a Binder for clients in the same process.
 */
package com.dalmerix.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so clients must check its result.
	 */
	final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
