package com.mivorio.dev711926.app765024;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The channel a bound service hands to its clients: it keeps a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
