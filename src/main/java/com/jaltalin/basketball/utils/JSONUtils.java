package com.jaltalin.basketball.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON helpers: bad input gives null, a missing int or long gives 0.
 */
public class JSONUtils {

	/** Null for null or unparsable text. */
	public static JSONObject createJSONObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Valid JSON that is not an object, such as "[1]", also gives null, because the
			// constructor throws JSONException.
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Null for null or unparsable text. */
	public static JSONArray createJSONArray(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/** 0 when jo is null or the key is missing or not a number. */
	public static int getInt(JSONObject jo, String key) {
		// A numeric string such as "12" also reads as 12; a fraction is cut, so 3.9 gives 3.
		return jo == null ? 0 : jo.optInt(key, 0);
	}

	/** 0 when jo is null or the key is missing or not a number. */
	public static long getLong(JSONObject jo, String key) {
		return jo == null ? 0L : jo.optLong(key, 0L);
	}

	/** Null when jo is null or the key is missing or JSON null. */
	public static String getString(JSONObject jo, String key) {
		return getString(jo, key, null);
	}

	/** defValue when jo is null or the key is missing or JSON null. */
	public static String getString(JSONObject jo, String key, String defValue) {
		// isNull is checked first, because optString would return the text "null" for a JSON null.
		if (jo == null || jo.isNull(key)) {
			return defValue;
		}
		// A value that is not a string comes back as its text, so 5 gives "5".
		return jo.optString(key, defValue);
	}

	/** Null when jo is null or the key is missing or no array. */
	public static JSONArray getJSONArray(JSONObject jo, String key) {
		return jo == null ? null : jo.optJSONArray(key);
	}

	/** Null when ja is null, the index is out of range or the item is no object. */
	public static JSONObject getJSONObject(JSONArray ja, int index) {
		// A negative index also gives null.
		return ja == null ? null : ja.optJSONObject(index);
	}

	/** Null when jo is null or the key is missing or no object. */
	public static JSONObject getJSONObject(JSONObject jo, String key) {
		return jo == null ? null : jo.optJSONObject(key);
	}

	/** True when the value was stored; false when jo is null or on JSONException. */
	public static boolean put(JSONObject jo, String key, Object value) {
		if (jo == null) {
			return false;
		}
		try {
			// A null value removes the key and still returns true. NaN or an infinite double
			// throws and gives false.
			jo.put(key, value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
