package com.jaltalin.basketball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every activity of the manifest opens through its own code: a view its code looks up and does
 * not find would end the start in an exception.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenOfTheManifestOpens() throws Exception {
		// The server and the download service are set up before the loop, so every screen starts
		// with both in place.
		Host.server();
		Host.bindDownloadService();
		ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.jaltalin.basketball", PackageManager.GET_ACTIVITIES).activities;
		// Adding or removing an activity in the manifest must change this count, so no screen
		// slips past the loop.
		assertEquals(11, screens.length);
		for (ActivityInfo screen : screens) {
			Intent intent = new Intent().setClassName("com.jaltalin.basketball", screen.name);
			// Every screen gets the same moveObj extra, a JSON object with id, title and
			// description, so a screen that reads it has something to parse.
			intent.putExtra("moveObj", "{\"id\":1,\"title\":\"胯下运球\",\"description\":\"d\"}");
			@SuppressWarnings("unchecked")
			Class<Activity> type = (Class<Activity>) Class.forName(screen.name);
			Activity a = Robolectric.buildActivity(type, intent).setup().get();
			Host.idle(300);
			assertFalse(screen.name, a.isFinishing());
		}
	}
}
