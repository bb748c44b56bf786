package com.selsavia.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference is weak so the binder doesn't keep a destroyed
 * service alive.
 */
public class CacheBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	CacheBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
