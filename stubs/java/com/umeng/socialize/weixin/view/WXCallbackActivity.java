/*
 * Stand-in for the Umeng social SDK's WXCallbackActivity (com.umeng.socialize.weixin.view),
 * which no package registry serves. A small replacement written for this project: a plain
 * Activity.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/** Entry screen for Weixin callbacks; the stand-in does nothing beyond Activity. */
public class WXCallbackActivity extends Activity {
}
