/*
 * Stand-in for the Baidu Mobads SDK's InterstitialAd (com.baidu.mobads), which no package
 * registry serves. A small replacement written for this project: never ready, loads do
 * nothing, the listener is never called.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;

/** Full-screen ad that is never ready. */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setListener(InterstitialAdListener listener) {
	}

	/** Does nothing: no ad is ever loaded. */
	public void loadAd() {
	}

	public boolean isAdReady() {
		return false;
	}

	/** Does nothing, as no ad is ever ready. */
	public void showAd(Activity activity) {
	}
}
