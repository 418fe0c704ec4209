/*
 * One launcher test. It opens MainActivity from the package's launch intent and checks that
 * binding sets MainActivity.iDownloadService. It then checks that the first tab starts
 * CrossoverV2Activity with its list loaded, that each other tab starts its own screen (read with
 * Host.follow), and that destroying the launcher clears the static binder.
 */
package com.jaltalin.basketball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.jaltalin.basketball.activity.CrossoverV2Activity;
import com.jaltalin.basketball.activity.DribbleV2Activity;
import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.activity.SettingsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher binds the download service and opens the main screens from its tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherBindsServiceAndSwitchesTabs() throws Exception {
		Host.server();
		Host.bindDownloadService();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jaltalin.basketball");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity main = controller.get();
		// Lets the bind callback run on the main looper before the static field is read.
		Host.idle(100);
		assertNotNull(MainActivity.iDownloadService);

		Activity crossover = Host.follow(main);
		assertTrue(crossover instanceof CrossoverV2Activity);
		assertTrue(Host.settle(() -> Host.texts(crossover.getWindow().getDecorView()).contains("胯下运球")));
		assertTrue(Host.texts(crossover.getWindow().getDecorView()).contains("背后"));

		// Robolectric's TabHost shadow keeps the indicators itself: a tab is clicked by its text.
		tab(main, "运球").performClick();
		// Index 1 is the second tab, the one labelled 运球.
		assertEquals(1, ((TabHost) main.findViewById(R.id.mytabhost)).getCurrentTab());
		assertTrue(Host.follow(main) instanceof DribbleV2Activity);
		tab(main, "设置").performClick();
		assertTrue(Host.follow(main) instanceof SettingsActivity);
		// The tab already shown opens its screen again.
		tab(main, "设置").performClick();
		assertTrue(Host.follow(main) instanceof SettingsActivity);

		// Destroying the activity must unbind and null the shared static, so later tests do not
		// see a stale binder.
		controller.destroy();
		assertEquals(null, MainActivity.iDownloadService);
	}

	/**
	 * findViewsWithText returns the label. Its parent is the clickable tab indicator. get(0)
	 * throws when no view has the text.
	 */
	private static View tab(Activity main, String text) {
		ArrayList<View> found = new ArrayList<View>();
		main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (View) found.get(0).getParent();
	}
}
