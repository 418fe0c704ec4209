package com.jaltalin.basketball.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringTime {
	/** Formats epoch milliseconds with a SimpleDateFormat pattern in the default time zone. */
	public static String GetStringFromLongWithFormat(long millis, String pattern) {
		// A new format is made on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
