package com.mivorio.dev641680.app1045015;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: it keeps a weak reference to the service, so a
 * client that outlives the binding does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
