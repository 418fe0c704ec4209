/*
 * Robolectric tests of the move play screen, the full-screen player and a move's comments. setUp
 * points the app at the test server and installs a MediaPlayer create listener that gives each
 * player a 640x480 picture and records it in players. A test registers each source with known, so
 * that the shadow player can prepare it, and checks playback with plays. surfaceUp must run before
 * playback checks, because the players start from the surface callbacks. Comment tests seed the
 * server through the app's own PlantaskWeb and read the cache under FILE_BBS_PRE.
 */
package com.jaltalin.basketball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltalin.basketball.activity.CrossoverBbsActivity;
import com.jaltalin.basketball.activity.CrossoverV2Activity;
import com.jaltalin.basketball.activity.DribbleActivity;
import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.activity.MovePlayActivity;
import com.jaltalin.basketball.activity.PlayVideoHActivity;
import com.jaltalin.basketball.activity.VideoPlayer;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Px2dp;
import com.jaltalin.basketball.view.TableView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playing a move, the full-screen player, comments on a move. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Every MediaPlayer created during the test, in creation order. A copy-on-write list lets
	 * plays stream over it while new players are added.
	 */
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.server();
		// Robolectric's player has no picture size: 4:3, as the app lays out a real video.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			// The shadow keeps these sizes in private fields, so they are set by reflection.
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 480);
			players.add(mp);
		});
	}

	@Test
	public void tappingAMoveInAListOpensItsPlayScreenAndPlaysItsVideo() throws Exception {
		CrossoverV2Activity list = Robolectric.buildActivity(CrossoverV2Activity.class).setup().get();
		// 过人 opens on its first sub-category page, 胯下 (a CrossoverFragment).
		assertTrue(Host.settle(() -> count(list.findViewById(R.id.list_view)) == 2));
		tap(list.findViewById(R.id.list_view), 1);

		MovePlayActivity play = Host.follow(list);
		assertEquals("双胯下后撤", text(play, R.id.tv_title));
		assertTrue(text(play, R.id.tv_desc).startsWith("连续两次胯下"));
		// Registers the URL with a 60 s duration so the shadow player can prepare it. An
		// unregistered source does not play.
		String remote = Fops.getVideoUrl("双胯下后撤");
		known(remote);
		surfaceUp(play);
		assertTrue(Host.settle(() -> plays(remote)));
		// For a screen 320 px wide: box = 320 * 10 / 16 = 200, so 200 high and 200 * 4 / 3 = 266
		// wide. The string compares height x width.
		int box = Px2dp.getWindowWidth(play) * 10 / 16; // 16:10, full width: the 4:3 picture fills its height
		android.view.ViewGroup.LayoutParams lp = play.findViewById(R.id.surfaceView).getLayoutParams();
		assertEquals(box + "x" + box * 4 / 3, lp.height + "x" + lp.width);
	}

	@Test
	public void learningAndICanButtonsAddTheMoveOnceToThoseMinePages() throws Exception {
		CrossoverV2Activity list = Host.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(Host.settle(() -> count(list.findViewById(R.id.list_view)) == 2));
		tap(list.findViewById(R.id.list_view), 1);
		MovePlayActivity play = Host.follow(list);
		// Each button is clicked twice to show the move is added to its page only once.
		for (int button : new int[] { R.id.btn_learn, R.id.btn_learn, R.id.btn_i_can, R.id.btn_i_can }) {
			play.findViewById(button).performClick();
		}

		Host.pick(list, 2); // 我的
		ViewGroup titles = list.findViewById(R.id.table_ll_title_holder);
		assertTrue(Host.settle(() -> titles.getChildCount() == 4));
		titles.getChildAt(1).performClick(); // 正在学习, beside it 我已会用
		TableView pages = list.findViewById(R.id.table_view);
		for (String mine : new String[] { "正在学习", "我已会用" }) {
			// The page fragment creates its view only after it is shown, so the test waits for it.
			assertTrue(mine, Host.settle(() -> pages.getFragmentItemWithTitle(mine).getView() != null));
			ListView rows = pages.getFragmentItemWithTitle(mine).getView().findViewById(R.id.list_view);
			// Exactly one row, starting with the move's title.
			assertTrue(mine, Host.settle(() -> count(rows) == 1 && Host.texts(row(rows, 0)).startsWith("双胯下后撤\n")));
		}
	}

	@Test
	public void dribbleRowOpensByCategoryKindIndexAndADownloadedFilePlaysFirst() throws Exception {
		DribbleActivity list = Robolectric.buildActivity(DribbleActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.gv_first_category);
		// Two main categories in the first grid; position 1 is 原地运球.
		assertTrue(Host.settle(() -> count(grid) == 2));
		tap(grid, 1); // 原地运球
		ListView rows = list.findViewById(R.id.lv_content);
		assertTrue(Host.settle(() -> rows.getVisibility() == View.VISIBLE && count(rows) == 2));
		File local = new File(Fops.getRootPathInSD(list), "原地背后运球.mp4");
		// A one-byte local file with the move's name. Registering both the local path and the URL
		// makes the test show which one the screen picks.
		Files.write(local.toPath(), new byte[] { 1 });
		known(local.getPath());
		known(Fops.getVideoUrl("原地背后运球"));
		tap(rows, 1);

		MovePlayActivity play = Host.follow(list);
		assertEquals("原地背后运球", text(play, R.id.tv_title));
		surfaceUp(play);
		assertTrue(Host.settle(() -> plays(local.getPath())));
	}

	@Test
	public void fullScreenButtonOpensAPlayerThatStartsPausesAndSeeks() throws Exception {
		MovePlayActivity play = playScreen(3, "背后换手");
		play.findViewById(R.id.player_board).performClick();
		PlayVideoHActivity full = Host.follow(play);
		String remote = Fops.getVideoUrl("背后换手");
		known(remote);
		surfaceUp(full);
		full.findViewById(R.id.btnStart).performClick();
		View button = full.findViewById(R.id.imgPlayPause);
		TextView time = full.findViewById(R.id.TimeProgress);
		// "00:00/01:00" comes from the 60000 ms registered by known. The tag "pause" marks the
		// playing state.
		assertTrue(Host.settle(() -> plays(remote) && "pause".equals(button.getTag())
				&& "00:00/01:00".contentEquals(time.getText())));

		button.performClick();
		assertEquals("play", button.getTag());
		assertFalse(full.mediaPlayer.isPlaying());
		button.performClick();
		assertEquals("pause", button.getTag());
		assertTrue(full.mediaPlayer.isPlaying());

		SeekBar bar = full.findViewById(R.id.skbProgress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The seek is driven through the listener: start, set 50, stop. 50 lands on 00:30 of
		// 01:00, so the bar runs from 0 to 100.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(50);
		drag.onStopTrackingTouch(bar);
		assertTrue(Host.settle(() -> "00:30/01:00".contentEquals(time.getText()) && bar.getProgress() == 50));
	}

	@Test
	public void fullScreenPlayerLetsGoOfItsPlayersAndTimer() throws Exception {
		String remote = Fops.getVideoUrl("背后换手");
		known(remote);
		// Timer threads that already exist are removed, so only this player's timers are waited on
		// at the end.
		Set<Thread> before = timers();
		ActivityController<PlayVideoHActivity> c = Robolectric.buildActivity(PlayVideoHActivity.class,
				new Intent().putExtra("localLink", "/none.mp4").putExtra("remoteLink", remote)).setup();
		Set<Thread> own = timers();
		own.removeAll(before);
		assertFalse(own.isEmpty());
		PlayVideoHActivity full = c.get();
		surfaceUp(full);
		MediaPlayer first = full.mediaPlayer;
		// back from the background: the surface goes and comes again
		FakeSurfaceHolder holder = shadowOf((SurfaceView) full.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		// Calls every surface callback's destroy, as when the screen goes to the background.
		holder.getCallbacks().forEach(cb -> cb.surfaceDestroyed(holder));
		surfaceUp(full);
		// A new surface must release the earlier player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		full.findViewById(R.id.btnStart).performClick();
		assertTrue(Host.settle(() -> plays(remote)));
		MediaPlayer second = full.mediaPlayer;
		// Runs the full lifecycle down, which must release the second player and stop the timer
		// threads.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertTrue(Host.settle(() -> own.stream().noneMatch(Thread::isAlive)));
	}

	@Test
	public void fullScreenPlayerStartsAVideoWithoutSizeAndShowsOneThatFails() throws Exception {
		// This listener sets no size, so the player reports 0x0 and the screen must still start
		// playback.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp)); // 0x0 until the stream tells
		String remote = Fops.getVideoUrl("背后换手");
		known(remote);
		PlayVideoHActivity full = fullScreen(remote);
		full.findViewById(R.id.btnStart).performClick();
		View button = full.findViewById(R.id.imgPlayPause);
		assertTrue(Host.settle(() -> plays(remote) && "pause".equals(button.getTag())));

		String bad = Fops.getVideoUrl("坏视频");
		// Preparing this source throws, which must show the failure toast and reset the start and
		// loading views.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreachable"));
		PlayVideoHActivity failing = fullScreen(bad);
		failing.findViewById(R.id.btnStart).performClick();
		assertTrue(Host.settle(() -> "视频加载失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, failing.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.GONE, failing.findViewById(R.id.ll_loading).getVisibility());
		assertFalse("pause".equals(failing.findViewById(R.id.imgPlayPause).getTag()));
	}

	@Test
	public void aPlayerBuiltWithoutTimeLabelAndTopSpacerPlays() throws Exception {
		// VideoPlayer is built directly on bare views, without a time label or top spacer, at
		// 800x600.
		Activity a = Robolectric.setupActivity(Activity.class);
		LinearLayout box = new LinearLayout(a);
		SurfaceView surface = new SurfaceView(a);
		View left = new View(a);
		View right = new View(a);
		SeekBar bar = new SeekBar(a);
		for (View v : new View[] { left, surface, right, bar }) box.addView(v);
		a.setContentView(box);
		VideoPlayer player = new VideoPlayer(a, surface, left, right, bar, 800, 600);
		FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Creating, destroying and creating the surface again must release the first player.
		player.surfaceCreated(holder);
		MediaPlayer first = player.mediaPlayer;
		player.surfaceDestroyed(holder);
		player.surfaceCreated(holder);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		String remote = Fops.getVideoUrl("背后换手");
		known(remote);
		player.playUrl(remote);
		assertTrue(Host.settle(() -> player.mediaPlayer.isPlaying()));
		Host.idle(700); // the progress ticks reach the handler
		player.stop();
	}

	@Test
	public void aMoveScreenClosedWhileCoveredStopsNoReleasedPlayer() throws Exception {
		ActivityController<MovePlayActivity> screen = Robolectric.buildActivity(MovePlayActivity.class,
				new Intent().putExtra("moveObj", "{\"id\":3,\"title\":\"背后换手\"}")).setup();
		String remote = Fops.getVideoUrl("背后换手");
		known(remote);
		surfaceUp(screen.get());
		assertTrue(Host.settle(() -> plays(remote)));
		// as on a device, a call on a released player throws
		players.forEach(mp -> shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.get().findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder)); // the full-screen player covers it
		// Destroying after the surface went away must not call into a released player, which would
		// throw in EMULATE mode.
		screen.destroy();
	}

	@Test
	public void commentsButtonShowsTheMovesCommentsAndPostsNewOnes() throws Exception {
		// The server holds one comment for move 6 before the screen opens.
		seed(6, "先练好交叉步");
		MovePlayActivity play = playScreen(6, "交叉步突破");
		play.findViewById(R.id.btn_comments).performClick();
		CrossoverBbsActivity bbs = Host.follow(play);
		ListView rows = bbs.findViewById(R.id.lv_comments);
		assertTrue(Host.settle(() -> count(rows) == 1));
		// The first line is the comment and the second its time.
		assertTrue(Host.texts(row(rows, 0)).startsWith("先练好交叉步\n2024-05-01 10:00:00"));

		bbs.findViewById(R.id.btn_send).performClick();
		// An empty post only shows a toast and adds no row.
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(rows));

		((TextView) bbs.findViewById(R.id.et_comment)).setText("学会了");
		bbs.findViewById(R.id.btn_send).performClick();
		// The new comment shows at once, before any fetch.
		assertEquals(2, count(rows));
		assertTrue(Host.texts(row(rows, 1)).startsWith("学会了\n"));

		// The pull fetches again and saves the list, now containing the new comment, to this
		// move's cache file.
		pull(rows);
		assertTrue(Host.settle(() -> String.valueOf(Fops.read(bbs, Fops.FILE_BBS_PRE + "6.json")).contains("学会了")));
		assertEquals(2, count(rows));
	}

	@Test
	public void commentsFallBackToThatMovesCacheWhenTheServerFails() throws Exception {
		seed(4, "转身要快");
		ListView rows = comments(4).findViewById(R.id.lv_comments);
		assertTrue(Host.settle(() -> count(rows) == 1));

		String server = System.getProperty("basketball.server");
		// Two failures: nothing listens on loopback port 1, and the "/gone" path gets a 404.
		for (String down : new String[] { "http://127.0.0.1:1", server + "/gone" }) {
			System.setProperty("basketball.server", down); // nothing listens; the stand-in answers 404
			try {
				ListView cached = comments(4).findViewById(R.id.lv_comments);
				assertTrue(down, Host.settle(() -> count(cached) == 1));
				assertTrue(Host.texts(row(cached, 0)).startsWith("转身要快\n"));
				// Move 3 has no cached comments, so its screen shows the empty view instead.
				CrossoverBbsActivity none = comments(3);
				assertTrue(down, Host.settle(() -> none.findViewById(R.id.tv_no_comments).getVisibility() == View.VISIBLE));
			} finally {
				System.setProperty("basketball.server", server);
			}
		}
	}

	/** The play screen as the lists open it. */
	private static MovePlayActivity playScreen(int id, String title) {
		// Builds the same JSON that the lists put into the moveObj extra.
		return Robolectric.buildActivity(MovePlayActivity.class, new Intent().putExtra("moveObj",
				"{\"id\":" + id + ",\"title\":\"" + title + "\",\"description\":\"d\"}")).setup().get();
	}

	private static PlayVideoHActivity fullScreen(String remote) {
		PlayVideoHActivity full = Robolectric.buildActivity(PlayVideoHActivity.class,
				new Intent().putExtra("localLink", "/none.mp4").putExtra("remoteLink", remote)).setup().get();
		surfaceUp(full);
		return full;
	}

	/** The running java.util.Timer threads. */
	private static Set<Thread> timers() {
		// Timer threads are recognised by their default "Timer-" names.
		Set<Thread> t = new HashSet<>(Thread.getAllStackTraces().keySet());
		t.removeIf(th -> !th.getName().startsWith("Timer-"));
		return t;
	}

	private static CrossoverBbsActivity comments(int id) {
		return Robolectric.buildActivity(CrossoverBbsActivity.class, new Intent().putExtra("crossover_id", id)).setup().get();
	}

	private static void known(String source) {
		// 60000 ms duration with no delay before prepare completes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private boolean plays(String source) {
		// A player counts only when it is playing and its data source equals this exact source.
		return players.stream().anyMatch(mp -> mp.isPlaying() && DataSource.toDataSource(source).equals(shadowOf(mp).getDataSource()));
	}

	/** A comment the stand-in holds for the move. */
	private static void seed(int id, String content) {
		// Posts through the app's own client so the server stores the comment.
		new PlantaskWeb(RuntimeEnvironment.getApplication()).putCrossoverBbs("{\"crossover_id\":" + id
				+ ",\"content\":\"" + content + "\",\"time\":\"2024-05-01 10:00:00\"}");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The surface comes up; as on a device, VideoPlayer's callback (added first) runs first: the fake holder keeps a set. */
	private static void surfaceUp(Activity a) {
		FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		// Sorting on the boolean puts callbacks that are VideoPlayer first, since false sorts
		// before true.
		holder.getCallbacks().stream().sorted(Comparator.comparing(c -> !(c instanceof VideoPlayer)))
				.forEach(c -> c.surfaceCreated(holder));
	}

	private static View row(AbsListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	private static int count(AbsListView list) {
		// -1 while no adapter is set, so a wait for a count does not pass early.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static void tap(AbsListView list, int pos) {
		// The item view is built fresh from the adapter and is passed only to the click listener.
		list.performItemClick(row(list, pos), pos, pos);
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(View list) {
		// Two events 300 ms apart, a 590 px drag from y 10 to y 600.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 600, 0));
	}
}
