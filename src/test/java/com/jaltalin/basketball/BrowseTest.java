/*
 * Robolectric tests that open the crossover and dribble screens against the local server started
 * by Host.server(), then check which titles appear by polling the window's visible text. Each test
 * calls Host.server() first so that the basketball.server property points at that server. Cached
 * lists are seeded as files through Fops. Their timestamps are stored in AbSharedUtil under
 * "KEY_lastupdatetime_move" plus the category name, which is how the tests make a cache fresh or
 * stale. A test that repoints basketball.server restores it with Host.server(), because a System
 * property outlives the test that set it.
 */
package com.jaltalin.basketball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltalin.basketball.activity.CrossoverActivity;
import com.jaltalin.basketball.activity.CrossoverV2Activity;
import com.jaltalin.basketball.activity.DribbleActivity;
import com.jaltalin.basketball.activity.DribbleV2Activity;
import com.jaltalin.basketball.adapter.CrossMoveAdapter;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Px2dp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Browsing the moves and the personal lists against the server stand-in, and the cache rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * JSON for one cached category file. The first %s takes the subCategoryArr array, %d the id of
	 * its only book, and the last %s that book's title. For example, String.format(MOVES, "[]", 5,
	 * "缓存基础") gives no sub-categories and one book with id 5. categoryArr is always the same three
	 * main categories.
	 */
	private static final String MOVES = "{\"categoryArr\":[\"过人\",\"基础\",\"我的\"],\"subCategoryArr\":%s,\"bookArr\":[{\"id\":%d,\"title\":\"%s\"}]}";

	/**
	 * The application context, which is shared by the preference and file helpers. Values written
	 * through it in one step of a test are read back in later steps.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Polls through Host.settle for up to 15 s until every text is a substring of the visible
	 * texts. Because the match is on substrings, "胯下" is also satisfied by "胯下运球".
	 */
	private static boolean shows(Activity a, String... texts) {
		return Host.settle(() -> {
			String shown = Host.texts(a.getWindow().getDecorView());
			for (String t : texts) {
				if (!shown.contains(t)) return false;
			}
			return true;
		});
	}

	/**
	 * Sends one gesture: DOWN, MOVE, MOVE and UP at y 10, 60, 300 and 400, 20 ms apart. All four
	 * events share downTime t, so they form a single gesture, a 390 px drag downward.
	 */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 60, 300, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 20, ys[i], 0));
		}
	}

	/** The screen's own PullToRefreshView (the sub-category pages hold more under the same id). */
	private static View mainPull(Activity a) {
		// The first child of the content frame is the layout root. Only its direct children are
		// checked, so a pull view with the same id inside a sub-category page is skipped.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).getId() == R.id.pull) return root.getChildAt(i);
		}
		// Fails the test when no direct child carries R.id.pull.
		throw new AssertionError("no pull");
	}

	/**
	 * At xhdpi the density is not 1, so the title-size check can tell density applied once apart
	 * from density not applied or applied twice.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void crossoverSubPagesFlatListAndUserId() throws Exception {
		Host.server();
		// No user id is stored before the screen opens. The later wait for a positive id therefore
		// shows that opening this screen is what saves one.
		assertEquals(0, AbSharedUtil.getInt(app(), "KEY_user_id", 0));
		CrossoverV2Activity a = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		assertTrue(shows(a, "胯下", "背后", "胯下运球", "双胯下后撤", "背后换手"));
		// page titles are 8dp, density applied once
		TextView title = (TextView) ((ViewGroup) a.findViewById(R.id.table_ll_title_holder)).getChildAt(0);
		// The 0.5 tolerance allows for rounding between dip2px's whole pixels and the float text
		// size.
		assertEquals(Px2dp.dip2px(a, 8), title.getTextSize(), 0.5f);
		assertTrue(Host.settle(() -> AbSharedUtil.getInt(app(), "KEY_user_id", 0) > 0));
		// Position 1 is 基础, which has no sub-categories: the paged table is hidden and a flat list
		// shows instead.
		Host.pick(a, 1);
		assertTrue(shows(a, "基础", "体前变向", "交叉步突破"));
		assertEquals(View.GONE, a.findViewById(R.id.table_view).getVisibility());
	}

	/**
	 * Same shape as the crossover test: the first main category shows sub-category pages, and the
	 * second shows a flat list.
	 */
	@Test
	public void dribbleSubPagesAndFlatList() throws Exception {
		Host.server();
		DribbleV2Activity a = Robolectric.buildActivity(DribbleV2Activity.class).setup().get();
		assertTrue(shows(a, "高低运球", "变向运球", "高运球", "低运球", "体前换手运球"));
		Host.pick(a, 1);
		assertTrue(shows(a, "原地运球", "原地胯下运球", "原地背后运球"));
		assertEquals(View.GONE, a.findViewById(R.id.table_view).getVisibility());
	}

	/**
	 * The older screens use two GridViews, one for the main category and one for the sub-category,
	 * above one ListView of moves.
	 */
	@Test
	public void olderScreensBrowseByTwoGrids() throws Exception {
		Host.server();
		CrossoverActivity c = Robolectric.buildActivity(CrossoverActivity.class).setup().get();
		ListView content = (ListView) c.findViewById(R.id.lv_content);
		assertTrue(shows(c, "过人", "基础", "胯下", "背后", "重新加载"));
		// 过人 itself holds no moves: reload fetches the picked sub-category 胯下
		c.findViewById(R.id.btn_reload).performClick();
		// Reads the adapter's list directly, so the check holds even when the rows are not laid
		// out.
		assertTrue(Host.settle(() -> ((CrossMoveAdapter) content.getAdapter()).getList().toString().contains("胯下运球")));
		assertTrue(shows(c, "过人-胯下"));
		GridView second = (GridView) c.findViewById(R.id.gv_second_category);
		// The item view is built fresh from the adapter and is only handed to the click listener.
		// Position 1 is 背后.
		second.performItemClick(second.getAdapter().getView(1, null, second), 1, 1);
		assertTrue(Host.settle(() -> ((CrossMoveAdapter) content.getAdapter()).getList().toString().contains("背后换手")));
		GridView first = (GridView) c.findViewById(R.id.gv_first_category);
		// the sub-category 背后 does not stay when 我的 is picked: its own first one is taken
		first.performItemClick(first.getAdapter().getView(2, null, first), 2, 2);
		// The header shows "main-sub", here 我的 with its first sub-category.
		assertTrue(shows(c, "我的-我的收藏"));
		first.performItemClick(first.getAdapter().getView(1, null, first), 1, 1);
		assertTrue(Host.settle(() -> ((CrossMoveAdapter) content.getAdapter()).getList().toString().contains("体前变向")));

		// Same flow on the dribble screen: position 1 in the first grid loads that category's
		// moves.
		DribbleActivity d = Robolectric.buildActivity(DribbleActivity.class).setup().get();
		ListView dContent = (ListView) d.findViewById(R.id.lv_content);
		assertTrue(shows(d, "运球", "原地运球", "高低运球"));
		GridView dFirst = (GridView) d.findViewById(R.id.gv_first_category);
		dFirst.performItemClick(dFirst.getAdapter().getView(1, null, dFirst), 1, 1);
		assertTrue(Host.settle(() -> ((CrossMoveAdapter) dContent.getAdapter()).getList().toString().contains("原地胯下运球")));
	}

	/**
	 * The 我的收藏 file is written before the screen opens. Its book then appears on that page next to
	 * the four page titles of 我的.
	 */
	@Test
	public void personalListsReadFromLocalFiles() throws Exception {
		Host.server();
		Fops.saveWriteable(app(), Fops.CATEGORY + "我的收藏.json", "{\"bookArr\":[{\"id\":9,\"title\":\"收藏的招\",\"kind\":2}]}");
		CrossoverV2Activity a = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		assertTrue(shows(a, "胯下运球"));
		Host.pick(a, 2);
		assertTrue(shows(a, "我的收藏", "正在学习", "我已会用", "下载完成", "收藏的招"));
	}

	@Test
	public void eightHourCacheOnBothLevels() throws Exception {
		Host.server();
		long now = System.currentTimeMillis();
		Fops.saveWriteable(app(), Fops.CATEGORY + "基础.json", String.format(MOVES, "[]", 5, "缓存基础"));
		AbSharedUtil.putLong(app(), "KEY_lastupdatetime_move基础", now);
		Fops.saveWriteable(app(), Fops.CATEGORY + "胯下.json", String.format(MOVES, "[\"胯下\",\"背后\"]", 1, "缓存胯下"));
		AbSharedUtil.putLong(app(), "KEY_lastupdatetime_move胯下", now - 3600000L);
		CrossoverV2Activity a = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		// 过人 always comes from the server; its fresh page 胯下 from the cache, the stale 背后 from the server
		assertTrue(shows(a, "缓存胯下", "背后换手"));
		// 胯下运球 is what the server returns for 胯下, so its absence proves the cached copy was shown.
		assertFalse(Host.texts(a.getWindow().getDecorView()).contains("胯下运球"));
		Host.pick(a, 1);
		assertTrue(shows(a, "缓存基础"));
		// Nine hours ago is past the eight-hour window, so picking 基础 again must fetch. A
		// successful fetch stores a timestamp of at least now.
		AbSharedUtil.putLong(app(), "KEY_lastupdatetime_move基础", now - 9 * 3600000L);
		Host.pick(a, 1);
		assertTrue(shows(a, "体前变向"));
		assertTrue(AbSharedUtil.getLong(app(), "KEY_lastupdatetime_move基础") >= now);
	}

	@Test
	public void reloadButtonAndPullFetchAgainOnlyOnline() throws Exception {
		Host.server();
		CrossoverV2Activity a = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		assertTrue(shows(a, "胯下运球"));
		Host.pick(a, 1);
		assertTrue(shows(a, "体前变向"));
		// A timestamp of 1 is far in the past, so any later value above 1 shows that the pull
		// fetched and saved again.
		AbSharedUtil.putLong(app(), "KEY_lastupdatetime_move基础", 1);
		pull(mainPull(a));
		assertTrue(Host.settle(() -> AbSharedUtil.getLong(app(), "KEY_lastupdatetime_move基础") > 1));
		AbSharedUtil.putLong(app(), "KEY_lastupdatetime_move基础", 1);
		a.findViewById(R.id.btn_reload).performClick();
		assertTrue(Host.settle(() -> AbSharedUtil.getLong(app(), "KEY_lastupdatetime_move基础") > 1));
		// null removes the active network. The next pull must end with the failure toast instead
		// of fetching.
		Host.network(app(), null);
		pull(mainPull(a));
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		// that pull ends: no refresh spinner is left on screen
		assertEquals(View.GONE, mainPull(a).findViewById(R.id.pull_to_refresh_progress).getVisibility());
	}

	/**
	 * Pulls offline, then online again. The per-category files under UPDATE_CROSSOVER and
	 * UPDATE_DRIBBLE are looked for only after the online pull.
	 */
	@Test
	public void olderScreensEndAnOfflinePullSoTheNextOneFetches() throws Exception {
		Host.server();
		CrossoverActivity c = Robolectric.buildActivity(CrossoverActivity.class).setup().get();
		DribbleActivity d = Robolectric.buildActivity(DribbleActivity.class).setup().get();
		assertTrue(shows(c, "胯下") && shows(d, "高低运球"));
		NetworkInfo online = Host.network(app(), null);
		pull(c.findViewById(R.id.lv_content));
		pull(d.findViewById(R.id.lv_content));
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		Host.network(app(), online);
		pull(c.findViewById(R.id.lv_content));
		pull(d.findViewById(R.id.lv_content));
		assertTrue(Host.settle(() -> Fops.read(app(), Fops.UPDATE_CROSSOVER + "胯下.json") != null
				&& Fops.read(app(), Fops.UPDATE_DRIBBLE + "高低运球.json") != null));
	}

	/**
	 * The first screen fills the cache while online. A second instance opened with no network must
	 * show the same categories and titles.
	 */
	@Test
	public void offlineShowsTheCachedLists() throws Exception {
		Host.server();
		CrossoverV2Activity online = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		assertTrue(shows(online, "胯下运球", "背后换手"));
		Host.network(app(), null);
		CrossoverV2Activity a = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		assertTrue(shows(a, "过人", "胯下", "背后", "胯下运球", "背后换手"));
	}

	@Test
	public void unknownCategoryAndFailingServerFallBackToCache() throws Exception {
		Host.server();
		// One JSON with a single sub-category 旧招 and a book titled 旧招式. It is saved both under the
		// bare CATEGORY prefix, with a fresh timestamp, and under 旧招.
		String old = String.format(MOVES, "[\"旧招\"]", 7, "旧招式");
		Fops.saveWriteable(app(), Fops.CATEGORY + ".json", old);
		AbSharedUtil.putLong(app(), "KEY_lastupdatetime_move", System.currentTimeMillis());
		Fops.saveWriteable(app(), Fops.CATEGORY + "旧招.json", old);
		CrossoverV2Activity a = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		// the server does not know 旧招 (flag fail): its page shows the cached copy, no retry button
		assertTrue(shows(a, "旧招", "旧招式"));
		assertFalse(Host.texts(a.getWindow().getDecorView()).contains("重试"));
		try {
			// Nothing listens on loopback port 1, so the reload fails to connect. idle(500) gives
			// the request time to fail before the screen is checked.
			System.setProperty("basketball.server", "http://127.0.0.1:1");
			a.findViewById(R.id.btn_reload).performClick();
			Host.idle(500);
			assertTrue(shows(a, "旧招", "旧招式"));
			assertFalse(Host.texts(a.getWindow().getDecorView()).contains("重新加载"));
		} finally {
			// Points basketball.server back at the test server even when an assertion above fails.
			Host.server();
		}
	}
}
