/*
 * Exercises in Robolectric the settings screen, ImageLoader's network, disk and memory paths,
 * DialogFactory's dialogs and toast, APP's killSelf and restartApplication, and the horizontal web
 * player. Files and images are served by Host's server from Host.videos, or by
 * Host.breakingServer. Host.settle waits for a condition and Host.idle lets queued work run. The
 * settings test writes stored values through AbSharedUtil on the application context before a
 * second SettingsActivity reads them. The ImageLoader tests trace each source by deleting the
 * served file, reusing a view for another URL, or cutting a download off, and then read bitmap
 * widths to tell the images apart.
 */
package com.jaltalin.basketball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.activity.SettingsActivity;
import com.jaltalin.basketball.factory.DialogFactory;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.zaltetro.lib.util.image.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, ImageLoader, DialogFactory, killSelf/restart, web player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMoreTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsShowsStoredValuesAndChatState() {
		// With nothing stored, the screen shows its defaults: the unset label for the alias and
		// "0" for the id and token.
		ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity fresh = first.get();
		assertEquals("未设置", ((TextView) fresh.findViewById(R.id.tv_alias_value)).getText().toString());
		assertEquals("0", ((TextView) fresh.findViewById(R.id.tv_id_value)).getText().toString());
		assertEquals("0", ((TextView) fresh.findViewById(R.id.tv_device_token_value)).getText().toString());

		// The first instance is destroyed before the values are stored, so the second reads them
		// during its own creation.
		first.pause().stop().destroy();
		AbSharedUtil.putString(app, "KEY_user_alias", "小明");
		AbSharedUtil.putInt(app, "KEY_user_id", 42);
		AbSharedUtil.putString(app, "KEY_device_token", "tok-1");
		// The activity is not yet resumed, so the watcher below is attached before resume and sees
		// every label change from then on.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).create().start().postCreate(null);
		SettingsActivity s = c.get();
		TextView advise = (TextView) s.findViewById(R.id.tv_advise);
		final List<String> labels = new ArrayList<>();
		advise.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence t, int a, int b, int d) {
			}

			public void onTextChanged(CharSequence t, int a, int b, int d) {
			}

			public void afterTextChanged(Editable e) {
				labels.add(e.toString());
			}
		});
		c.resume().visible();
		assertTrue(Host.settle(() -> labels.contains("联系客服(离线)")));
		// The advise label goes through exactly these three texts, in this order.
		assertEquals("[联系客服(登录中...), 联系客服, 联系客服(离线)]", labels.toString());
		assertEquals("小明", ((TextView) s.findViewById(R.id.tv_alias_value)).getText().toString());
		assertEquals("42", ((TextView) s.findViewById(R.id.tv_id_value)).getText().toString());
		assertEquals("tok-1", ((TextView) s.findViewById(R.id.tv_device_token_value)).getText().toString());
		// performClick returns true only when a click listener is set on the view.
		assertTrue(s.findViewById(R.id.ll_advise_bg).performClick());
		c.pause().stop().destroy();
	}

	@Test
	public void imageLoaderUsesServerDiskMemoryAndSkipsReusedViews() throws Exception {
		String base = Host.server().url() + "/video/";
		// The two images differ in width (40 and 20), which is how the assertions tell them apart.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(Host.videos, "a.png"));
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(Host.videos, "b.png"));
		Activity a = Robolectric.setupActivity(Activity.class);
		ImageLoader loader = new ImageLoader(a);

		ImageView net = new ImageView(a);
		loader.displayImage(base + "a.png", net, false);
		// With false the bitmap is set later on the main thread, so the test waits for it.
		assertTrue("from the network", Host.settle(() -> net.getDrawable() != null));
		assertEquals(40, width(net));
		ImageView mem = new ImageView(a);
		loader.displayImage(base + "a.png", mem, true);
		// The same loader already holds the bitmap, so the width is read at once without waiting.
		assertEquals("from memory at once", 40, width(mem));

		// The served file is gone and the new loader has an empty memory cache, so the bitmap can
		// only come from the disk cache.
		new File(Host.videos, "a.png").delete();
		ImageView disk = new ImageView(a);
		new ImageLoader(a).displayImage(base + "a.png", disk, false);
		assertTrue("from the disk cache", Host.settle(() -> disk.getDrawable() != null));
		assertEquals(40, width(disk));

		ImageView reused = new ImageView(a);
		loader.displayImage(base + "b.png", reused, false);
		// once b.png's result waits on the main thread, the view is given another URL
		long end = System.currentTimeMillis() + 15000;
		// The loop waits, for at most 15 s, until work is queued on the main looper, so the view
		// is retargeted while b.png's result is still pending.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// c.png was never written, so the view should stay empty once b.png's pending result is
		// dropped.
		loader.displayImage(base + "c.png", reused, true);
		Host.idle(200);
		assertNull("the older URL's bitmap is not shown", reused.getDrawable());
		ImageView probe = new ImageView(a);
		loader.displayImage(base + "b.png", probe, true);
		// A width of 20 means b.png reached the memory cache even though the reused view did not
		// show it.
		assertEquals("it was loaded all the same", 20, width(probe));
	}

	@Test
	public void imageLoaderCachesNoBrokenDownloadAndLeavesNoCacheFileOpen() throws Exception {
		ByteArrayOutputStream big = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", big);
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", small);
		CountDownLatch dropped = new CountDownLatch(1);
		// the first answer breaks off halfway through the image, the second is whole
		int port = Host.breakingServer(dropped, big.toByteArray(), small.toByteArray());
		Activity a = Robolectric.setupActivity(Activity.class);
		ImageLoader loader = new ImageLoader(a);
		String url = "http://127.0.0.1:" + port + "/p.png";
		ImageView broken = new ImageView(a);
		loader.displayImage(url, broken, false);
		assertTrue(dropped.await(15, TimeUnit.SECONDS));
		Host.idle(300);
		// A cut-off download leaves the view empty.
		assertNull(broken.getDrawable());
		ImageView whole = new ImageView(a);
		loader.displayImage(url, whole, false);
		// A second network fetch shows the broken first answer was not cached; width 20 comes from
		// the whole second answer.
		assertTrue("fetched again", Host.settle(() -> whole.getDrawable() != null));
		assertEquals(20, width(whole));
		assertEquals("cache files open", 0, openFilesUnder(a.getCacheDir()));
	}

	private static long openFilesUnder(File dir) throws IOException {
		// The root is canonical because the links in /proc/self/fd point to resolved paths.
		Path root = dir.getCanonicalFile().toPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// Each fd entry is a symbolic link to an open file; a link that vanishes or
					// cannot be read counts as not open.
					return Files.readSymbolicLink(fd).startsWith(root);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	private static int width(ImageView v) {
		// Throws ClassCastException if the drawable is not a BitmapDrawable, and
		// NullPointerException if none is set.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void dialogsAndToastsShowTheirTexts() {
		Activity a = Robolectric.setupActivity(Activity.class);
		Dialog d = DialogFactory.createDialog(a, "提示", "确定删除?");
		DialogFactory.addDialogButton(d, AlertDialog.BUTTON_POSITIVE, "确定");
		d.show();
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains("确定删除?"));
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismissal is posted, so the main looper is run before checking isShowing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		ProgressDialog p = DialogFactory.creatProgressDialog(a, "下载", "正在下载...");
		p.show();
		assertTrue(Host.texts(p.getWindow().getDecorView()).contains("正在下载..."));

		Dialog bare = DialogFactory.createDialog(a);
		bare.show();
		// A dialog built with no texts still shows and becomes the latest dialog.
		assertEquals(bare, ShadowDialog.getLatestDialog());

		DialogFactory.showToastLong(a, "网络连接失败");
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void killSelfFinishesScreensAndRestartOpensLauncher() throws Exception {
		Host.bindDownloadService();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		APP.getInstance().killSelf();
		Host.idle(100);
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());

		SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
		// The empty loop drains the queue of started activities, so the next one read after the
		// restart comes from restartApplication.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		APP.getInstance().restartApplication();
		Host.idle(100);
		assertTrue(again.isFinishing());
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(launch);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void webPlayerLoadsItsPage() {
		WebplayerHorizontalActivity w = Robolectric.setupActivity(WebplayerHorizontalActivity.class);
		String url = shadowOf((WebView) w.findViewById(R.id.web_flash)).getLastLoadedUrl();
		// The web player is expected to load a plain http URL ending in /v.swf.
		assertTrue(url, url != null && url.startsWith("http://") && url.endsWith("/v.swf"));
	}
}
