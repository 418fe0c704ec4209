/*
 * Shows dribbling moves grouped by category, either as one tab page per subcategory or as a single
 * list of moves. getCategory picks between a server fetch and the cached JSON file. Server results
 * are written to the cache, and then reloadFromLocalFileWithCategory parses that file through
 * loadData and redraws through loadView. The category lists, bookArr and the three category
 * strings are shared state: loadData writes them, and loadView, the item handler and the
 * download-refresh paths read them. Download broadcasts start a repeating timer, and the timer
 * posts refresh messages to a Handler until no downloads remain.
 */
package com.jaltalin.basketball.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.AdEventListener;
import cn.domob.android.ads.AdManager;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.jaltalin.basketball.APP;
import com.jaltalin.basketball.R;
import com.jaltalin.basketball.adapter.CrossMoveAdapter;
import com.jaltalin.basketball.adapter.MainCategoryAdapter;
import com.jaltalin.basketball.factory.DialogFactory;
import com.jaltalin.basketball.service.DownloadVideoService;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.jaltalin.basketball.utils.Consts;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.JSONUtils;
import com.jaltalin.basketball.utils.Px2dp;
import com.jaltalin.basketball.utils.StringTime;
import com.jaltalin.basketball.utils.Utils;
import com.jaltalin.basketball.view.TableView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own popup-dismiss, click and item-click listener. onItemClick tells the popup's
 * category list apart from the move list by the parent view's id.
 */
public class DribbleV2Activity extends BaseActivity implements PopupWindow.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener {
	private final static String TAG = "Dribble";
	private View rl_title_bg;
	private TextView tv_title;
	private ImageView iv_category_list_switch;
	private ListView lv_main_category;
	/**
	 * list_main_category feeds the popup. The size of list_sub_category decides, in loadView and
	 * in both refresh paths, whether tab pages or the plain move list is in use.
	 */
	private List<String> list_main_category, list_sub_category;
	private MainCategoryAdapter adapter_main_category;

	private TableView mTableView;

	private ListView list_view;
	private Button btn_reload;
	private TextView tv_loading;

	private CrossMoveAdapter mMainCrossMoveAdapter;

	private RelativeLayout rl_ad_bg;
	private AdView adViewBaidu;
	private cn.domob.android.ads.AdView mAdviewDom;

	/**
	 * loadData resets this to an empty array before parsing, so it is non-null once any load has
	 * run.
	 */
	private JSONArray bookArr;

	/**
	 * Shown as the title. It is only set from loaded data while it is still empty, so a category
	 * the user picked is kept.
	 */
	private String mMainCategory = "";
	private String mSubCategory = "";
	/**
	 * Key for the cache file name and the update-time preference. An empty value means no category
	 * has been chosen yet, and initData requests with it.
	 */
	private String mCurCategory = "";

	private PopupWindow popupWindow;

