/*
 * Lists the moves of one category and lets the user open a move or delete its downloaded video.
 * parentView picks the cache file prefix and the shared-preference key for the last update time: 1
 * uses the dribble set, and any other value uses the move set. Four local categories are only read
 * from the CATEGORY cache. All other categories use the cache when offline or when an automatic
 * load falls within 8 hours of the last successful fetch, and fetch from the server otherwise. The
 * host may call reloadCategory to switch categories, and only a server reply whose flag is "ok"
 * updates the cache and timestamp.
 */
package com.jaltalin.basketball.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.adapter.CrossMoveAdapter;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.JSONUtils;
import com.jaltalin.basketball.utils.Utils;
import com.jaltalin.basketball.view.PullToRefreshView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossoverFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PullToRefreshView.OnHeaderRefreshListener {
	private static final String TAG = "CrossoverFragment";
	private Context mContext;
	/** 界面中显示所有的View */
	private View rootView;
	private PullToRefreshView pull;// 下拉刷新控件
	private ListView list_view;
	private View ll_loading;
	private Button btn_retry;

	private CrossMoveAdapter aCrossMoveAdapter;

	private String category;// 当前类别
	private int parentView;//所在的二级页面，1-运球，2-过人

	/**
	 * 父目录
	 */
	private String parentFilePrefix;
	private String parentKeyLastUpdatetime;

	/**
	 * Leaves category null, which onCreateView takes as the sign to read category and parentView
	 * from the fragment arguments.
	 */
	public CrossoverFragment() {
		this.mContext = null;
		this.rootView = null;
		this.category = null;
		this.parentView = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "category:" + category + " parentView:" + parentView);
		// A category set earlier through reloadCategory (which returns early while rootView is
		// null) is kept, and the arguments are then ignored.
		if (category == null) {
			Bundle bundle = getArguments();
			Log.e(TAG, "onCreateView 有时打开后会崩溃");
			Log.e(TAG, "category:" + category + " parentView:" + parentView);
			category = bundle.getString("category");
			parentView = bundle.getInt("parentView");
			Log.e(TAG, "category:" + category + " parentView:" + parentView);
			if (parentView == 1) {
				parentFilePrefix = Fops.DRIBBLE;
				parentKeyLastUpdatetime = "KEY_lastupdatetime_dribble";
			} else if (parentView == 2) {
				parentFilePrefix = Fops.CATEGORY;
				parentKeyLastUpdatetime = "KEY_lastupdatetime_move";
			} else {
				parentFilePrefix = Fops.CATEGORY;
				parentKeyLastUpdatetime = "KEY_lastupdatetime_move";
			}
		} else {
			if (parentView == 1) {
				parentFilePrefix = Fops.DRIBBLE;
				parentKeyLastUpdatetime = "KEY_lastupdatetime_dribble";
			} else if (parentView == 2) {
				parentFilePrefix = Fops.CATEGORY;
				parentKeyLastUpdatetime = "KEY_lastupdatetime_move";
			} else {
				parentFilePrefix = Fops.CATEGORY;
				parentKeyLastUpdatetime = "KEY_lastupdatetime_move";
			}
		}

		// Holds the application context, not the activity, for file, preference and network calls.
		mContext = getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.fragment_crossover_v2, container,
				false);

		btn_retry = (Button) rootView.findViewById(R.id.btn_retry);
		btn_retry.setOnClickListener(this);
		ll_loading = rootView.findViewById(R.id.ll_loading);
		pull = (PullToRefreshView) rootView.findViewById(R.id.pull);
		pull.setHeadRefresh(true);
		pull.setFooterRefresh(false);
		pull.setOnHeaderRefreshListener(this);
		list_view = (ListView) rootView.findViewById(R.id.list_view);
		list_view.setOnItemClickListener(this);
		list_view.setOnItemLongClickListener(this);

		// Starts in the loading state; reloadData or getMineCategory later switches to either the
		// list or the retry button.
		ll_loading.setVisibility(View.VISIBLE);
		pull.setVisibility(View.GONE);
		btn_retry.setVisibility(View.GONE);

		// Local categories are read from the CATEGORY cache whatever parentView is, and never
		// trigger a network request.
		if (category.equals("我的收藏") || category.equals("正在学习")
				|| category.equals("我已会用") || category.equals("下载完成")) {
			ll_loading.setVisibility(View.GONE);
			getMineCategory();
		} else {
			getCategory(true);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// Without a network the tap does nothing and the retry button stays visible.
			if (Utils.detectNetwork(mContext)) {
				getCategoryFromserver();
			}
			break;
		}

	}

	/**
	 * Stores the new category and mode first, so that if the view is not built yet, onCreateView
	 * picks them up instead of the arguments.
	 */
	public void reloadCategory(String category, int parentView, boolean isAuto) {
		Log.v(TAG, "reload category:" + category + " parentView:" + parentView);
		this.category = category;
		this.parentView = parentView;
		if (rootView == null) {
			Log.e(TAG, "reloadCategory 严重错误");
			return;
		}
		if (parentView == 1) {
			parentFilePrefix = Fops.DRIBBLE;
			parentKeyLastUpdatetime = "KEY_lastupdatetime_dribble";
		} else if (parentView == 2) {
			parentFilePrefix = Fops.CATEGORY;
			parentKeyLastUpdatetime = "KEY_lastupdatetime_move";
		} else {
			parentFilePrefix = Fops.CATEGORY;
			parentKeyLastUpdatetime = "KEY_lastupdatetime_move";
		}
		if (category.equals("我的收藏") || category.equals("正在学习")
				|| category.equals("我已会用") || category.equals("下载完成")) {
			getMineCategory();
		} else {
			getCategory(isAuto);
		}
	}

	/**
	 * Unlike reloadData, a missing "bookArr" hides the retry button too, leaving an empty screen.
	 * An empty array is still shown as an empty list.
	 */
	private void getMineCategory() {
		String joStr = Fops.read(mContext, Fops.CATEGORY + category + ".json");
		JSONObject jo = JSONUtils.createJSONObject(joStr);
		JSONArray bookArr = JSONUtils.getJSONArray(jo, "bookArr");
		if (bookArr != null) {
			pull.setVisibility(View.VISIBLE);
			ll_loading.setVisibility(View.GONE);
			btn_retry.setVisibility(View.GONE);
			aCrossMoveAdapter = new CrossMoveAdapter(mContext, getActivity());
			aCrossMoveAdapter.setList(bookArr);
			list_view.setAdapter(aCrossMoveAdapter);
		} else {
			pull.setVisibility(View.GONE);
			ll_loading.setVisibility(View.GONE);
			btn_retry.setVisibility(View.GONE);
		}
	}

	private void getCategory(boolean isAuto) {
		// The key joins the mode key and the category, e.g. "KEY_lastupdatetime_move" plus the
		// category name, so each category keeps its own time.
		long lastUpdateTime = AbSharedUtil.getLong(mContext,
				parentKeyLastUpdatetime + category);
		long updateInterval = System.currentTimeMillis() - lastUpdateTime;
		Log.v(TAG, "getCourseProcess mCurCategory:" + category + " isAuto:"
				+ isAuto);
		Log.v(TAG, "getCourseProcess lastUpdateTime:" + lastUpdateTime
				+ " updateInterval:" + updateInterval);

		// 无网络或8小时内自动刷新时读取本地缓存
		if (!Utils.detectNetwork(mContext)
				|| (isAuto && updateInterval < 8 * 3600 * 1000)) {

			String obj = Fops.read(mContext, parentFilePrefix + category
					+ ".json");
			JSONObject jo = JSONUtils.createJSONObject(obj);
			reloadData(jo);
			// The cache path never runs the server callback, so the refresh header has to be
			// closed here.
			pull.onHeaderRefreshComplete();
		} else {
			getCategoryFromserver();
		}
	}

	private void reloadData(JSONObject jo) {
		JSONArray bookArr = JSONUtils.getJSONArray(jo, "bookArr");

		// Null or empty data shows the retry button in place of the list.
		if (bookArr != null && bookArr.length() > 0) {
			pull.setVisibility(View.VISIBLE);
			ll_loading.setVisibility(View.GONE);
			btn_retry.setVisibility(View.GONE);
			aCrossMoveAdapter = new CrossMoveAdapter(mContext, getActivity());
			aCrossMoveAdapter.setList(bookArr);
			list_view.setAdapter(aCrossMoveAdapter);
		} else {
			pull.setVisibility(View.GONE);
			ll_loading.setVisibility(View.GONE);
			btn_retry.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 类别数据接口回调
	 * 
	 */
	private class GetCategoryCallback implements
			IAsyncCallback<String, Integer, String> {

		public String workToDo(String... obj) {

			PlantaskWeb web = new PlantaskWeb(mContext);
			String str = null;
			// Any parentView other than 1 or 2 returns null, which onComplete then passes to
			// reloadData as a null object.
			if (parentView == 1) {
				str = web.getDribbleCategory(category);
			} else if (parentView == 2) {
				str = web.getCrossoverCategory(category);
			}
			return str;
		}

		public void onComplete(String obj) {
			Log.v(TAG, "obj:" + obj);
			pull.onHeaderRefreshComplete();
			JSONObject jo = JSONUtils.createJSONObject(obj);
			if (jo != null) {
				String flag = "ok";
				try {
					flag = jo.getString("flag");
				} catch (Exception e) {

				}
				Log.v(TAG, "flag:" + flag);
				if (flag.equals("ok")) {// 成功
					// 更新最近更新时间，保存json文件
					long updateTime = System.currentTimeMillis();
					AbSharedUtil.putLong(mContext, parentKeyLastUpdatetime
							+ category, updateTime);
					// Saves the whole raw reply rather than only the array, because getCategory
					// and reloadData read "bookArr" from the cached object.
					Fops.saveWriteable(mContext, parentFilePrefix + category
							+ ".json", obj);
				} else {
					// On a non-"ok" flag the cached object is shown in place of the reply; if
					// reading or parsing fails, jo keeps the server reply.
					try {
						String s = Fops.read(mContext, parentFilePrefix
								+ category + ".json");
						jo = new JSONObject(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			reloadData(jo);

		}

	}

	private void getCategoryFromserver() {
		LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(
				mContext, false, new GetCategoryCallback());
		dtask.execute("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject moveObj = JSONUtils.getJSONObject(
				aCrossMoveAdapter.getList(), position);
		if (moveObj != null) {
			Intent i = new Intent(mContext, MovePlayActivity.class);

			i.putExtra("moveObj", moveObj.toString());
			startActivity(i);
		
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		final JSONObject obj = JSONUtils
				.getJSONObject(aCrossMoveAdapter.getList(), position);
		String title = JSONUtils.getString(obj, "title");

		String rootPath = Fops.getRootPathInSD(mContext);

		// The download is looked up by move title in the app's storage root, e.g. title "X" gives
		// rootPath + "/X.mp4".
		final String localLink = rootPath + "/" + title + ".mp4";
		final File f = new File(localLink);
		if (!f.exists()) {
			// Returning true still consumes the long press when there is no file, so no item click
			// follows.
			return true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("你是否要删除这个视频？");
		builder.setTitle("温馨提示");

		builder.setPositiveButton("否",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Deletion is bound to the negative button; the positive button only closes the dialog.
		builder.setNegativeButton("是",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (f.delete()) {
							Toast.makeText(mContext, "删除成功",
									Toast.LENGTH_SHORT).show();
							// The list data is unchanged; this only makes the adapter redraw its
							// rows after the file is removed.
							aCrossMoveAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mContext, "删除失败",
									Toast.LENGTH_SHORT).show();
						}
					}

				});

		builder.create().show();

		return true;
	}

	public void refreshListview() {
		// The adapter exists only after data has loaded, hence the null check.
		if (aCrossMoveAdapter != null) {
			aCrossMoveAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Runs the reload 500 ms after the pull gesture. Local categories close the header at once
		// and reread their file. Other categories call getCategory(false), which skips the 8-hour
		// window and fetches from the server whenever a network is present.
		pull.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (category.equals("我的收藏") || category.equals("正在学习")
						|| category.equals("我已会用")
						|| category.equals("下载完成")) {
					pull.onHeaderRefreshComplete();
					getMineCategory();
				} else {
					getCategory(false);
				}
			}
		}, 500);
	}
}
