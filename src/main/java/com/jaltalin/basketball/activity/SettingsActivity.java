/*
 * Shows stored user values read through AbSharedUtil and keeps the tv_advise label in step with
 * broadcasts from the KFAPIs library. onCreate sets the layout and calls KFAPIs.visitorLogin.
 * onStart registers mXmppReceiver for three actions and onStop unregisters it, so label updates
 * arrive only between those two calls. Connection-change broadcasts go through updateStatus, which
 * for status 3 also calls KFAPIs.checkKeFuIsOnlineAsync, and workgroup status broadcasts rewrite
 * the same label. Tapping ll_advise_bg opens the chat through startChat.
 */
package com.jaltalin.basketball.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.smack.util.StringUtils;
import com.jaltalin.basketball.R;
import com.jaltalin.basketball.utils.AbSharedUtil;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{
	private View ll_alias_bg;
	private TextView tv_alias_value;
	private TextView tv_id_value;
	private TextView tv_device_token_value;
	
	private View ll_advise_bg;
	private TextView tv_advise;
	private TextView tv_advise_cnt;
	
	/**
	 * A receiver registered without a Handler runs onReceive on the main thread, so it may set
	 * tv_advise directly; initView must have assigned tv_advise before any broadcast arrives.
	 */
	private BroadcastReceiver mXmppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED")) {
				updateStatus(intent.getIntExtra("new_state", 0));
			} else if (action.equals("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED")) {
				String body = intent.getStringExtra("body");
				String from = StringUtils.parseName(intent.getStringExtra("from"));
				KFLog.d("消息来自于:" + from + " 消息内容:" + body);
				
			} else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS")) {
				// 客服工作组在线状态变化广播消息,判断在线状态
				String fromWorkgroupName = intent.getStringExtra("from");
				String onlineStatus = intent.getStringExtra("onlinestatus");

				KFLog.d("客服工作组:" + fromWorkgroupName + " 在线状态:" + onlineStatus);
				// Only the "basketball" workgroup, matched ignoring case, changes the label; any
				// onlinestatus other than exactly "online" shows the offline text.
				if (fromWorkgroupName.equalsIgnoreCase("basketball")) {
					if(onlineStatus.equals("online")){
						tv_advise.setText("联系客服(在线)");
					} else {
						tv_advise.setText("联系客服(离线)");
					}
				}
			}
		}
	};
	
	private void clearMessages(){
		 KFAPIs.clearMessageRecords("basketball", this);
		 Toast.makeText(this,"清空聊天记录", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 改变连接状态
	 */
	private void updateStatus(int status) {
		// Maps each status value to a label, and 5 and 6 share one. Any value outside 1 to 6
		// throws IllegalStateException, including the default 0 that onReceive passes when
		// new_state is missing.
		switch (status) {
		case 2:
			tv_advise.setText("联系客服(登录中...)");
			break;
		case 1:
			tv_advise.setText("联系客服(未连接)");
			break;
		case 4:
			tv_advise.setText("联系客服(登出中...)");
			break;
		case 3: {
			tv_advise.setText("联系客服");
			KFAPIs.checkKeFuIsOnlineAsync("basketball", this);
		}
			break;
		case 5:
		case 6:
			tv_advise.setText("联系客服(等待中...)");
			break;
		default:
			throw new IllegalStateException();
		}
	}
	
	private void startChat(){
		
		
		// Both avatars are decoded from drawables on every call, then handed to KFAPIs.startChat
		// with the workgroup name "basketball".
		Bitmap kefuAvatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kefu);  
        Bitmap userAvatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user); 
		
		//打开客服会话界面
        KFAPIs.startChat(SettingsActivity.this, "basketball", "客服小秘书", null, false, 5, kefuAvatarBitmap, userAvatarBitmap, false,null);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// 注册客服连接状态、消息和在线状态广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED");
		intentFilter.addAction("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS");

		// Must stay paired with unregisterReceiver in onStop, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		this.registerReceiver(mXmppReceiver, intentFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		this.unregisterReceiver(mXmppReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置View
		setContentView(R.layout.activity_settings);
		
		KFAPIs.visitorLogin(this);
		
	}

	@Override
	protected void initView() {
		ll_alias_bg = findViewById(R.id.ll_alias_bg);
		tv_alias_value = (TextView) findViewById(R.id.tv_alias_value);
		tv_id_value = (TextView)findViewById(R.id.tv_id_value);
		tv_device_token_value = (TextView) findViewById(R.id.tv_device_token_value);
		
		ll_advise_bg = findViewById(R.id.ll_advise_bg);
		tv_advise = (TextView) findViewById(R.id.tv_advise);
		tv_advise_cnt = (TextView)findViewById(R.id.tv_advise_cnt);
	}

	@Override
	protected void initListener() {
		ll_alias_bg.setOnClickListener(this);
		ll_advise_bg.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		
		tv_alias_value.setText(AbSharedUtil.getString(mContext, "KEY_user_alias", "未设置"));
		// The int is joined to a String because TextView.setText(int) would treat it as a string
		// resource id; a missing key shows 0.
		tv_id_value.setText(""+AbSharedUtil.getInt(mContext, "KEY_user_id", 0));
		tv_device_token_value.setText(AbSharedUtil.getString(mContext, "KEY_device_token", "0"));
	}

	@Override
	protected void clearMemory() {
		
	}

	@Override
	public void onClick(View v) {
		// Only ll_advise_bg has a case of its own; every other view id falls to default.
		switch (v.getId()) {
		
		case R.id.ll_advise_bg:
			startChat();
			break;
			
		default:
			break;
		}
	}

}
