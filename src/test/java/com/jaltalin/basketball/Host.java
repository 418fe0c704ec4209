package com.jaltalin.basketball;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.service.DownloadVideoService;
import com.jaltalin.basketball.service.IDownloadVideoService;
import com.jaltalin.basketball.stubs.BasketballServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the host gives the app under Robolectric: the server stand-in, a bound service, time. */
public final class Host {
	/**
	 * One server for the whole JVM, shared by every test. videos is the folder it serves.
	 */
	private static BasketballServer server;
	public static File videos;

	private Host() {
	}

	/** Starts the server stand-in once and points the app at it through basketball.server. */
	public static synchronized BasketballServer server() throws Exception {
		if (server == null) {
			videos = Files.createTempDirectory("videos").toFile();
			server = new BasketballServer(videos).start();
		}
		// Set on every call, because tests point the property elsewhere and call this to restore
		// it.
		System.setProperty("basketball.server", server.url());
		return server;
	}

	/**
	 * A loopback server for the given answers, one a connection, each announcing its whole length:
	 * the first breaks off halfway, at which broke counts down. Returns its port.
	 */
	public static int breakingServer(CountDownLatch broke, byte[]... answers) throws IOException {
		// Port 0 picks a free port. Backlog 5, bound to loopback only.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket server = ss) {
				for (byte[] body : answers) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Skips the request headers, up to the blank line.
						while (!in.readLine().isEmpty()) {
						}
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
						// While broke is above zero, only half the body is sent before the socket
						// closes, leaving the client short of the declared length.
						out.write(body, 0, broke.getCount() > 0 ? body.length / 2 : body.length);
					}
					// Counted down after the socket has closed, so every later answer goes out
					// whole.
					broke.countDown();
				}
			} catch (IOException e) {
				// A failing accept or write ends the thread.
				return;
			}
		}).start();
		return ss.getLocalPort();
	}

	/** Sets ctx's active network (null: offline) and returns the one before. */
	public static NetworkInfo network(Context ctx, NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	/** Robolectric binds no real service: it hands bindService the app's own service binder. */
	public static IDownloadVideoService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		// onBind(null) gives the service's own binder, which bindService then receives.
		IDownloadVideoService binder = (IDownloadVideoService) Robolectric.setupService(DownloadVideoService.class).onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadVideoService.class), (android.os.IBinder) binder);
		// Cleared so that a test sees the activity set it through binding.
		MainActivity.iDownloadService = null;
		return binder;
	}

	/** Opens the activity that from started last, as the system would; null when none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		// Taking the intent consumes it, so the next call returns the activity started after it.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Opens the main-category popup through the title bar and picks row pos. */
	public static void pick(Activity a, int pos) {
		a.findViewById(R.id.rl_title_bg).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView lv = (ListView) popup.getContentView().findViewById(R.id.lv_main_category);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// Picking a row must close the popup.
		assertFalse(popup.isShowing());
	}

	/** Runs the main looper while background work goes on, for about ms milliseconds. */
	public static void idle(long ms) {
		settle(ms, () -> false);
	}

	/** Runs the main looper while background work goes on, until done holds or 15 s pass. */
	public static boolean settle(BooleanSupplier done) {
		return settle(15000, done);
	}

	private static boolean settle(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Runs the main-looper tasks due now. The sleep lets background threads post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// An interrupt gives up and reports false.
				return false;
			}
		}
		return false;
	}

	/** The texts of the shown TextViews under root, one a line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden or gone views are skipped along with their children. Empty texts are skipped as
		// well.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
