package com.zendaren.util;

import java.util.Locale;

/**
 * Time formatting shared by the screens; every argument is in milliseconds.
 */
public class Utils {

	/**
	 * Minutes and seconds, with the hours in front only when there are any: 65000 gives "01:05".
	 */
	public static String getFormattedTimeString(long ms) {
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return getFullFormattedTimeString(ms);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Always hours, minutes and seconds: 65000 gives "00:01:05".
	 */
	public static String getFullFormattedTimeString(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600,
				(seconds / 60) % 60, seconds % 60);
	}
}
