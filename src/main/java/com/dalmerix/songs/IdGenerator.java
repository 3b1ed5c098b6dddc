/*
 * Gives out atomic counter ids: the first call returns 1 and each later call one more, with no
 * duplicates across threads until the int overflows.
 */
package com.dalmerix.songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for the life of the process, e.g. PendingIntent request codes.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	static int next() {
		return lastId.incrementAndGet();
	}
}
