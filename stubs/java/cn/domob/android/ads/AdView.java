/*
 * Stand-in for the Domob ads SDK's banner AdView (cn.domob.android.ads), which no package
 * registry serves. A small replacement written for this project: an empty view that never
 * loads an ad; the targeting values are dropped and the listener is never called.
 */
package cn.domob.android.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/** Banner ad view that shows nothing. */
public class AdView extends RelativeLayout {

	public AdView(Context context, String publisherId, String placementId) {
		super(context);
	}

	public void setKeyword(String keyword) {
	}

	public void setUserGender(String gender) {
	}

	public void setUserBirthdayStr(String birthday) {
	}

	public void setUserPostcode(String postcode) {
	}

	public void setAdEventListener(AdEventListener listener) {
	}
}
