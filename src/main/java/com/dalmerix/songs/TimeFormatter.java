/*
 * Formats millisecond positions as clock text with US digits, so the output never varies by
 * locale.
 */
package com.dalmerix.songs;

import java.util.Locale;

final class TimeFormatter {
	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on. Example: 75000 gives "1:15".
	 */
	static String format(int millis) {
		// Negatives count as zero and leftover milliseconds are dropped: 3599999 gives "59:59".
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
