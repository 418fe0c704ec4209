/*
 * Stand-in for the Domob ads SDK's AdManager (cn.domob.android.ads), which no package registry
 * serves. A small replacement written for this project: only the ErrorCode type the listeners
 * name.
 */
package cn.domob.android.ads;

/** Holder of the ad error codes. */
public class AdManager {

	/** Why an ad failed to load. */
	public enum ErrorCode {
	}
}
