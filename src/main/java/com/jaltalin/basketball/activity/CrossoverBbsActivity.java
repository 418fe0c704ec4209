/*
 * Shows and posts comments for one crossover item, whose id comes from the launching intent. Loads
 * go through getBbsFromserver, whose callback caches the server's comment array in a per-item JSON
 * file. reloadData then renders either that array or the cached file. Sending a comment adds it to
 * the cached list on screen at once and posts it in the background. The refresh gesture and a tap
 * on the empty-state text both repeat the load.
 */
package com.jaltalin.basketball.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.adapter.CommentsAdapter;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.JSONUtils;
import com.jaltalin.basketball.utils.StringTime;
import com.jaltalin.basketball.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossoverBbsActivity extends BaseActivity implements
		PullToRefreshListView.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "bbs";
	private CommentsAdapter aCommentsAdapter;
	private Button btn_send;
	private EditText et_comment;
	private PullToRefreshListView lv_comments;
	private TextView tv_no_comments;
	/**
	 * Falls back to -1 when the intent has no "crossover_id" extra, and that value is then used in
	 * both the cache file name and the requests.
	 */
	private int crossover_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crossover_bbs);

		Intent intent = getIntent();
		crossover_id = intent.getIntExtra("crossover_id", -1);
	}

	@Override
	protected void initView() {
		tv_no_comments = (TextView) findViewById(R.id.tv_no_comments);
		lv_comments = (PullToRefreshListView) findViewById(R.id.lv_comments);
		et_comment = (EditText) findViewById(R.id.et_comment);
		btn_send = (Button) findViewById(R.id.btn_send);
	}

	@Override
	protected void initListener() {
		btn_send.setOnClickListener(this);
		tv_no_comments.setOnClickListener(this);
		lv_comments.setOnItemClickListener(this);
		lv_comments.setOnRefreshListener(this);
	}

	@Override
	protected void initData() {
		// Starts the first load; later loads come from pull-to-refresh or a tap on the empty-state
		// text.
		getBbsFromserver();
	}

	@Override
	protected void clearMemory() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_no_comments:
			getBbsFromserver();
			break;
		case R.id.btn_send:
			String content = et_comment.getText().toString();
			// Only an empty string is rejected, so a comment made only of spaces is still sent.
			if (content.length() == 0) {
				Toast.makeText(mContext, "评论内容不能为空!", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			submitBbs();
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Builds a new adapter on every call instead of updating the old one. A null or empty array
	 * falls back to the cache file, e.g. id 7 reads FILE_BBS_PRE + "7.json". If that is missing or
	 * empty too, the list is hidden and the empty-state text is shown.
	 */
	private void reloadData(JSONArray bbsArr) {
		// 没有新数据时使用本地缓存
		if (bbsArr == null || bbsArr.length() == 0) {
			String localBbs = Fops.read(mContext, Fops.FILE_BBS_PRE + crossover_id + ".json");
			bbsArr = JSONUtils.createJSONArray(localBbs);	
		}
		
		if (bbsArr != null && bbsArr.length() > 0) {
			tv_no_comments.setVisibility(View.GONE);
			lv_comments.setVisibility(View.VISIBLE);
			aCommentsAdapter = new CommentsAdapter(mContext, bbsArr);
			lv_comments.setAdapter(aCommentsAdapter);
		} else {
			tv_no_comments.setVisibility(View.VISIBLE);
			lv_comments.setVisibility(View.GONE);
		}
	}

	private class GetBbsCallback implements IAsyncCallback<String, Integer, String> {

		public String workToDo(String... obj) {

			PlantaskWeb web = new PlantaskWeb(mContext);
			return web.getCrossoverBbs(crossover_id);
		}

		public void onComplete(String obj) {
			Log.v(TAG, "obj:" + obj);
			// Ends the refresh header before parsing, so it also stops when the reply is null or
			// unparseable.
			lv_comments.onRefreshComplete();
			JSONObject jo = JSONUtils.createJSONObject(obj);
			JSONArray bbsArr = null;
			if (jo != null) {
				// Defaults to "ok", so a reply with no "flag" key is still treated as success.
				String flag = "ok";
				try {
					flag = jo.getString("flag");
				} catch (Exception e) {

				}
				Log.v(TAG, "flag:" + flag);
				if (flag.equals("ok")) {// 成功
					bbsArr = JSONUtils.getJSONArray(jo, "bbsArr");
					// A reply without "bbsArr" (such as the error reply of a non-200 status) is
					// not cached; reloadData then shows the cache.
					if (bbsArr != null) {
						Fops.saveWriteable(mContext, Fops.FILE_BBS_PRE + crossover_id
								+ ".json", bbsArr.toString());
					}
				}
			}

			// Runs in every case; when bbsArr stays null, reloadData shows the cached comments.
			reloadData(bbsArr);

		}

	}

	private void getBbsFromserver() {
		LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(
				mActivity, true, new GetBbsCallback());
		dtask.setMessage("玩命加载中...");
		dtask.execute("");
	}

	private class SubmitBbsCallback implements IAsyncCallback<String, Integer, String> {

		public String workToDo(String... obj) {
			PlantaskWeb web = new PlantaskWeb(mContext);
			return web.putCrossoverBbs(obj[0]);
		}

		/**
		 * Only logs the reply; a failed post does not remove the comment already shown by
		 * submitBbs.
		 */
		public void onComplete(String obj) {
			Log.v(TAG, "obj:" + obj);
		}
	}

	/**
	 * The new comment is added to a copy of the cached array only for display and is not written
	 * back to the cache file. It stays on screen until the next server load replaces the list. The
	 * JSON sent carries an empty user_name, the stored user id (0 if none) and both a formatted
	 * and a millisecond timestamp.
	 */
	private void submitBbs() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);

		JSONObject bbsJo = new JSONObject();
		String user_name = "";
		int user_id = AbSharedUtil.getInt(mContext, "KEY_user_id", 0);
		String content = et_comment.getText().toString();
		long unixtime = System.currentTimeMillis();
		String time = StringTime.GetStringFromLongWithFormat(unixtime,
				"yyyy-MM-dd HH:mm:ss");
		String device_token = AbSharedUtil.getString(mContext, "KEY_device_token", "");
		try {
			bbsJo.put("user_name", user_name);
			bbsJo.put("user_id", user_id);
			bbsJo.put("crossover_id", crossover_id);
			bbsJo.put("content", content);
			bbsJo.put("time", time);
			bbsJo.put("unixtime", unixtime);
			bbsJo.put("device_token", device_token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String localBbs = Fops.read(mContext, Fops.FILE_BBS_PRE + crossover_id + ".json");

		JSONArray bbsArr = JSONUtils.createJSONArray(localBbs);		
		if (bbsArr == null) {
			bbsArr = new JSONArray();
		}
		bbsArr.put(bbsJo);
		reloadData(bbsArr);
		
		LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(
				mActivity, false, new SubmitBbsCallback());
		dtask.setMessage("玩命加载中...");
		// The whole comment object travels as the single task argument and reaches putCrossoverBbs
		// as obj[0].
		dtask.execute(bbsJo.toString());
	}

	@Override
	public void onRefresh() {
		getBbsFromserver();
	}

}
