/*
 * Shows crossover move videos grouped into categories, loading each category's JSON either from
 * the server or from a cached file. getCategory chooses the path. A server reply goes through
 * GetCategoryCallback, which writes it to the cache file; either path then calls
 * reloadFromLocalFileWithCategory, whose Callback parses the file in loadData and draws the result
 * in loadView. loadView shows one of three things: a TableView of CrossoverFragment pages (one per
 * sub category), a pull-to-refresh list of bookArr, or a reload button. A popup lists the main
 * categories, and picking one starts the load again. A download broadcast starts a 250 ms Timer
 * that posts to myHandler to refresh the visible list until the download queue is empty, while
 * banner and interstitial ads and a user-id lookup run alongside.
 */
package com.jaltalin.basketball.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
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
import com.jaltalin.basketball.view.PullToRefreshView;
import com.jaltalin.basketball.view.TableView;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossoverV2Activity extends BaseActivity implements PopupWindow.OnDismissListener,View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,PullToRefreshView.OnHeaderRefreshListener {
	/**
	 * Log tag used by the list, receiver and ad callbacks; other log lines use literal tags.
	 */
	private static final String TAG="Crossover"; 

	/**
	 * The what-code that RefreshUi posts and that myHandler acts on.
	 */
	public static final int MSG_REFRESH_MAIN=1;
	public static final int MSG_REFRESH_FRAGMENT=2;

	/**
	 * Its tag records whether the category popup is open: null or 0 means closed and 1 means open.
	 * The 180-degree rotation is the visible form of the same state.
	 */
	private ImageView iv_category_list_switch;
	private TableView mTableView;
	private PullToRefreshView pull;
	private TextView tv_title,tv_loading;
	private View rl_title_bg;
	private Button btn_reload;
	private ListView list_view;
	private AdView adViewBaidu;
	private RelativeLayout rl_ad_bg;
	private cn.domob.android.ads.AdView mAdviewDom; 
	private InterstitialAd mInterstitialAdBd; //全屏
	private PopupWindow popupWindow; 
	private ListView lv_main_category;
	private MainCategoryAdapter adapter_main_category;

	private CrossMoveAdapter mMainCrossMoveAdapter;

	/**
	 * Main category shown in the title; it is filled with the first entry of categoryArr only
	 * while it is still empty.
	 */
	private String mMainCategory="";
	private String mSubCategory="";

	private List<String> list_main_category;
	private List<String> list_sub_category;

	/**
	 * Key of the category whose cache file and update timestamp are read and written. It holds the
	 * first sub category when there is one, otherwise the main category. It starts empty, so the
	 * first load asks for "".
	 */
	private String mCurCategory="";
	
	/**
	 * Non-null only while download progress is being tracked; the receiver and myHandler null it
	 * after cancel, so a later start can schedule a fresh timer.
	 */
	private Timer mTimer;
	/**
	 * Moves of the current category, shown in list_view when the category has no sub categories.
	 */
	private JSONArray bookArr;
	/**
	 * Set by the banner listeners on failure and cleared on success; onResume reads it to decide
	 * whether to rebuild the banner.
	 */
	private boolean loadAdFailed=false;
	private cn.domob.android.ads.InterstitialAd mInterstitialAdDom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_crossover_v2);
		loadAdFailed=false;
		
		//注册一个广播
		IntentFilter filter=new IntentFilter();
		filter.addAction(DownloadVideoService.ACTION_DOWNLOAD_START);
		filter.addAction(DownloadVideoService.ACTION_DOWNLOAD_FINISH);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(receiver, filter);
	}


	@Override
	protected void onResume() {

		// testMode comes from the server reply stored by GetCategoryCallback, and a value of 1
		// hides all ads. rl_ad_bg is assigned in initView, so initView must have run before this
		// point.
		if(APP.getInstance().testMode==1) {
			rl_ad_bg.setVisibility(View.GONE);
		}else {
			rl_ad_bg.setVisibility(View.VISIBLE);
			// A banner is added again only after a load failure reported through onAdFailed. Each
			// retry calls add_adView or addBaiduAdView once more, in place of the previous view
			// in rl_ad_bg.
			if(loadAdFailed) {
				rl_ad_bg.removeAllViews();
				if(Consts.AD_TYPE==2)
					add_adView();
				else if(Consts.AD_TYPE==1)
					addBaiduAdView();
			}

			// Limits the interstitial to one attempt per 8 hours (28800000 ms = 8 × 3600 × 1000).
			// The timestamp is saved before the ready check, so an ad that is not ready still uses
			// up the slot and only starts a load. For example, last saved at t: a resume at t+7h
			// does nothing, and one at t+9h shows or loads. Consts.AD_TYPE picks which instance is
			// used, the one created by the matching add method.
			if(mInterstitialAdBd!=null||mInterstitialAdDom!=null) { //插屏广告已创建
				long lastInsertAdTime=AbSharedUtil.getLong(mContext, "KEY_insertad_lasttime");
				if(System.currentTimeMillis()-lastInsertAdTime>28800000L){
					AbSharedUtil.putLong(mContext, "KEY_insertad_lasttime", System.currentTimeMillis());
					if(Consts.AD_TYPE==2) {
						if(mInterstitialAdDom.isInterstitialAdReady()) {
							mInterstitialAdDom.showInterstitialAd(this);
						}else{
							Log.i("DomobSDKDemo", "Interstitial Ad is not ready");
							mInterstitialAdDom.loadInterstitialAd();
						}
					}else if(Consts.AD_TYPE==1) {
						if(mInterstitialAdBd.isAdReady()) {
							mInterstitialAdBd.showAd(this);
						}else{
							mInterstitialAdBd.loadAd();
						}
					}
				}			
			}
		}
		
		//没有user id时从服务器获取
		String device_token = UmengRegistrar.getRegistrationId(getApplicationContext()); 
		Log.v("splash","device_token:"+device_token);
		if(device_token==null||device_token.length()==0) {
			device_token=AbSharedUtil.getString(mContext, "KEY_device_token","");
		}

		int user_id = AbSharedUtil.getInt(getApplicationContext(), "KEY_user_id",0);
		Log.v("splash","user_id:"+user_id);
		// Asks the server only when no user id is stored and a token is known. The token is saved
		// first so a later resume can fall back to it.
		if(user_id==0&&device_token!=null&&device_token.length()>0) {
			AbSharedUtil.putString(mContext, "KEY_device_token", device_token);
			getUserIdFromserver(device_token);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops RefreshUi from posting refresh messages to myHandler after the activity is gone.
		unregisterReceiver(receiver);
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		super.onDestroy();
	}

	/**
	 * Builds a new popup on every call. It spans the full window width and is 230 dp high. Its top
	 * is placed just below the title bar: the y offset is the title height plus the status bar
	 * height, and frame.top gives the status bar height. For example, a 50 px status bar and a 120
	 * px title put it at 170 px.
	 */
	private void showViewPopupMainCategory(){
		View subView=View.inflate(getApplicationContext(), R.layout.popup_view_main_category, null);
		lv_main_category=(ListView)subView.findViewById(R.id.lv_main_category);
		lv_main_category.setOnItemClickListener(this);

		adapter_main_category=new MainCategoryAdapter(mContext, list_main_category);
		lv_main_category.setAdapter(adapter_main_category);

		Rect frame = new Rect();  
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
		int statusBarHeight = frame.top;
		int w=Px2dp.getWindowWidth(mContext);

		popupWindow = new PopupWindow(subView,w,  
				Px2dp.dip2px(mContext, 230f));  
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		popupWindow.setOutsideTouchable(false);  
		// Any dismissal of the popup reaches onDismiss, which keeps the arrow's tag and rotation
		// in step with it.
		popupWindow.setOnDismissListener(this);
		popupWindow.setFocusable(true);
		int[] location = new int[2]; 
		rl_title_bg.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
		Log.v("ji","location 0:"+location[0]+" location 1:"+location[1]);
		popupWindow.showAtLocation(rl_title_bg, Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, rl_title_bg.getHeight()+statusBarHeight);  

		// Scales only Y, from 0 to 1 over 300 ms. The default pivot is the top edge, so the list
		// unfolds downward from the title.
		ScaleAnimation sa=new ScaleAnimation(1f, 1f, 0f, 1f);
		sa.setDuration(300);
		subView.startAnimation(sa);

	}


	/**
	 * Does nothing when no popup exists or none is showing, so callers can use it before showing a
	 * popup or when closing one.
	 */
	private void dismissPopupWindow(){
		if(popupWindow!=null&&popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_title_bg:
			Log.v("Crossover","iv_category_list_switch.getTag:"+iv_category_list_switch.getTag());
			// The tag is null before the first click, which counts as closed; after that it holds
			// an Integer 0 or 1.
			if(iv_category_list_switch.getTag()==null||(Integer)iv_category_list_switch.getTag()==0){
				iv_category_list_switch.setRotation(180);
				iv_category_list_switch.setTag(1);
				// An open popup is dismissed before a new one is built, so two never stack.
				dismissPopupWindow();
				showViewPopupMainCategory();
			}else{
				iv_category_list_switch.setRotation(0);
				iv_category_list_switch.setTag(0);
				dismissPopupWindow();
			}

			break;
		default:
			break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// One listener serves both the popup's category list and the move list; the id of the
		// parent view tells them apart.
		if(parent.getId()==R.id.lv_main_category){ 
			mMainCategory=list_main_category.get(position);
			// mCurCategory is set before getCategory runs, because GetCategoryCallback saves the
			// reply under mCurCategory and not under the requested name.
			mCurCategory=mMainCategory;
			tv_title.setText(mMainCategory);
			iv_category_list_switch.setRotation(0);
			iv_category_list_switch.setTag(0);

			dismissPopupWindow();
			// isAuto is true, so a cache younger than 8 hours is reused unless the category is the
			// literal 过人 handled in getCategory.
			getCategory(mMainCategory,true);
		}else if(parent.getId()==R.id.list_view) {
			JSONArray ja=mMainCrossMoveAdapter.getList();
			// The position indexes the adapter's own JSONArray. When no object comes back, the
			// click does nothing.
			JSONObject moveObj=JSONUtils.getJSONObject(ja, position);
			if(moveObj!=null) {
				Intent i=new Intent(mContext,MovePlayActivity.class);
				// The move is passed on as a JSON string under the key moveObj.
				i.putExtra("moveObj", moveObj.toString());
				startActivity(i);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the move list reacts. The local file is expected at the SD root path plus "/" plus
		// the title plus ".mp4"; when no such file exists, nothing is shown.
		if(parent.getId()==R.id.list_view) {
			JSONArray ja=mMainCrossMoveAdapter.getList();
			JSONObject moveObj=JSONUtils.getJSONObject(ja, position);
			String title = JSONUtils.getString(moveObj, "title");
			
			String localLink = Fops.getRootPathInSD(mContext)+"/"+title+".mp4";
			final File f=new File(localLink);
			
			if(f.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("你是否要删除这个视频？");
				builder.setTitle("温馨提示");
				// The positive button is labeled 否 and only closes the dialog; deletion sits on
				// the negative button labeled 是.
				builder.setPositiveButton("否", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("是", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(f.delete()) {
							Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
							// Redraws the rows now that the file is gone.
							mMainCrossMoveAdapter.notifyDataSetChanged();
						}else {
							Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.create().show();
			}
		}

		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}

	/**
	 * v is not read, which is why onHeaderRefresh can pass null. When offline, the pull header is
	 * closed here because no request will close it; otherwise isAuto false forces a server request
	 * for mCurCategory.
	 */
	public void onClickReload(View v){
		if(!Utils.detectNetwork(mContext)) {
			pull.onHeaderRefreshComplete();
			Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
			return;
		}
		getCategory(mCurCategory, false);
	}

	private void reloadFromLocalFileWithCategory(String category){

		// The callback's loadData result is delivered to Callback.onComplete, which draws it with
		// loadView.
		LoadingDataTask<String,Integer,String> dtask=new LoadingDataTask<String, Integer, String>(this,true,new Callback());
		dtask.setMessage("加载中...");
		dtask.execute(category);
		Log.v("cross","reloadFromLocalFileWithCategory:"+System.currentTimeMillis()/100);
	}


	/**
	 * Reads the cached file named Fops.CATEGORY + category + ".json"; for the first load, category
	 * "" gives Fops.CATEGORY + ".json". If the file does not parse into a JSONObject, the sub list
	 * and bookArr are emptied but the main list is kept, so the popup still offers the earlier
	 * categories. The method always returns "ok".
	 */
	private String loadData(String category){
		String res="ok";
		String curLink=Fops.CATEGORY+category+".json";

		String dataStr=Fops.read(getApplicationContext(), curLink);
		JSONObject jo=JSONUtils.createJSONObject(dataStr);
		if(jo==null){
			list_sub_category.clear();
			bookArr=new JSONArray();

		}else{
			list_main_category.clear();
			list_sub_category.clear();
			bookArr=new JSONArray();

			// The keys are read in the order categoryArr, bookArr, subCategoryArr. A missing key
			// throws and stops at that point, leaving whatever was filled before it; a reply with
			// no subCategoryArr, for example, still keeps its main list and bookArr.
			try {
				JSONArray jaMainCategory=jo.getJSONArray("categoryArr");

				for (int i = 0; i < jaMainCategory.length(); i++) {
					list_main_category.add(jaMainCategory.getString(i));
				}
				bookArr=jo.getJSONArray("bookArr");
				JSONArray jaSubCategory=jo.getJSONArray("subCategoryArr");
				for (int i = 0; i <jaSubCategory.length(); i++) {
					list_sub_category.add(jaSubCategory.getString(i));
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
			// Example: categoryArr [A,B], subCategoryArr [A1,A2] and an empty mMainCategory give
			// main A, then a current category of A1, because the sub category check runs last and
			// overrides it.
			if(list_main_category.size()>0&&mMainCategory.length()==0){
				mMainCategory=list_main_category.get(0);
				mCurCategory=mMainCategory;
			}

			if(list_sub_category.size()>0) {
				mSubCategory=list_sub_category.get(0);
				mCurCategory=mSubCategory;
			}

		}
		Log.v("cross","loadData 1:"+System.currentTimeMillis()/100);
		return res;
	}


	/**
	 * Chooses one of three displays: sub categories give TableView pages, a non-empty bookArr
	 * gives the pull list, and otherwise only the reload button shows. tv_loading is hidden in
	 * every branch.
	 */
	private void loadView(){
		Log.v("cross","loadView 0:"+System.currentTimeMillis()/100);
		tv_title.setText(mMainCategory); 

		if(list_sub_category.size()>0) {
			btn_reload.setVisibility(View.GONE);
			tv_loading.setVisibility(View.GONE);
			pull.setVisibility(View.GONE);
			mTableView.setVisibility(View.VISIBLE);

			
			// Removes the old pages first so repeated loads do not pile up pages in the TableView.
			mTableView.RemoveAllPages();
			
			ArrayList<Fragment> al = new ArrayList<Fragment>();
			for (int i = 0; i < list_sub_category.size(); i++) {  
				CrossoverFragment aCrossoverFragment = new CrossoverFragment();  
				Bundle args = new Bundle();
				args.putString("category", list_sub_category.get(i));
				// The same value 2 is passed to mTableView.set_parentView in initView.
				args.putInt("parentView", 2);
				aCrossoverFragment.setArguments(args);
				al.add(aCrossoverFragment);  
			}
			mTableView.AddPages(al,list_sub_category); 
	
			
			

			Log.v("cross","loadView 2:"+System.currentTimeMillis()/100);
			
		}else{
			if(bookArr!=null&&bookArr.length()>0){
				btn_reload.setVisibility(View.GONE);
				tv_loading.setVisibility(View.GONE);
				mTableView.setVisibility(View.GONE);
				pull.setVisibility(View.VISIBLE);
				
				// A new adapter is built on each load and bound to the latest bookArr.
				mMainCrossMoveAdapter = new CrossMoveAdapter(this,this);
				mMainCrossMoveAdapter.setList(bookArr);
				list_view.setAdapter(mMainCrossMoveAdapter);
				list_view.setOnItemClickListener(this);
				list_view.setOnItemLongClickListener(this);
			}else{
				pull.setVisibility(View.GONE);
				tv_loading.setVisibility(View.GONE);
				mTableView.setVisibility(View.GONE);
				btn_reload.setVisibility(View.VISIBLE);
			}
		}
		Log.v("cross","loadView 3:"+System.currentTimeMillis()/100);
	}

	/**
	 * Links the two halves of a cache load: loadData parses the file and onComplete then draws it.
	 */
	private class Callback implements IAsyncCallback<String, Integer, String> {

		@Override
		public String workToDo(String... data) {
			String category = data[0];
			return loadData(category);

		}

		@Override
		public void onComplete(String result) {
			loadView();
		}
	}



	/**
	 * Goes to the server when online and one of three holds: the category is the literal 过人, the
	 * call is manual (isAuto false), or at least 8 hours have passed since that category's stored
	 * update time. For example, an automatic call for a category updated 3 hours ago reads the
	 * cache.
	 */
	private void getCategory(String category,boolean isAuto){

		long lastUpdateTime = AbSharedUtil.getLong(mContext, "KEY_lastupdatetime_move"+category);

		long updateInterval = System.currentTimeMillis() - lastUpdateTime;

		Log.v("Crossover", "getCourseProcess mCurCategory:"+category+" isAuto:"+isAuto);
		Log.v("Crossover", "getCourseProcess lastUpdateTime:"+lastUpdateTime+" updateInterval:"+updateInterval);



		if(Utils.detectNetwork(this)&&(category.equals("过人")||!isAuto||updateInterval>=28800000L)) {
			getCategoryFromserver(category);
		}else{

			// This path makes no request, so the pull header is closed here.
			pull.onHeaderRefreshComplete();

			reloadFromLocalFileWithCategory(category);

		}
	}

	/**
	 * Checks the network again before creating the task and shows a long toast when offline.
	 */
	private void getCategoryFromserver(String category){

		if(!Utils.detectNetwork(this)) {
			pull.onHeaderRefreshComplete();
			DialogFactory.showToastLong(getApplicationContext(), "网络连接失败");
		}else{
			LoadingDataTask<String,Integer,String> dtask=new LoadingDataTask<String, Integer, String>(this,true,new GetCategoryCallback());
			dtask.setMessage("正在加载中...");
			dtask.execute(category);
		}
	}

	private class GetCategoryCallback implements IAsyncCallback<String, Integer, String> {
		@Override
		public String workToDo(String... data) {
			PlantaskWeb web=new PlantaskWeb(getApplicationContext());
			return web.getCrossoverCategory(data[0]);
		}

		@Override
		public void onComplete(String obj) {
			// The pull header is closed whatever the reply holds.
			pull.onHeaderRefreshComplete();

			JSONObject jo=JSONUtils.createJSONObject(obj);
			if(jo!=null){
				// A reply without a flag key keeps the default "ok", so it is treated as a
				// success.
				String flag="ok";
				try {
					flag=jo.getString("flag");
				} catch (Exception e) {
				}
				Log.v(TAG,"flag:"+flag);
				if(flag.equals("ok")){
					// Stored both in APP and in preferences; it decides whether ads appear in
					// initView and onResume.
					int testMode = JSONUtils.getInt(jo, "testMode");
					APP.getInstance().testMode=testMode;
					AbSharedUtil.putInt(mContext, "KEY_in_test_mode", testMode);
					long updateTime=System.currentTimeMillis();
					
					// With no current category (first launch), the reply is stored twice. It is
					// first saved under the empty key; then the reply's own "category" field
					// becomes mCurCategory and it is saved again under that name. For example, ""
					// becomes X, writing both Fops.CATEGORY + ".json" and Fops.CATEGORY + "X.json"
					// with matching timestamps.
					if(mCurCategory==null||mCurCategory.length()==0) {
						AbSharedUtil.putLong(mContext, "KEY_lastupdatetime_move"+mCurCategory, updateTime);

						Fops.saveWriteable(getApplicationContext(), Fops.CATEGORY+mCurCategory+".json", obj);

						mCurCategory=JSONUtils.getString(jo, "category","");
						AbSharedUtil.putLong(mContext, "KEY_lastupdatetime_move"+mCurCategory, updateTime);

						Fops.saveWriteable(getApplicationContext(), Fops.CATEGORY+mCurCategory+".json", obj);

					}else {
						AbSharedUtil.putLong(mContext, "KEY_lastupdatetime_move"+mCurCategory, updateTime);
						Fops.saveWriteable(getApplicationContext(), Fops.CATEGORY+mCurCategory+".json", obj);
					}
				}
			}
			// Runs even when the reply was null or its flag was not ok, so whatever cache already
			// exists is still shown.
			reloadFromLocalFileWithCategory(mCurCategory);
		}
	} 

	@Override
	protected void initView() {

		rl_title_bg=findViewById(R.id.rl_title_bg);
		rl_title_bg.setOnClickListener(this);


		tv_title=(TextView)findViewById(R.id.tv_title);
		iv_category_list_switch=(ImageView)findViewById(R.id.iv_category_list_switch);

		mTableView = (TableView)findViewById(R.id.table_view);
		mTableView.set_parentView(2);
		pull = (PullToRefreshView) findViewById(R.id.pull);
		pull.setHeadRefresh(true);
		pull.setFooterRefresh(false);
		pull.setOnHeaderRefreshListener(this);

		list_view = (ListView) findViewById(R.id.list_view);

		btn_reload=(Button)findViewById(R.id.btn_reload);
		tv_loading=(TextView)findViewById(R.id.tv_loading);
		// Until loadView runs, only the loading text is visible.
		tv_loading.setVisibility(View.VISIBLE);
		btn_reload.setVisibility(View.GONE);
		mTableView.setVisibility(View.GONE);
		pull.setVisibility(View.GONE);

		rl_ad_bg=(RelativeLayout)findViewById(R.id.rl_ad_bg);
		if(APP.getInstance().testMode==1) {
			rl_ad_bg.setVisibility(View.GONE);
		}else{
			rl_ad_bg.setVisibility(View.VISIBLE);
			// Consts.AD_TYPE 2 and 1 each add a banner plus an interstitial; any other value adds
			// none.
			if(Consts.AD_TYPE==2)
				add_adView();
			else if(Consts.AD_TYPE==1)
				addBaiduAdView();
		}
	}

	/**
	 * Sets the global keyword and gender settings, creates the interstitial and starts loading it,
	 * then adds a full-width banner pinned to the bottom of rl_ad_bg. When onResume rebuilds the
	 * banner after a failure, this method runs again and replaces mInterstitialAdBd as well.
	 */
	private void addBaiduAdView() {
		//百度广告
		String mKeys[] = {"篮球","过人","NBA","球鞋","体育","运动","弹跳","健身"};
		AdSettings.setKey(mKeys);
		AdSettings.setSex(AdSettings.Sex.MALE);


		mInterstitialAdBd = new InterstitialAd(this);
		mInterstitialAdBd.setListener(new InterstitialAdListener() {
			public void onAdPresent() {
				Log.i("InterstitialAd", "onAdPresent");
			}

			public void onAdClick(InterstitialAd ad) {
				Log.i("InterstitialAd", "onAdClick");
			}

			public void onAdFailed(String reason) {
				Log.i("InterstitialAd", "onAdFailed");
			}

			public void onAdDismissed() {
				Log.i("InterstitialAd", "onAdDismissed");
				// Loads the next interstitial as soon as one is closed, so one can be ready for
				// the next 8-hour slot in onResume.
				mInterstitialAdBd.loadAd();
			}

			public void onAdReady() {
				Log.i("InterstitialAd", "onAdReady");
			}
		});

		mInterstitialAdBd.loadAd();

		// 创建广告View
		adViewBaidu = new AdView(this);

		// 监听广告消息
		adViewBaidu.setListener(new AdViewListener() {
			public void onAdSwitch() {
				Log.v(TAG, "onAdSwitch");
			}

			public void onAdShow(JSONObject info) {	
				// Success clears the flag so onResume stops rebuilding the banner.
				loadAdFailed=false;
				Log.v(TAG, "onAdShow "+info.toString());
			}

			public void onAdReady(AdView adView) {
				Log.v(TAG, "onAdReady " + adView);
			}

			public void onAdFailed(String reason) {
				loadAdFailed=true;
				Log.v(TAG, "onAdFailed "+ reason);
			}

			public void onAdClick(JSONObject info) {					
				Log.v(TAG, "onAdClick "+ info.toString());
			}

			public void onVideoStart() {
				Log.v(TAG, "onVideoStart");
			}

			public void onVideoFinish() {				
				Log.v(TAG, "onVideoFinish");
			}

			public void onVideoClickAd() {				
				Log.v(TAG, "onVideoFinish");
			}

			public void onVideoClickClose() {				
				Log.v(TAG, "onVideoFinish");
			}

			public void onVideoClickReplay() {				
				Log.v(TAG, "onVideoFinish");
			}			

			public void onVideoError() {				
				Log.v(TAG, "onVideoFinish");
			}
		});

		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);					
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);									
		rl_ad_bg.addView(adViewBaidu,rllp);
	}

	/**
	 * Adds a horizontally centered banner with wrap-content size, and creates and loads the
	 * interstitial that onResume shows when Consts.AD_TYPE is 2.
	 */
	private void add_adView(){
		//多盟广告
		mAdviewDom = new cn.domob.android.ads.AdView(this, "YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_BANNER_PLACEMENT_ID");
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
				// The SDK asks for a Context here, and the activity itself is returned.
				return CrossoverV2Activity.this;
			}

			@Override
			public void onAdFailed(cn.domob.android.ads.AdView adView, AdManager.ErrorCode errorCode) {
				Log.i("DomobSDKDemo", "onDomobAdFailed");
				// Lets the next onResume rebuild this banner.
				loadAdFailed=true;
			}

			@Override
			public void onEventAdReturned(cn.domob.android.ads.AdView adView) {
				loadAdFailed=false;
				Log.i("DomobSDKDemo", "onDomobAdReturned");
			}

			
		});
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mAdviewDom.setLayoutParams(layout);
		rl_ad_bg.addView(mAdviewDom);
		
		//全屏广告
		mInterstitialAdDom = new cn.domob.android.ads.InterstitialAd(this,
				"YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_INTERSTITIAL_PLACEMENT_ID");
		mInterstitialAdDom.setInterstitialAdListener(new cn.domob.android.ads.InterstitialAdListener() {
			
			@Override
			public void onInterstitialAdReady() {
				Log.i("DomobSDKDemo", "onAdReady");
			}
			@Override
			public void onLandingPageOpen() {
				Log.i("DomobSDKDemo", "onLandingPageOpen");
			}
			@Override
			public void onLandingPageClose() {
				Log.i("DomobSDKDemo", "onLandingPageClose");
			}
			@Override
			public void onInterstitialAdPresent() {
				Log.i("DomobSDKDemo", "onInterstitialAdPresent");
			}
			@Override
			public void onInterstitialAdDismiss() {
				// Starts loading a replacement as soon as one interstitial is dismissed.
				mInterstitialAdDom.loadInterstitialAd();
				Log.i("DomobSDKDemo", "onInterstitialAdDismiss");
			}
			@Override
			public void onInterstitialAdFailed(AdManager.ErrorCode errorCode) {
				Log.i("DomobSDKDemo", "onInterstitialAdFailed");
			}
			@Override
			public void onInterstitialAdLeaveApplication() {
				Log.i("DomobSDKDemo", "onInterstitialAdLeaveApplication");
			}
			@Override
			public void onInterstitialAdClicked(cn.domob.android.ads.InterstitialAd ad) {
				Log.i("DomobSDKDemo", "onInterstitialAdClicked");
			}
		});
		mInterstitialAdDom.loadInterstitialAd();
	}
	
	@Override
	protected void initListener() {


	}
	@Override
	protected void initData() {
		// The lists are created before the first load; loadData, loadView, the receiver and
		// myHandler all dereference them.
		list_main_category=new ArrayList<String>();
		list_sub_category=new ArrayList<String>();

		// mCurCategory is still "" here, so the timestamp key is "KEY_lastupdatetime_move" with
		// nothing appended.
		getCategory(mCurCategory,true);
	}
	@Override
	protected void clearMemory() {

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull-down counts as a manual reload, with the same offline handling as the reload
		// button.
		onClickReload(null);
	}

	/**
	 * A download start schedules a daemon timer, with no delay and a 250 ms period, unless one
	 * already runs. A download finish refreshes the visible list once and cancels the timer.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if(action.equals(DownloadVideoService.ACTION_DOWNLOAD_START)){
				Log.v(TAG, "onReceive download start");
				if(mTimer==null){
					mTimer=new Timer(true);
					mTimer.schedule(new RefreshUi(), 0, 250);
				}
			}else if(action.equals(DownloadVideoService.ACTION_DOWNLOAD_FINISH)){
				Log.v(TAG, "onReceive download finish");
				// With sub categories, the current TableView page is refreshed; otherwise the main
				// adapter is redrawn when it has moves.
				if(list_sub_category.size()>0){
					((CrossoverFragment)mTableView.getCurrentFragmentItem()).refreshListview();
				}else{
					if(mMainCrossMoveAdapter!=null&&bookArr!=null&&bookArr.length()>0)
						mMainCrossMoveAdapter.notifyDataSetChanged();
				}
				
				if(mTimer!=null){
					mTimer.cancel();
					mTimer=null;
				}
			}
		}
	};

	/**
	 * Runs on the Timer's own thread and only posts a message, so the list refresh happens in
	 * myHandler.
	 */
	public class RefreshUi extends TimerTask{
		@Override
		public void run() {
			Log.v(TAG,"timer run :"+StringTime.GetStringFromLongWithFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			Message message=new Message();  //发送一个空消息
			message.what=MSG_REFRESH_MAIN;
			myHandler.sendMessage(message);
		}
	}

	/**
	 * When MainActivity.iDownloadService is null, it restarts the application and skips the
	 * refresh. Otherwise it refreshes the visible list and cancels the timer once the queue
	 * reported by getWillLoadingSize is at or below zero. For example, with 2 items queued the
	 * timer keeps ticking every 250 ms, and at 0 it stops.
	 */
	Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_MAIN:
				if(MainActivity.iDownloadService==null){
					APP.getInstance().restartApplication();
					break;
				}
				// The current page is refreshed only when the TableView returns a fragment.
				if(list_sub_category.size()>0&&mTableView.getCurrentFragmentItem()!=null){
					((CrossoverFragment)mTableView.getCurrentFragmentItem()).refreshListview();
				}else{
					if(mMainCrossMoveAdapter!=null&&bookArr!=null&&bookArr.length()>0)
						mMainCrossMoveAdapter.notifyDataSetChanged();
				}
				
				if(MainActivity.iDownloadService.getWillLoadingSize()<=0){
					if(mTimer!=null){
						mTimer.cancel();
						mTimer=null;
					}
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * Sends the device token to the server and stores the user id and score that come back.
	 */
	private void getUserIdFromserver(String device_token){
		LoadingDataTask<String,Integer,String> dtask=new LoadingDataTask<String, Integer, String>(this,false,new GetUserIdCallback());
		dtask.execute(device_token);
	}

	private class GetUserIdCallback implements IAsyncCallback<String, Integer, String> {
		@Override
		public String workToDo(String... data) {
			PlantaskWeb web=new PlantaskWeb(getApplicationContext());
			return web.getUserId(data[0]);
		}

		@Override
		public void onComplete(String obj) {
			Log.v(TAG,"obj:"+obj);
			JSONObject jo=JSONUtils.createJSONObject(obj);
			if(jo!=null){
				String flag="ok";
				try {
					flag=jo.getString("flag");
				} catch (Exception e) {
				}
				Log.v(TAG,"flag:"+flag);
				if(flag.equals("ok")){
					JSONObject userJo=JSONUtils.getJSONObject(jo, "user");
					int user_id=JSONUtils.getInt(userJo, "user_id");
					int score=JSONUtils.getInt(userJo, "score");
					Log.v(TAG,"user_id:"+user_id+"score:"+score);

					// Nothing is stored for a user id of 0 or a failed reply, so the id stays 0
					// and the next onResume asks again.
					if(user_id!=0) {
						AbSharedUtil.putInt(mContext,"KEY_user_id", user_id);
						AbSharedUtil.putInt(mContext,"KEY_score", score);
					}
				}

			}
		}
	}


	@Override
	public void onDismiss() {
		iv_category_list_switch.setRotation(0);
		iv_category_list_switch.setTag(0);
	}

}
