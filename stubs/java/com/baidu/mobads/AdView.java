/*
 * Stand-in for the Baidu Mobads SDK's banner AdView (com.baidu.mobads), which no package
 * registry serves. A small replacement written for this project: an empty view that never
 * loads an ad; the listener is never called.
 */
package com.baidu.mobads;

import android.content.Context;
import android.widget.RelativeLayout;

/** Banner ad view that shows nothing. */
public class AdView extends RelativeLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setListener(AdViewListener listener) {
	}
}
