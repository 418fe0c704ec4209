/*
 * Stand-in for the Domob ads SDK's banner AdView (cn.domob.android.ads), which no package
 * registry serves. A small replacement written for this project: an empty view that never
 * loads an ad; the listener is stored but never called.
 */
package cn.domob.android.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/** Banner ad view that shows nothing. */
public class AdView extends RelativeLayout {

	private String keyword;
	private String userGender;
	private String userBirthday;
	private String userPostcode;
	private AdEventListener listener;

	public AdView(Context context, String publisherId, String placementId) {
		super(context);
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setUserGender(String gender) {
		this.userGender = gender;
	}

	public void setUserBirthdayStr(String birthday) {
		this.userBirthday = birthday;
	}

	public void setUserPostcode(String postcode) {
		this.userPostcode = postcode;
	}

	public void setAdEventListener(AdEventListener listener) {
		this.listener = listener;
	}
}
