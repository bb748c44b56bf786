package com.selsavia.mp3;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	/**
	 * A new request code each call.
	 */
	static int next()
	{
		return lastCode.incrementAndGet();
	}
}
