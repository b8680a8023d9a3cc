package com.lorradex.acc;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
