package com.lorradex.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its client through a weak reference. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
