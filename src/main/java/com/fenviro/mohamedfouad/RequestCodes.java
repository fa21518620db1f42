/*
 * A process-wide atomic counter starting at 1000. Each call returns the next value, 1001 first,
 * with no duplicates between threads; the count starts again in each new process.
 */
package com.fenviro.mohamedfouad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests never replace
 * each other.
 */
final class RequestCodes
{
	private static final AtomicInteger counter = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	static int next()
	{
		return counter.incrementAndGet();
	}
}
