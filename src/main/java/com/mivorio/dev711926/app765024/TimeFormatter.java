package com.mivorio.dev711926.app765024;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds ("m:ss").
 */
public final class TimeFormatter {

	private TimeFormatter() { }

	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
