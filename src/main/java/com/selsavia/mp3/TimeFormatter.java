package com.selsavia.mp3;

import java.util.Locale;

final class TimeFormatter
{
	/**
	 * "m:ss", or "h:mm:ss" from an hour on. Example: 61000 gives "1:01", 3723000 gives "1:02:03".
	 */
	static String format(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
