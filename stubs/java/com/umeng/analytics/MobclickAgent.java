/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), which no package
 * registry serves. A small replacement written for this project: nothing is collected or sent.
 */
package com.umeng.analytics;

import android.content.Context;

/** Page statistics; the stand-in records nothing. */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
