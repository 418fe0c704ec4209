/*
 * Stand-in for the afinal library's FinalHttp (net.tsz.afinal), which no package registry
 * serves. A small replacement written for this project: only download(), done with
 * HttpURLConnection on a background thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file. Every callback runs on the main thread.
 */
public class FinalHttp {

	private static final String TAG = "FinalHttp";
	/** Least time in ms between two onLoading calls. */
	private static final long LOADING_INTERVAL = 100;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Downloads url into the file target, writing it from the start. */
	public void download(String url, String target, AjaxCallBack<File> callback) {
		download(url, target, false, callback);
	}

	/**
	 * Downloads url into the file target. With isResume and an existing file the request asks
	 * for the bytes after the file's length and appends them; a server that answers 200 instead
	 * of 206 sends the whole file, which then replaces it.
	 */
	public void download(final String url, final String target, final boolean isResume,
			final AjaxCallBack<File> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doDownload(url, target, isResume, callback);
			}
		}, "FinalHttp-download").start();
	}

	private void doDownload(String url, String target, boolean isResume, final AjaxCallBack<File> callback) {
		final File file = new File(target);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			long start = isResume && file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				fail(callback, new IOException("HTTP " + status + " for " + url), status,
						"HTTP " + status + " " + conn.getResponseMessage(), file);
				return;
			}
			boolean append = start > 0 && status == HttpURLConnection.HTTP_PARTIAL;
			if (!append) {
				start = 0;
			}
			long length = conn.getContentLength();
			long total = length >= 0 ? start + length : -1;

			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file, append);
			byte[] buf = new byte[8192];
			long current = start;
			long last = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				current += n;
				long now = SystemClock.uptimeMillis();
				// The pacing here is a fixed 100 ms, whereas afinal paces onLoading by the
				// callback's progress rate.
				if (now - last >= LOADING_INTERVAL) {
					last = now;
					loading(callback, total >= 0 ? total : current, current);
				}
			}
			out.close();
			out = null;
			loading(callback, total >= 0 ? total : current, current);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(file);
				}
			});
		} catch (IOException e) {
			close(out);
			out = null;
			fail(callback, e, 0, String.valueOf(e.getMessage()), file);
		} finally {
			close(out);
			close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void loading(final AjaxCallBack<File> callback, final long count, final long current) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onLoading(count, current);
			}
		});
	}

	/** Reports a failure; an empty target file, with nothing written into it, is removed. */
	private void fail(final AjaxCallBack<File> callback, final Throwable t, final int errorNo,
			final String msg, File file) {
		Log.w(TAG, "download failed: " + msg, t);
		if (file.exists() && file.length() == 0) {
			file.delete();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(t, errorNo, msg);
			}
		});
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
