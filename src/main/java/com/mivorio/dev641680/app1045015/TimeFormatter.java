package com.mivorio.dev641680.app1045015;

/** Formats a playing position in seconds as a clock, m:ss (0 gives "0:00"). */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int secs) {
		int seconds = secs % 60;
		return (secs / 60) + ":" + (seconds < 10 ? "0" : "") + seconds;
	}
}
