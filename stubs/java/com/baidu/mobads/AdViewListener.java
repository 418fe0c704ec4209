/*
 * Stand-in for the Baidu Mobads SDK's AdViewListener (com.baidu.mobads), which no package
 * registry serves. A small replacement written for this project; the stand-in AdView never
 * calls it.
 */
package com.baidu.mobads;

import org.json.JSONObject;

/** Events of a banner AdView. */
public interface AdViewListener {

	void onAdSwitch();

	void onAdShow(JSONObject info);

	void onAdReady(AdView adView);

	void onAdFailed(String reason);

	void onAdClick(JSONObject info);

	void onVideoStart();

	void onVideoFinish();

	void onVideoClickAd();

	void onVideoClickClose();

	void onVideoClickReplay();

	void onVideoError();
}
