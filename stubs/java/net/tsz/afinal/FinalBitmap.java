/*
 * Stand-in for the afinal library's FinalBitmap (net.tsz.afinal), which no package registry
 * serves. A small replacement written for this project: fetches an image URL on a small thread
 * pool, decodes it with BitmapFactory and shows it in an ImageView.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews. The view's tag holds the url it was last given, so a
 * late result for an older url is dropped. Failures leave the view as it is.
 */
public class FinalBitmap {

	private static final String TAG = "FinalBitmap";

	private static FinalBitmap sInstance;

	private final ExecutorService mPool = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private FinalBitmap() {
	}

	/** Returns the one shared instance. */
	public static synchronized FinalBitmap create(Context context) {
		if (sInstance == null) {
			sInstance = new FinalBitmap();
		}
		return sInstance;
	}

	/** Shows the image at url in view once it is fetched and decoded, on each call. */
	public void display(final ImageView view, final String url) {
		view.setTag(url);
		if (url == null) {
			return;
		}
		// No memory or disk cache here, unlike afinal's FinalBitmap, so each call fetches the url
		// again.
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, "HTTP " + status + " for " + url);
				return null;
			}
			in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				Log.w(TAG, "not an image: " + url);
			}
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + url, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
