package com.jaltalin.basketball;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jaltalin.basketball.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: the server stand-in on a free loopback port, the app
 * pointed at it through basketball.server, the launcher activity opened and left to load. Then it
 * prints the texts on screen and saves a screenshot to target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("server: " + Host.server().url());
		Host.bindDownloadService();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jaltalin.basketball");
		// setup() runs create, start, postCreate, resume and visible, so the three init methods
		// have run by this point.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Host.idle(500);
		// The field is non-null only once onServiceConnected has run.
		System.out.println("download service bound: " + (MainActivity.iDownloadService != null));
		System.out.println("---- tabs ----\n" + Host.texts(main.getWindow().getDecorView()));
		Activity tab = Host.follow(main);
		Host.idle(3000);
		View screen = tab.getWindow().getDecorView();
		System.out.println("---- " + tab.getClass().getSimpleName() + " ----\n" + Host.texts(screen) + "----------------");

		// The decor view must already be laid out; createBitmap throws IllegalArgumentException
		// for a zero width or height.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The relative path resolves against the working directory. The target folder must exist,
		// or FileOutputStream throws FileNotFoundException.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
