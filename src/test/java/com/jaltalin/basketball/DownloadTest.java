/*
 * Robolectric tests of video downloads: queued downloads started from list rows, one-off downloads
 * shown in a dialog by DownloadVideo, and thumbnails made by GetThumTask. serve puts videos into
 * Host.videos, which the test server answers from. Results are compared byte for byte with the
 * files under Fops.getRootPathInSD. A row's state is read from the text of its tv_downloaded view,
 * and the queue is reached through the IDownloadVideoService binder that Host.bindDownloadService
 * returns.
 */
package com.jaltalin.basketball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltalin.basketball.activity.CrossoverV2Activity;
import com.jaltalin.basketball.activity.DribbleV2Activity;
import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.httptask.DownloadVideo;
import com.jaltalin.basketball.service.IDownloadVideoService;
import com.jaltalin.basketball.threadtask.GetThumTask;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Px2dp;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Downloads from list rows, the one-off download dialog, video thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Seeding Random with size makes the content repeatable. The bytes are written as
	 * "<title>.mp4" and returned so the downloaded file can be compared with them.
	 */
	private static byte[] serve(String title, int size) throws Exception {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		Files.write(new File(Host.videos, title + ".mp4").toPath(), b);
		return b;
	}

	/** The shown, laid out move list of count rows, the first titled first; null when none. */
	private static ListView list(View v, String first, int count) {
		// A ListView matches only when it is shown, has row views laid out, its first text line is
		// first, and its adapter holds count rows. This tells apart the lists of several pages
		// that share an id.
		if (v instanceof ListView && v.isShown() && ((ListView) v).getChildCount() > 0
				&& Host.texts(v).startsWith(first + "\n") && ((ListView) v).getAdapter().getCount() == count) {
			return (ListView) v;
		}
		// Depth-first search through the children, returning the first match.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i), first, count);
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	private static ListView open(Activity a, String first, int count) {
		// settle only reports true or false, so the list is looked up again after the wait
		// succeeds.
		assertTrue(Host.settle(() -> list(a.getWindow().getDecorView(), first, count) != null));
		return list(a.getWindow().getDecorView(), first, count);
	}

	private static TextView status(ListView lv, int pos) {
		// pos is a child index among the laid-out rows. It equals the adapter position only while
		// the list is not scrolled.
		return (TextView) lv.getChildAt(pos).findViewById(R.id.tv_downloaded);
	}

	private static boolean rowIs(ListView lv, int pos, String text) {
		return status(lv, pos).getText().toString().equals(text);
	}

	@Test
	public void clickingTwoRowsDownloadsBothInTurn() throws Exception {
		Host.server();
		// 300000 bytes and 5000 bytes, so the two downloads differ clearly in length.
		byte[] a = serve("胯下运球", 300000);
		byte[] b = serve("双胯下后撤", 5000);
		Host.bindDownloadService();
		// MainActivity starts the crossover screen itself; follow opens that screen.
		CrossoverV2Activity cross = Host.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		ListView lv = open(cross, "胯下运球", 2);
		// Row 1 is clicked before row 0, and row 0 twice. The second click on row 0 must not queue
		// it again.
		status(lv, 1).performClick();
		status(lv, 0).performClick();
		status(lv, 0).performClick();
		// Both rows show the waiting text right after the clicks, before the main looper has run
		// any download callback.
		assertTrue(rowIs(lv, 0, "等待下载") && rowIs(lv, 1, "等待下载"));

		assertTrue(Host.settle(() -> rowIs(lv, 0, "已下载") && rowIs(lv, 1, "已下载")));
		File root = new File(Fops.getRootPathInSD(cross));
		assertArrayEquals(a, Files.readAllBytes(new File(root, "胯下运球.mp4").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(root, "双胯下后撤.mp4").toPath()));
		// Exactly two files: no duplicate and no leftover partial file.
		assertEquals(2, root.list().length);
		// a row view that turned to 已下载 in place queues nothing when clicked
		status(lv, 0).performClick();
		assertTrue(rowIs(lv, 0, "已下载"));
		// null means the service holds no entry for the title after it finished.
		assertNull(MainActivity.iDownloadService.getProgressWithTitle("胯下运球"));

		// the kind 2 rows went to 我的收藏 once each; its page shows them, and a long press deletes
		Host.pick(cross, 2);
		// 我的收藏 lists the rows in its own order. Here 双胯下后撤 comes first, so row 1 is 胯下运球.
		ListView mine = open(cross, "双胯下后撤", 2);
		assertTrue(rowIs(mine, 1, "已下载"));
		mine.getOnItemLongClickListener().onItemLongClick(mine, mine.getChildAt(1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm text sits on the negative button, so that is the one clicked.
		assertEquals("是", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.settle(() -> rowIs(mine, 1, "点击下载")));
		assertFalse(new File(root, "胯下运球.mp4").exists());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterAMainCategorySwitchTheFirstPageShowsAndItsRowRefreshes() throws Exception {
		Host.server();
		serve("胯下运球", 3000);
		Host.bindDownloadService();
		CrossoverV2Activity cross = Host.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		open(cross, "胯下运球", 2);
		// The fourth page is left selected before switching back, so the switch must reset to 过人's
		// first page and its two titles.
		Host.pick(cross, 2); // 我的, on its fourth page 下载完成
		ViewGroup titles = (ViewGroup) cross.findViewById(R.id.table_ll_title_holder);
		assertTrue(Host.settle(() -> titles.getChildCount() == 4));
		titles.getChildAt(3).performClick();
		Host.pick(cross, 0); // 过人
		assertTrue(Host.settle(() -> titles.getChildCount() == 2));
		ListView lv = open(cross, "胯下运球", 2);
		status(lv, 0).performClick();
		assertTrue(Host.settle(() -> rowIs(lv, 0, "已下载")));
	}

	@Test
	public void failedDownloadFreesQueueAndPartialFileResumes() throws Exception {
		Host.server();
		// 高运球 is removed from what the server holds, so its download fails.
		new File(Host.videos, "高运球.mp4").delete();
		// 1100000 bytes, larger than the 1000-byte partial file written below.
		byte[] low = serve("低运球", 1100000);
		IDownloadVideoService svc = Host.bindDownloadService();
		// No MainActivity is opened here, so the screen gets the binder through the static field
		// directly.
		MainActivity.iDownloadService = svc;
		DribbleV2Activity dribble = Robolectric.buildActivity(DribbleV2Activity.class).setup().get();
		ListView lv = open(dribble, "高运球", 2);
		File root = new File(Fops.getRootPathInSD(dribble));
		// The root directory may not exist yet, and the partial file needs it.
		root.mkdirs();
		Files.write(new File(root, "低运球.download.mp4").toPath(), new byte[1000]);

		status(lv, 0).performClick();
		status(lv, 1).performClick();
		// Row 1 is queued behind row 0 and waits.
		assertEquals("等待下载", svc.getProgressWithTitle("低运球"));
		// one main-looper task at a time, to see the progress text between the callbacks
		Set<String> progress = new HashSet<String>();
		// Running one main-looper task at a time lets every progress text be recorded, not only
		// the last one.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (!rowIs(lv, 1, "已下载") && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
				progress.add(svc.getProgressWithTitle("低运球"));
			}
		}
		// 1100000 / 1048576 = 1.049 MB, shown rounded as 1.05 on both sides.
		assertTrue(progress.toString(), progress.contains("1.05/1.05MB"));
		assertTrue(ShadowToast.showedToast("下载失败:高运球"));
		assertTrue(rowIs(lv, 0, "点击下载"));
		// the partial "<title>.download" file was resumed from its length, then renamed
		Arrays.fill(low, 0, 1000, (byte) 0);
		assertArrayEquals(low, Files.readAllBytes(new File(root, "低运球.mp4").toPath()));
		// Neither the failed download nor this dribble download writes a 我的收藏 file.
		assertNull(Fops.read(dribble, Fops.CATEGORY + "我的收藏.json"));

		// the emptied queue starts again for a retry
		byte[] high = serve("高运球", 4000);
		// Once the failure empties the queue, a new click starts it again.
		status(lv, 0).performClick();
		assertTrue(Host.settle(() -> rowIs(lv, 0, "已下载")));
		assertArrayEquals(high, Files.readAllBytes(new File(root, "高运球.mp4").toPath()));
	}

	@Test
	public void oneOffDownloadShowsProgressAndCancelDeletes() throws Exception {
		Host.server();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		File root = new File(Fops.getRootPathInSD(act));
		// Going offline first makes startDownload stop with the network toast.
		NetworkInfo online = Host.network(act, null);
		new DownloadVideo(act).startDownload("背后换手");
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		Host.network(act, online);

		// 10 * 1024 + 500 = 10740 bytes, about 10.5 KB, shown as 10 on both sides of "10/10KB".
		byte[] b = serve("背后换手", 10 * 1024 + 500);
		new DownloadVideo(act).startDownload("背后换手");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = (TextView) dialog.findViewById(R.id.tv_message);
		assertTrue(Host.settle(() -> !dialog.isShowing()));
		assertEquals("正在下载:10/10KB", message.getText().toString());
		assertArrayEquals(b, Files.readAllBytes(new File(root, "背后换手.mp4").toPath()));

		new DownloadVideo(act).startDownload("没有这招"); // the server has no such video
		AlertDialog failing = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Host.settle(() -> !failing.isShowing()));
		assertEquals("下载失败:没有这招", ShadowToast.getTextOfLatestToast());
		// a connection that breaks off leaves no partial video behind
		CountDownLatch broke = new CountDownLatch(1);
		// The answer announces 20000 bytes but sends only 10000 before closing.
		System.setProperty("basketball.server", "http://127.0.0.1:" + Host.breakingServer(broke, new byte[20000]));
		try {
			new DownloadVideo(act).startDownload("断线");
			AlertDialog cut = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(Host.settle(() -> !cut.isShowing()));
			assertFalse(new File(root, "断线.mp4").exists());
		} finally {
			Host.server();
		}

		// 2000000 bytes gives the cancel time to arrive while the file is still being written.
		serve("背后转身", 2000000);
		new DownloadVideo(act).startDownload("背后转身");
		File f = new File(root, "背后转身.mp4");
		long end = System.currentTimeMillis() + 5000;
		// The one-off download writes straight to "<title>.mp4", so its appearing means the
		// transfer has started.
		while (!f.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 取消
		// Lets the cancel reach the download thread before the file is checked.
		Host.idle(200);
		assertFalse(f.exists());
	}

	@Test
	public void thumbnailFromFrameIsCachedAndCacheIsRead() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		String url = Fops.getVideoUrl("体前变向");
		// Registers a 640x360 frame at time 1 for the URL with the retriever shadow.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(url, new HashMap<String, String>()), 1,
				Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		ImageView iv = new ImageView(act);
		new GetThumTask<Void, Void, Bitmap>(act, url, iv).execute();
		assertTrue(Host.settle(() -> iv.getDrawable() != null));
		// The thumbnail is scaled to 45 dp high.
		assertEquals(Px2dp.dip2px(act, 45), ((BitmapDrawable) iv.getDrawable()).getBitmap().getHeight());
		assertTrue(new File(Fops.getRootPathInSD(act), Fops.getVideoThumName(act, url)).isFile());

		// a thumb already on disk is shown without asking the retriever
		String other = Fops.getVideoUrl("交叉步突破");
		// No frame is registered for this URL, so a width of 30 shows the saved 30x20 file was
		// used as it is.
		Fops.wrBitmap2SD(act, Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), Fops.getVideoThumName(act, other));
		ImageView iv2 = new ImageView(act);
		new GetThumTask<Void, Void, Bitmap>(act, other, iv2).execute();
		assertTrue(Host.settle(() -> iv2.getDrawable() != null));
		assertEquals(30, ((BitmapDrawable) iv2.getDrawable()).getBitmap().getWidth());
	}
}
