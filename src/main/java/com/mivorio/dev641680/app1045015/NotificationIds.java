package com.mivorio.dev641680.app1045015;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, process-wide, so that two PendingIntents built from
 * equal intents never share a request code (their extras do not count when they are matched).
 */
public final class NotificationIds {
	private static final AtomicInteger LAST = new AtomicInteger();

	private NotificationIds() {
	}

	public static int next() {
		return LAST.incrementAndGet();
	}
}
