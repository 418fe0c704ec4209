package com.jaltalin.basketball;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jaltalin.basketball.activity.CrossoverActivity;
import com.jaltalin.basketball.activity.CrossoverBbsActivity;
import com.jaltalin.basketball.activity.CrossoverV2Activity;
import com.jaltalin.basketball.activity.DribbleActivity;
import com.jaltalin.basketball.activity.DribbleV2Activity;
import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.activity.MovePlayActivity;
import com.jaltalin.basketball.activity.PlayVideoHActivity;
import com.jaltalin.basketball.activity.SettingsActivity;
import com.jaltalin.basketball.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest opens through its own code, with the views it looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenOpens() throws Exception {
		Host.server();
		Host.bindDownloadService();
		Class<?>[] screens = { MainActivity.class, CrossoverV2Activity.class, DribbleV2Activity.class,
				CrossoverActivity.class, DribbleActivity.class, CrossoverBbsActivity.class, SettingsActivity.class,
				PlayVideoHActivity.class, MovePlayActivity.class, WebplayerHorizontalActivity.class, WXEntryActivity.class };
		for (Class<?> screen : screens) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
			intent.putExtra("moveObj", "{\"id\":1,\"title\":\"胯下运球\",\"description\":\"d\"}");
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
			Host.idle(300);
			assertNotNull(screen.getName(), a.getWindow().getDecorView());
			assertTrue(screen.getName(), !a.isFinishing());
		}
	}
}
