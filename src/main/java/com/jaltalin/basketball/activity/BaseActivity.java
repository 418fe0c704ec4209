package com.jaltalin.basketball.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. The three init methods run once the subclass's onCreate has
 * finished, so its layout and intent extras are in place; clearMemory runs on destroy. Every
 * screen finishes on the broadcast com.basketball.action_kill_self (APP.killSelf).
 */
public abstract class BaseActivity extends FragmentActivity {
	public static final String ACTION_KILL_SELF = "com.basketball.action_kill_self";

	protected Context mContext;
	protected Activity mActivity;

	private BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields point to this same activity and are set before any init method runs.
		mContext = this;
		mActivity = this;
		// Registered here and unregistered in onDestroy, so the two calls must stay paired;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(killReceiver, new IntentFilter(ACTION_KILL_SELF));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Order matters: initView finds the views that initListener wires up, and initData fills
		// them last.
		initView();
		initListener();
		initData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(killReceiver);
		clearMemory();
		super.onDestroy();
	}

	public Activity getActivity() {
		return mActivity;
	}

	protected abstract void initView();

	protected abstract void initListener();

	protected abstract void initData();

	protected abstract void clearMemory();
}
