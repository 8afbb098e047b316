package com.tools.speedlib.utils;

import java.util.Locale;

/**
 * Turns a speed in bytes per second into the figure and unit shown (B/s, KB/s, MB/s).
 */
public final class SpeedFormatter {

	private static final String[] UNITS = { "B/s", "KB/s", "MB/s" };

	private SpeedFormatter() {
	}

	/**
	 * @return { figure with one decimal, unit }
	 */
	public static String[] format(long bytesPerSecond) {
		// Locale.US keeps the decimal point a dot whatever the device locale.
		return new String[] { String.format(Locale.US, "%.1f", toGaugeValue(bytesPerSecond)),
				UNITS[unitIndex(bytesPerSecond)] };
	}

	/**
	 * @return the speed in the unit that format picks
	 */
	public static float toGaugeValue(long bytesPerSecond) {
		return (float) (bytesPerSecond / Math.pow(1024, unitIndex(bytesPerSecond)));
	}

	private static int unitIndex(long bytesPerSecond) {
		int index = 0;
		// Divides by 1024 per step and stops at MB/s. Example: 5,000,000 B/s gives index 2, about
		// 4.8 MB/s. Negative speeds stay at B/s.
		for (long rest = bytesPerSecond; rest >= 1024 && index < UNITS.length - 1; rest /= 1024) {
			index++;
		}
		return index;
	}
}
