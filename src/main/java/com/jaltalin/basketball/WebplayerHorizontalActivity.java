/*
 * Shows a layout holding a WebView and, as soon as it is set, loads a fixed remote player URL into
 * it over a transparent background.
 */
package com.jaltalin.basketball;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebplayerHorizontalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webplayer_horizontal);
		loadFlash();
	}

	public void loadFlash(){
		WebView mWebFlash;
		mWebFlash = (WebView) findViewById(R.id.web_flash);
		mWebFlash.setBackgroundColor(0);
		mWebFlash.loadUrl("http://player.youku.com/player.php/sid/XNzIxODc0NDY4/v.swf");
	}
}
