/*
 * Stand-in for the Domob ads SDK's InterstitialAdListener (cn.domob.android.ads), which no
 * package registry serves. A small replacement written for this project; the stand-in
 * InterstitialAd never calls it.
 */
package cn.domob.android.ads;

/** Events of an InterstitialAd. */
public interface InterstitialAdListener {

	void onInterstitialAdReady();

	void onLandingPageOpen();

	void onLandingPageClose();

	void onInterstitialAdPresent();

	void onInterstitialAdDismiss();

	void onInterstitialAdFailed(AdManager.ErrorCode errorCode);

	void onInterstitialAdLeaveApplication();

	void onInterstitialAdClicked(InterstitialAd ad);
}
