/*
 * Stand-in for the Umeng push SDK's UmengRegistrar (com.umeng.message), which no package
 * registry serves. A small replacement written for this project: the registration id is made
 * on the device, once per install, instead of by Umeng's push service.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Gives the device's push registration id. */
public class UmengRegistrar {

	private static final String PREFS = "umeng_push";
	private static final String KEY_ID = "registration_id";

	/**
	 * Returns this install's registration id: 32 hex characters, made at random on the first
	 * call and kept in the app's SharedPreferences.
	 */
	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
