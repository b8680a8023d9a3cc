package com.lorradex.acc;

import java.util.Locale;

/** Playing times as the controls show them. */
public final class TimeFormatter
{
	/** @return "m:ss" */
	public static String format(int millis)
	{
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
