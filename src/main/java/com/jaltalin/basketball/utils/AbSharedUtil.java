package com.jaltalin.basketball.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static get/put over the app's one SharedPreferences file. Writes use commit(), so a read right
 * after a put sees the new value.
 */
public class AbSharedUtil {
	/**
	 * Every key lives in this one file; renaming it makes all earlier values unreadable.
	 */
	private static final String PREFS_NAME = "basketball_prefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reading a key that was stored with another type throws ClassCastException.
	 */
	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	/** Returns 0 when the key was never set. */
	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, 0L);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		// commit() writes before it returns, so every put blocks the calling thread until the
		// write is done.
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
