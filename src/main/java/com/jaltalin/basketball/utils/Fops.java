package com.jaltalin.basketball.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jaltalin.basketball.config.ConstDef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Files in the app's storage: JSON caches in the private files dir, videos and thumbnails in the
 * app's folder on external storage.
 */
public class Fops {
	private static final String TAG = "Fops";

	/** File name prefix of the crossover category caches (and the personal lists). */
	public static final String CATEGORY = "category_";
	/** File name prefix of the dribble category caches. */
	public static final String DRIBBLE = "dribble_";
	/** File name prefix of the comment cache per move. */
	public static final String FILE_BBS_PRE = "bbs_";
	/** File name prefix of the crossover update times. */
	public static final String UPDATE_CROSSOVER = "update_crossover_";
	/** File name prefix of the dribble update times. */
	public static final String UPDATE_DRIBBLE = "update_dribble_";

	/** The whole file from the private files dir as UTF-8 text; null when missing or unreadable. */
	public static String read(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		// A missing file and a failed read both give null, so callers cannot tell them apart.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The text is decoded only after the whole file is read, so a multi-byte character
			// split across two 4096-byte reads stays whole.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "read " + name + " failed: " + e.getMessage());
			return null;
		} finally {
			close(in);
		}
	}

	/** Writes (replaces) the file in the private files dir as UTF-8; a null content writes nothing. */
	public static void saveWriteable(Context context, String name, String content) {
		if (content == null) {
			return;
		}
		OutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.e(TAG, "save " + name + " failed: " + e.getMessage());
		} finally {
			close(out);
		}
	}

	/** The app's folder on external storage; null when there is none. */
	public static String getRootPathInSD(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir == null ? null : dir.getAbsolutePath();
	}

	/** The local video file for name: root + "/" + name + ".mp4". */
	public static String getLockLink(Context context, String name) {
		return getRootPathInSD(context) + "/" + name + ".mp4";
	}

	/** The server URL of a move's video, encoded the same way DownloadVideo does it. */
	public static String getVideoUrl(String title) {
		String encoded;
		try {
			// Example: "a b+c" encodes to "a+b%2Bc", then becomes "a b%2Bc". A literal "+" is
			// already "%2B", so only the encoded spaces are turned back.
			encoded = URLEncoder.encode(title, "utf-8").replace("+", " ");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java, so this fallback is not reached.
			encoded = title;
		}
		return ConstDef.server("http://203.0.113.10") + "/video/" + encoded + ".mp4";
	}

	/** The thumbnail's file name for a video URL. */
	public static String getVideoThumName(Context context, String url) {
		// The result is "thum_" + 32 hex characters + ".jpg", the same for the same URL.
		return "thum_" + MD5.encode(url) + ".jpg";
	}

	/** Decodes root/fileName; null when it is missing or there is no external storage. */
	public static Bitmap rdBitmapFromSD(Context context, String fileName) {
		String root = getRootPathInSD(context);
		if (root == null) {
			return null;
		}
		File file = new File(root, fileName);
		if (!file.isFile()) {
			return null;
		}
		// decodeFile returns null when the file is not a decodable image.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Writes the bitmap as JPEG to root/fileName, creating the folder; a null bitmap writes nothing. */
	public static void wrBitmap2SD(Context context, Bitmap bitmap, String fileName) throws IOException {
		String root = getRootPathInSD(context);
		if (bitmap == null || root == null) {
			return;
		}
		File dir = new File(root);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			// Quality is 90 out of 100; JPEG keeps no alpha channel.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			// Unlike read and saveWriteable, write errors here reach the caller as IOException.
			out.close();
		}
	}

	/**
	 * Accepts null and swallows IOException, so a finally block that calls it never throws.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
