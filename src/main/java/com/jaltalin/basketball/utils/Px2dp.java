/*
 * Screen measures in pixels: a dp-to-pixel conversion and the window's width and height.
 */
package com.jaltalin.basketball.utils;

import android.content.Context;

public class Px2dp {
	/** Converts dp to pixels, rounded. */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 60 dp at density 2.0 gives
		// 120.5, which becomes 120.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getWindowWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getWindowHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
