/*
 * Formats a time in milliseconds for display. Locale.US keeps the digits ASCII in every locale.
 */
package com.galrimex.via.vallen.kalhonahoo;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on. A negative time gives "0:00".
	 */
	public static String format(int millis) {
		// Whole seconds by truncation: 3725999 ms gives 3725 s, hours 1, minutes 62 % 60 = 2,
		// seconds 5, so "1:02:05". 59999 ms gives "0:59".
		int seconds = millis < 0 ? 0 : millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
