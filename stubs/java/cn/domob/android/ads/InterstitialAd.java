/*
 * Stand-in for the Domob ads SDK's InterstitialAd (cn.domob.android.ads), which no package
 * registry serves. A small replacement written for this project: never ready, loads do
 * nothing, the listener is never called.
 */
package cn.domob.android.ads;

import android.content.Context;

/** Full-screen ad that is never ready. */
public class InterstitialAd {

	public InterstitialAd(Context context, String publisherId, String placementId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
	}

	/** Does nothing: no ad is ever loaded. */
	public void loadInterstitialAd() {
	}

	public boolean isInterstitialAdReady() {
		return false;
	}

	/** Does nothing, as no ad is ever ready. */
	public void showInterstitialAd(Context context) {
	}
}
