/*
 * Stand-in for the Baidu Mobads SDK's InterstitialAdListener (com.baidu.mobads), which no
 * package registry serves. A small replacement written for this project; the stand-in
 * InterstitialAd never calls it.
 */
package com.baidu.mobads;

/** Events of an InterstitialAd. */
public interface InterstitialAdListener {

	void onAdPresent();

	void onAdClick(InterstitialAd ad);

	void onAdFailed(String reason);

	void onAdDismissed();

	void onAdReady();
}
