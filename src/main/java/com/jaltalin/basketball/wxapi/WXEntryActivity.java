/*
 * Adds nothing to the Umeng WeChat callback activity; all its behaviour comes from
 * WXCallbackActivity.
 */
package com.jaltalin.basketball.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