	/**
	 * Set by both ad listeners and read in onResume to decide whether to rebuild the banner.
	 */
	private boolean loadAdFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dribble_v2);

		loadAdFailed = false;
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(DownloadVideoService.ACTION_DOWNLOAD_START);
		iFilter.addAction(DownloadVideoService.ACTION_DOWNLOAD_FINISH);
		// The receiver field is initialized at construction, so it exists here; onDestroy must
		// unregister this same instance.
		registerReceiver(receiver, iFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rl_ad_bg is found in initView, so that must have run before this point. testMode 1 hides
		// the ad area.
		if (APP.getInstance().testMode == 1) {
			rl_ad_bg.setVisibility(View.GONE);
		} else {
			rl_ad_bg.setVisibility(View.VISIBLE);

			// The ad is added again only if the last load reported failure. Each retry replaces
			// the previous view in rl_ad_bg.
			if (loadAdFailed) {
				rl_ad_bg.removeAllViews();
				if (Consts.AD_TYPE == 2) {
					add_adView();
				} else if (Consts.AD_TYPE == 1) {
					addBaiduAdView();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Stops RefreshUi from posting refresh messages after the views are gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void showViewPopupMainCategory() {
		// A new popup and adapter are built on every open. The adapter wraps list_main_category
		// itself, and loadData refills that same list in place.
		View view = View.inflate(getApplicationContext(), R.layout.popup_view_main_category, null);

		lv_main_category = (ListView) view.findViewById(R.id.lv_main_category);

		lv_main_category.setOnItemClickListener(this);

		adapter_main_category = new MainCategoryAdapter(mContext, list_main_category);

		lv_main_category.setAdapter(adapter_main_category);

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top is used as the status bar height. For example, a 50 px status
		// bar and a 120 px title bar give a y offset of 170, placing the popup just under the
		// title.
		int statusBarHeight = frame.top;

		int width = Px2dp.getWindowWidth(mContext);

		// Full window width and 230 dp high.
		popupWindow = new PopupWindow(view, width, Px2dp.dip2px(mContext, 230));
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOnDismissListener(this);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);

		int[] location = new int[2];
		rl_title_bg.getLocationInWindow(location);
		Log.v("ji", "location 0:" + location[0] + " location 1:" + location[1]);
		popupWindow.showAtLocation(rl_title_bg, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (rl_title_bg.getHeight() + statusBarHeight));

		// Scales only Y from 0 to 1 around the default top-left pivot, so the list unfolds
		// downward over 300 ms.
		ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
		sa.setDuration(300);
		view.startAnimation(sa);
	}

	private void dismissPopupWindow() {
		// Does nothing when no popup was built yet or it is already hidden.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_title_bg:
			Log.v(TAG, "iv_category_list_switch.getTag:" + iv_category_list_switch.getTag());
			// The arrow's tag records the popup state: null or 0 means closed, 1 means open.
			// onDismiss resets it to 0 however the popup closes, so the next tap opens it again.
			if (iv_category_list_switch.getTag() == null || (Integer) iv_category_list_switch.getTag() == 0) {
				iv_category_list_switch.setRotation(180);
				iv_category_list_switch.setTag(1);
				// Any earlier popup is dismissed first so a second one is not stacked over it.
				dismissPopupWindow();
				showViewPopupMainCategory();
			} else {
				iv_category_list_switch.setRotation(0);
				iv_category_list_switch.setTag(0);
				dismissPopupWindow();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent.getId() == R.id.lv_main_category) {
			// The position indexes the same list the popup adapter was given.
			mMainCategory = list_main_category.get(position);
			// mCurCategory is set before fetching because GetCategoryCallback stores the server
			// reply under mCurCategory, not under the requested name.
			mCurCategory = mMainCategory;

			tv_title.setText(mMainCategory);

			iv_category_list_switch.setRotation(0);
			iv_category_list_switch.setTag(0);
			dismissPopupWindow();
			// isAuto true applies the eight-hour rule, except for the literal category "运球", which
			// is always fetched when online.
			getCategory(mMainCategory, true);
		} else if (parent.getId() == R.id.list_view) {
			// Only reached in the plain-list mode, where loadView sets this listener. The chosen
			// move goes to MovePlayActivity as a JSON string extra named moveObj, and a null
			// result skips navigation.
			JSONObject moveObj = JSONUtils.getJSONObject(mMainCrossMoveAdapter.getList(), position);
			if (moveObj != null) {
				Intent i = new Intent(mContext, MovePlayActivity.class);
				i.putExtra("moveObj", moveObj.toString());
				startActivity(i);
			}
		}
	}

	@Override
	protected void initView() {
		rl_title_bg = this.findViewById(R.id.rl_title_bg);
		rl_title_bg.setOnClickListener(this);

		tv_title = (TextView) this.findViewById(R.id.tv_title);
		iv_category_list_switch = (ImageView) this.findViewById(R.id.iv_category_list_switch);

		mTableView = (TableView) this.findViewById(R.id.table_view);
		mTableView.set_parentView(1);

		list_view = (ListView) this.findViewById(R.id.list_view);
		btn_reload = (Button) this.findViewById(R.id.btn_reload);
		tv_loading = (TextView) this.findViewById(R.id.tv_loading);
		// Only the loading text is visible until loadView picks one of the three views.
		tv_loading.setVisibility(View.VISIBLE);
		btn_reload.setVisibility(View.GONE);
		mTableView.setVisibility(View.GONE);
		list_view.setVisibility(View.GONE);



		rl_ad_bg = (RelativeLayout) findViewById(R.id.rl_ad_bg);

		if (APP.getInstance().testMode == 1) {
			rl_ad_bg.setVisibility(View.GONE);
		} else {
			rl_ad_bg.setVisibility(View.VISIBLE);

			// AD_TYPE 2 uses the cn.domob banner and 1 the Baidu banner; any other value adds no
			// ad.
			if (Consts.AD_TYPE == 2) {
				add_adView();
			} else if (Consts.AD_TYPE == 1) {
				addBaiduAdView();
			}
		}
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		// The lists must exist before getCategory, because loadData and loadView use them without
		// null checks.
		list_main_category = new ArrayList<String>();
		list_sub_category = new ArrayList<String>();

		getCategory(mCurCategory, true);
	}

	@Override
	protected void clearMemory() {
	}

	@Override
	public void onDismiss() {
		// Runs for every close (item pick, title tap or back key), keeping the arrow and tag in
		// step with the popup.
		iv_category_list_switch.setRotation(0);
		iv_category_list_switch.setTag(0);
	}

	private class Callback implements IAsyncCallback<String, Integer, String> {
		// 实际需要执行的任务
		@Override
		public String workToDo(String... params) {
			String category = params[0];
			return loadData(category);
		}

		// 需要执行的回调函数
		public void onComplete(String result) {
			loadView();
		}
	}

	private String loadData(String category) {
		// Always returns "ok", so the caller cannot tell a failed read from a good one; loadView
		// instead judges by what the fields hold.
		String res = "ok";

		String dataStr = Fops.read(getApplicationContext(), Fops.DRIBBLE + category + ".json");

		JSONObject jo = JSONUtils.createJSONObject(dataStr);
		// When the cache file is missing or not JSON, only the subcategories and moves are
		// emptied. The main category list is kept, so the popup still offers earlier choices.
		if (jo == null) {
			list_sub_category.clear();
			bookArr = new JSONArray();
		} else {

			list_main_category.clear();
			list_sub_category.clear();
			bookArr = new JSONArray();
			// A missing key stops parsing partway. For example, a file without subCategoryArr
			// keeps the main list and bookArr but leaves no subcategories, which gives the
			// plain-list view.
			try {
				JSONArray jaMainCategory = jo.getJSONArray("categoryArr");
				for (int i = 0; i < jaMainCategory.length(); i++) {
					list_main_category.add(jaMainCategory.getString(i));
				}

				bookArr = jo.getJSONArray("bookArr");

				JSONArray jaSubCategory = jo.getJSONArray("subCategoryArr");
				for (int i = 0; i < jaSubCategory.length(); i++) {
					list_sub_category.add(jaSubCategory.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (list_main_category.size() > 0 && mMainCategory.length() == 0) {
				mMainCategory = list_main_category.get(0);
				mCurCategory = mMainCategory;
			}
			// With subcategories, mCurCategory becomes the first one. For example, main "A" with
			// subcategories ["A1","A2"] keeps the title "A" but makes "A1" the key for later
			// reloads and saves.
			if (list_sub_category.size() > 0) {
				mSubCategory = list_sub_category.get(0);
				mCurCategory = mSubCategory;
			}
		}
		Log.v("cross", "loadData 1:" + System.currentTimeMillis() / 100);

		return res;
	}

	private void loadView() {
		Log.v("cross", "loadView 0:" + System.currentTimeMillis() / 100);
		tv_title.setText(mMainCategory);

		// Three outcomes: tab pages when subcategories exist, the move list when bookArr is
		// non-empty, otherwise the reload button alone.
		if (list_sub_category.size() > 0) {
			btn_reload.setVisibility(View.GONE);
			tv_loading.setVisibility(View.GONE);
			list_view.setVisibility(View.GONE);
			mTableView.setVisibility(View.VISIBLE);

			// Old pages are removed first, so switching categories does not pile up tabs.
			mTableView.RemoveAllPages();
			ArrayList<Fragment> al = new ArrayList<Fragment>();
			for (int i = 0; i < list_sub_category.size(); i++) {
				// Each page gets its own subcategory name and parentView 1, the same value given
				// to the TableView in initView.
				CrossoverFragment aCrossoverFragment = new CrossoverFragment();
				Bundle args = new Bundle();

				args.putString("category", list_sub_category.get(i));
				args.putInt("parentView", 1);
				aCrossoverFragment.setArguments(args);
				al.add(aCrossoverFragment);
			}

			// Tab titles come from list_sub_category in the same order as the fragments.
			mTableView.AddPages(al, list_sub_category);
			Log.v("cross", "loadView 2:" + System.currentTimeMillis() / 100);
		} else {
			if (bookArr != null && bookArr.length() > 0) {
				btn_reload.setVisibility(View.GONE);
				tv_loading.setVisibility(View.GONE);
				mTableView.setVisibility(View.GONE);
				list_view.setVisibility(View.VISIBLE);

				// A new adapter is built for each load, and the receiver and handler notify
				// whichever adapter is current.
				mMainCrossMoveAdapter = new CrossMoveAdapter(this, mActivity);
				mMainCrossMoveAdapter.setList(bookArr);
				list_view.setAdapter(mMainCrossMoveAdapter);
				list_view.setOnItemClickListener(this);
			} else {
				list_view.setVisibility(View.GONE);
				tv_loading.setVisibility(View.GONE);
				mTableView.setVisibility(View.GONE);
				btn_reload.setVisibility(View.VISIBLE);
			}
		}

		Log.v("cross", "loadView 3:" + System.currentTimeMillis() / 100);
	}

	private void getCategory(String newCategory, boolean isAuto) {

		// Each category keeps its own last-update preference under this prefix.
		long lastUpdateTime = AbSharedUtil.getLong(mContext, "KEY_lastupdatetime_dribble" + newCategory);

		// For example, a fetch three hours ago gives 10,800,000 ms, below 28,800,000, so an
		// automatic call for most categories reads the cached file.
		long updateInterval = System.currentTimeMillis() - lastUpdateTime;
		Log.v(TAG, "getCourseProcess mCurCategory:" + newCategory + " isAuto:" + isAuto);
		Log.v(TAG, "getCourseProcess lastUpdateTime:" + lastUpdateTime + " updateInterval:" + updateInterval);

		// refresh from the server at most every 8 hours unless forced
		if (Utils.detectNetwork(this) && (newCategory.equals("运球") || !isAuto || updateInterval >= 28800000L)) {
			if (!Utils.detectNetwork(this)) {
				DialogFactory.showToastLong(getApplicationContext(), "网络连接失败");
			} else {
				getCategoryFromserver(newCategory);
			}
		} else {
			reloadFromLocalFileWithCategory(newCategory);
		}
	}

	private void getCategoryFromserver(String category) {
		LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(this, true, new GetCategoryCallback());
		dtask.setMessage("正在加载中...");

		dtask.execute(category);
	}

	private class GetCategoryCallback implements IAsyncCallback<String, Integer, String> {
		// 实际需要执行的任务
		@Override
		public String workToDo(String... params) {
			PlantaskWeb web = new PlantaskWeb(getApplicationContext());
			return web.getDribbleCategory(params[0]);
		}

		// 需要执行的回调函数
		public void onComplete(String result) {
			JSONObject jo = JSONUtils.createJSONObject(result);
			if (jo != null) {
				// A reply without a flag counts as "ok", because the lookup failure is ignored and
				// this default remains.
				String flag = "ok";
				try {
					flag = jo.getString("flag");
				} catch (Exception e) {
				}
				Log.v(TAG, "flag:" + flag);
				if (flag.equals("ok")) {
					long updateTime = System.currentTimeMillis();
					// On the first load the category is still empty. The reply is saved once under
					// the empty key and once under its own "category" field, which then becomes
					// mCurCategory. For example, a reply naming "X" writes DRIBBLE + ".json" and
					// DRIBBLE + "X.json".
					if (mCurCategory == null || mCurCategory.length() == 0) {
						AbSharedUtil.putLong(mContext, "KEY_lastupdatetime_dribble" + mCurCategory, updateTime);
						Fops.saveWriteable(getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json", result);

						mCurCategory = JSONUtils.getString(jo, "category", "");
						AbSharedUtil.putLong(mContext, "KEY_lastupdatetime_dribble" + mCurCategory, updateTime);
						Fops.saveWriteable(getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json", result);
					} else {
						AbSharedUtil.putLong(mContext, "KEY_lastupdatetime_dribble" + mCurCategory, updateTime);
						Fops.saveWriteable(getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json", result);
					}
					
				}
			}
			// Runs even when the fetch failed, so the screen shows the last cached data or, with
			// no cache, the reload button.
			reloadFromLocalFileWithCategory(mCurCategory);
		}
	}

	private void reloadFromLocalFileWithCategory(String category) {
		LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(this, true, new Callback());
		dtask.setMessage("加载中...");

		dtask.execute(category);
		Log.v("cross", "reloadFromLocalFileWithCategory:" + System.currentTimeMillis() / 100);
	}

	/**
	 * Forced refresh of mCurCategory: isAuto false ignores the eight-hour interval, though the
	 * fetch still needs a network connection.
	 */
	public void onClickReload(View view) {
		Log.v(TAG, "onClickReload");
		if (!Utils.detectNetwork(mContext)) {
			Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
		} else {
			getCategory(mCurCategory, false);
		}
	}

	// 百度广告
	private void addBaiduAdView() {
		// Keyword and gender targeting are set before the view is created.
		AdSettings.setKey(new String[] { "篮球", "过人", "NBA", "球鞋", "体育", "运动", "弹跳", "健身" });
		AdSettings.setSex(AdSettings.Sex.MALE);

		adViewBaidu = new AdView(this);
		adViewBaidu.setListener(new AdViewListener() {

			@Override
			public void onAdSwitch() {
				Log.v(TAG, "onAdSwitch");
			}

			@Override
			public void onAdShow(JSONObject info) {
				// A shown ad clears the flag, so onResume will not rebuild a working banner.
				loadAdFailed = false;
				Log.v(TAG, "onAdShow " + info.toString());
			}

			@Override
			public void onAdReady(com.baidu.mobads.AdView adView) {
				Log.v(TAG, "onAdReady " + adView);
			}

			@Override
			public void onAdFailed(String reason) {
				Log.v(TAG, "onAdFailed " + reason);
				// The next onResume removes this view and builds a new one.
				loadAdFailed = true;
			}

			@Override
			public void onAdClick(JSONObject info) {
				Log.v(TAG, "onAdClick " + info.toString());
			}

			@Override
			public void onVideoStart() {
				Log.v(TAG, "onVideoStart");
			}

			@Override
			public void onVideoFinish() {
				Log.v(TAG, "onVideoFinish");
			}

			@Override
			public void onVideoClickAd() {
				Log.v(TAG, "onVideoFinish");
			}

			@Override
			public void onVideoClickClose() {
				Log.v(TAG, "onVideoFinish");
			}

			@Override
			public void onVideoClickReplay() {
				Log.v(TAG, "onVideoFinish");
			}

			@Override
			public void onVideoError() {
				Log.v(TAG, "onVideoFinish");
			}
		});
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Full width and pinned to the bottom of the ad area.
		rl_ad_bg.addView(adViewBaidu, rllp);
	}

	private void add_adView() {
		mAdviewDom = new cn.domob.android.ads.AdView(this, "YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_PLACEMENT_ID");
		mAdviewDom.setKeyword("basketball,NBA,NIKE,过人,篮球,街球");
		mAdviewDom.setUserGender("male");
		mAdviewDom.setUserBirthdayStr("2000-08-08");
		mAdviewDom.setUserPostcode("123456");
		mAdviewDom.setAdEventListener(new AdEventListener() {

			@Override
			public void onAdOverlayPresented(cn.domob.android.ads.AdView adView) {
				Log.i("DomobSDKDemo", "overlayPresented");
			}

			@Override
			public void onAdOverlayDismissed(cn.domob.android.ads.AdView adView) {
				Log.i("DomobSDKDemo", "Overrided be dismissed");
			}

			@Override
			public void onAdClicked(cn.domob.android.ads.AdView adView) {
				Log.i("DomobSDKDemo", "onDomobAdClicked");
			}

			@Override
			public void onLeaveApplication(cn.domob.android.ads.AdView adView) {
				Log.i("DomobSDKDemo", "onDomobLeaveApplication");
			}

			@Override
			public Context onAdRequiresCurrentContext() {
				// Returns this activity as the context the banner asks for.
				return DribbleV2Activity.this;
			}

			@Override
			public void onAdFailed(cn.domob.android.ads.AdView adView, AdManager.ErrorCode errorCode) {
				Log.i("DomobSDKDemo", "onDomobAdFailed");
				// Same retry flag the Baidu listener uses, so onResume handles either banner type
				// alike.
				loadAdFailed = true;
			}

			@Override
			public void onEventAdReturned(cn.domob.android.ads.AdView adView) {
				loadAdFailed = false;
				Log.i("DomobSDKDemo", "onDomobAdReturned");
			}
		});
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Wrap-content and centred horizontally, unlike the full-width Baidu banner.
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mAdviewDom.setLayoutParams(layout);
		rl_ad_bg.addView(mAdviewDom);
	}

	/**
	 * ACTION_DOWNLOAD_START starts a repeating 250 ms UI refresh during downloads.
	 * ACTION_DOWNLOAD_FINISH refreshes once more and stops the timer. The null check keeps repeated
	 * start broadcasts from creating extra timers.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadVideoService.ACTION_DOWNLOAD_START)) {
				Log.v(TAG, "onReceive download start");

				if (mTimer == null) {
					// The timer runs on a daemon thread, so it does not keep the process alive.
					mTimer = new Timer(true);
					mTimer.schedule(new RefreshUi(), 0, 250);
				}
			} else if (action.equals(DownloadVideoService.ACTION_DOWNLOAD_FINISH)) {
				Log.v(TAG, "onReceive download finish");

				// A final refresh on finish: the current tab's fragment in tab mode, otherwise the
				// move list adapter if one has been built and has moves.
				if (list_sub_category.size() > 0) {
					((CrossoverFragment) mTableView.getCurrentFragmentItem()).refreshListview();
				} else {
					if (mMainCrossMoveAdapter != null) {
						if (bookArr != null && bookArr.length() > 0) {
							mMainCrossMoveAdapter.notifyDataSetChanged();
						}
					}
				}

				// Also stops the timer even if the handler has not yet seen an empty queue.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
	};

	/**
	 * Only MSG_REFRESH_MAIN is sent, by RefreshUi. MSG_REFRESH_FRAGMENT has no case here.
	 */
	public static final int MSG_REFRESH_MAIN = 1;
	public static final int MSG_REFRESH_FRAGMENT = 2;
	/**
	 * Created with no Looper argument during construction, so it is bound to the thread that built
	 * the activity, and refreshes run there instead of on the timer thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_MAIN:
				// With no download service the app is restarted and this tick skips the refresh.
				if (MainActivity.iDownloadService == null) {
					APP.getInstance().restartApplication();
					break;
				}

				if (list_sub_category.size() > 0) {
					((CrossoverFragment) mTableView.getCurrentFragmentItem()).refreshListview();
				} else {
					if (mMainCrossMoveAdapter != null) {
						if (bookArr != null && bookArr.length() > 0) {
							mMainCrossMoveAdapter.notifyDataSetChanged();
						}
					}
				}

				// The timer stops once the service reports nothing left to download, even without
				// a finish broadcast.
				if (MainActivity.iDownloadService.getWillLoadingSize() <= 0) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
				}
				break;
			}
			// Passes the message on to the base Handler after the switch.
			super.handleMessage(msg);
		}

	};

	/**
	 * Shared by the receiver, the handler and onDestroy. null means no refresh timer is running,
	 * and each path that cancels it also resets it to null so a later start broadcast can make a
	 * new one.
	 */
	private Timer mTimer;

	public class RefreshUi extends TimerTask {
		/**
		 * Runs every 250 ms on the timer thread and only posts a message, leaving all view work to
		 * myHandler.
		 */
		public void run() {
			Log.v(TAG, "timer run :" + StringTime.GetStringFromLongWithFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			Message message = new Message();
			message.what = MSG_REFRESH_MAIN;
			myHandler.sendMessage(message);
		}
	}
}
