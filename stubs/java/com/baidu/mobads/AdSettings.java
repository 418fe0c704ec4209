/*
 * Stand-in for the Baidu Mobads SDK's AdSettings (com.baidu.mobads), which no package registry
 * serves. A small replacement written for this project: it drops the values it is given.
 */
package com.baidu.mobads;

/** Global targeting settings for ads. */
public class AdSettings {

	/** The user's sex for ad targeting. */
	public enum Sex {
		MALE
	}

	public static void setKey(String[] keys) {
	}

	public static void setSex(Sex sex) {
	}
}
