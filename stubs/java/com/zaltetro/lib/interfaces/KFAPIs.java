/*
 * Stand-in for the customer-service chat SDK's KFAPIs (com.zaltetro.lib.interfaces), which no
 * package registry serves. A small replacement written for this project: no chat server or
 * agent stands behind it. The login always succeeds and the workgroup is always offline.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Entry points of the chat SDK that the app calls. Results arrive as broadcasts. */
public class KFAPIs {

	private static final String TAG = "KFAPIs";

	public static final String ACTION_CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
	public static final String ACTION_WORKGROUP_ONLINESTATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";

	/** Connection state "logging in". */
	public static final int STATE_LOGGING_IN = 2;
	/** Connection state "connected". */
	public static final int STATE_CONNECTED = 3;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Logs in as a visitor: broadcasts CONNECTION_CHANGED with new_state 2, then with 3. Like a
	 * network call it answers later, on the main thread, so a receiver registered right after this
	 * call (e.g. in onStart) gets both.
	 */
	public static void visitorLogin(final Context context) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent(ACTION_CONNECTION_CHANGED).putExtra("new_state", STATE_LOGGING_IN));
				context.sendBroadcast(new Intent(ACTION_CONNECTION_CHANGED).putExtra("new_state", STATE_CONNECTED));
			}
		});
	}

	/** Asks whether an agent of the workgroup is online; the answer is always "offline". */
	public static void checkKeFuIsOnlineAsync(final String workgroup, final Context context) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ACTION_WORKGROUP_ONLINESTATUS);
				intent.putExtra("from", workgroup);
				intent.putExtra("onlinestatus", "offline");
				context.sendBroadcast(intent);
			}
		});
	}

	/** There are no stored messages; only logs the call. */
	public static void clearMessageRecords(String workgroup, Context context) {
		Log.d(TAG, "clearMessageRecords " + workgroup + ": no message store behind the stand-in");
	}

	/** There is no chat service; only logs the call. */
	public static void startChat(Context context, String workgroup, String title, String welcome,
			boolean showVoice, int maxRecords, Bitmap agentAvatar, Bitmap userAvatar,
			boolean showProduct, String productUrl) {
		Log.d(TAG, "startChat " + workgroup + " (" + title + "): no chat service behind the stand-in");
	}
}
