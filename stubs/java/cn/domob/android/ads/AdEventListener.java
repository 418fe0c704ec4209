/*
 * Stand-in for the Domob ads SDK's AdEventListener (cn.domob.android.ads), which no package
 * registry serves. A small replacement written for this project; the stand-in AdView never
 * calls it.
 */
package cn.domob.android.ads;

import android.content.Context;

/** Events of a banner AdView. */
public interface AdEventListener {

	void onAdOverlayPresented(AdView adView);

	void onAdOverlayDismissed(AdView adView);

	void onAdClicked(AdView adView);

	void onLeaveApplication(AdView adView);

	Context onAdRequiresCurrentContext();

	void onAdFailed(AdView adView, AdManager.ErrorCode errorCode);

	void onEventAdReturned(AdView adView);
}
