package com.jaltalin.basketball.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.service.DownloadVideoService;
import com.jaltalin.basketball.service.IDownloadVideoService;

/**
 * The launcher: binds the download service, whose binder the lists read through
 * iDownloadService, and shows the main screens as tabs. A tab opens its screen as an activity of
 * its own (a TabHost of embedded activities does not run under Robolectric); the crossover screen
 * opens at once.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Parallel to INDICATORS: index i of each array belongs to the same tab, so both need the same
	 * length and order.
	 */
	private static final Class<?>[] SCREENS = { CrossoverV2Activity.class, DribbleV2Activity.class, SettingsActivity.class };
	private static final int[] INDICATORS = { R.layout.spec_crossover, R.layout.spec_dribble, R.layout.spec_settings };

	/** Null until the download service is bound, and again once it is unbound. */
	public static IDownloadVideoService iDownloadService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast throws ClassCastException unless the binder implements
			// IDownloadVideoService.
			iDownloadService = (IDownloadVideoService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iDownloadService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void initView() {
		final TabHost tabHost = (TabHost) findViewById(R.id.mytabhost);
		tabHost.setup();
		for (int i = 0; i < SCREENS.length; i++) {
			View indicator = LayoutInflater.from(this).inflate(INDICATORS[i], null);
			tabHost.addTab(tabHost.newTabSpec(SCREENS[i].getSimpleName()).setIndicator(indicator)
					.setContent(new TabHost.TabContentFactory() {
						@Override
						public View createTabContent(String tag) {
							// Each tab's content is an empty view; the screen itself opens as an
							// activity of its own through openScreen.
							return new View(MainActivity.this);
						}
					}));
			// The loop variable changes on each pass, so the listener needs its own final copy.
			final int index = i;
			// Set after addTab, which gives the indicator the TabWidget's own listener.
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabHost.setCurrentTab(index);
					openScreen(index);
				}
			});
		}
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		bindService(new Intent(this, DownloadVideoService.class), mConnection, Context.BIND_AUTO_CREATE);
		// bindService connects asynchronously, so iDownloadService can still be null while this
		// first screen starts.
		openScreen(0);
	}

	private void openScreen(int index) {
		// REORDER_TO_FRONT brings a screen that is already running to the front instead of
		// stacking a second instance.
		startActivity(new Intent(this, SCREENS[index]).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	@Override
	protected void clearMemory() {
		// onServiceConnected is not called on a normal unbind, so the static field is cleared here
		// as well.
		unbindService(mConnection);
		iDownloadService = null;
	}
}
