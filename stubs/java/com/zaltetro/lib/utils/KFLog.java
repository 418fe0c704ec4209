/*
 * Stand-in for the customer-service chat SDK's KFLog (com.zaltetro.lib.utils), which no package
 * registry serves. A small replacement written for this project.
 */
package com.zaltetro.lib.utils;

import android.util.Log;

/** Debug log of the chat SDK. */
public class KFLog {

	private static final String TAG = "KFLog";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
