package com.jaltalin.basketball.utils;

import java.nio.charset.StandardCharsets;

public class StringTools {
	/** Re-encodes the text as UTF-8; lossless, null stays null. */
	public static String default2utf_8(String s) {
		if (s == null) {
			return null;
		}
		// Both directions use UTF-8, so the platform default charset plays no part.
		return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}
}
