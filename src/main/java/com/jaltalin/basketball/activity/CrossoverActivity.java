/*
 * Shows crossover moves under a two-level category picker: a row of first-level categories, a row
 * of subcategories and a pull-to-refresh list. Every load goes through getCategoryProcess.
 * Offline, it reads the cached JSON for mCurCategory; online, it runs GetCategoryCallback on a
 * loading task, whose result is either cached or replaced by the cache. Both paths end in
 * reloadData, which rebuilds the grids, list and title. mCurCategory is both the request key and
 * the cache file name, and an empty value means the first load, which asks for the default lists.
 */
package com.jaltalin.basketball.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.adapter.CategoryAdapter;
import com.jaltalin.basketball.adapter.CrossMoveAdapter;
import com.jaltalin.basketball.factory.DialogFactory;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Utils;
import com.jaltalin.basketball.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossoverActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
	PullToRefreshListView.OnRefreshListener {
	private GridView gv_first_category ;
	private GridView gv_second_category ;
	private List<String> mCategoryList;
	private List<String> mSubCategoryList;
	private Button btn_reload;
	private View first_category_holder;
	private View second_category_holder;
	/**
	 * mCategory and mSubCategory hold the selected names; mCurCategory is whichever of them was
	 * chosen last and is what gets requested and cached.
	 */
	private String mCategory;
	private String mSubCategory;
	private String mCurCategory;
	private PullToRefreshListView lv_content;
	private CategoryAdapter gv_first_category_adapter;
	private CategoryAdapter gv_second_category_adapter;
	/**
	 * Last item array shown; null when the response had none.
	 */
	private JSONArray bookArr;
	private TextView tv_title;
	private String TAG = CrossoverActivity.class.getSimpleName();
	private CrossMoveAdapter mCrossMoveAdapter; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crossover);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("过人大全");
		first_category_holder = findViewById(R.id.first_category_holder);
		second_category_holder = findViewById(R.id.second_category_holder);
		first_category_holder.setVisibility(View.GONE);
		second_category_holder.setVisibility(View.GONE);
		gv_first_category = (GridView)  findViewById(R.id.gv_first_category);
		gv_second_category = (GridView)  findViewById(R.id.gv_second_category);

		mCategoryList = new ArrayList<String>();
		mSubCategoryList = new ArrayList<String>();
		mCategory = "";
		mSubCategory = "";
		mCurCategory = "";
		lv_content = (PullToRefreshListView) findViewById(R.id.lv_content);
		lv_content.setOnItemClickListener(this);
		mCrossMoveAdapter = new CrossMoveAdapter(this, this);
		lv_content.setAdapter(mCrossMoveAdapter);
		lv_content.setOnRefreshListener(this);
		btn_reload = (Button)  findViewById(R.id.btn_reload);
		btn_reload.setOnClickListener(this);
		// Starting with an empty category asks for the top-level lists; reloadData then picks the
		// first of each.
		getCategoryProcess(mCurCategory);
	}

	/**
	 * These BaseActivity hooks are left empty; all setup happens in onCreate.
	 */
	@Override
	protected void initView() {
		
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void clearMemory() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_reload:
			getCategoryProcess(mCurCategory);
			break;
		}		
	}
	
	/**
	 * Pull-to-refresh reloads the last chosen category rather than the top level, so the grids
	 * keep their selection.
	 */
	@Override
	public void onRefresh() {
		getCategoryProcess(mCurCategory);
	}

	/**
	 * Applies a response according to which level mCurCategory names. A null object fails every
	 * lookup inside its try, so the list hides and the reload button shows.
	 */
	private void reloadData(JSONObject jo){
		JSONArray ja_first_category;
		JSONArray ja_sub_category;
		// First load: both lists are replaced and the deepest first item becomes current. Example:
		// categoryArr [A, B] and subCategoryArr [a1, a2] give mCategory A, mSubCategory a1,
		// mCurCategory a1 and the title A-a1.
		if(mCurCategory.length() == 0){
			mCategoryList.clear();
			mSubCategoryList.clear();
			try {
				ja_first_category = jo.getJSONArray("categoryArr");
				for(int i = 0 ; i < ja_first_category.length(); i ++){
					mCategoryList.add(ja_first_category.getString(i));
				}
				ja_sub_category = jo.getJSONArray("subCategoryArr");
				for(int i = 0 ; i < ja_sub_category.length(); i ++){
					mSubCategoryList.add(ja_sub_category.getString(i));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(mCategoryList.size() > 0){
				mCategory = mCategoryList.get(0);
				mCurCategory = mCategory;
			}
			if(mSubCategoryList.size() > 0){
				mSubCategory = mSubCategoryList.get(0);
				mCurCategory = mSubCategory;
			}
			setFirstGridView();
			setSecondGridView();
		}else{
			// A first-level pick keeps mCurCategory on the category, so later refreshes ask for it
			// again, and only the subcategory row is rebuilt. This test comes first, so a name in
			// both lists counts as a category; a subcategory pick falls to the empty branch and
			// leaves both grids as they are.
			if(mCurCategory.equals(mCategory)){
				mSubCategoryList.clear();
				try{
					ja_sub_category = jo.getJSONArray("subCategoryArr");
					for(int i = 0 ; i < ja_sub_category.length(); i ++){
						mSubCategoryList.add(ja_sub_category.getString(i));
					}
					if(mSubCategory.length() == 0 || !mSubCategoryList.contains(mSubCategory)){
						// A subcategory of the previous category gives way to the first of the new
						// list. An empty subcategory array throws here, which the catch swallows.
						mSubCategory = mSubCategoryList.get(0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				setSecondGridView();
			}else if(mCurCategory.equals(mSubCategory)){
				
			}
		}
		
		try {
			// If the key is missing, there is no list for this category and the reload button shows.
			bookArr = jo.getJSONArray("bookArr");
		}catch(Exception e){
			e.printStackTrace();
			bookArr = null;
		}
		// An empty array is handled like a missing one.
		if(bookArr == null || bookArr.length() == 0){
			lv_content.setVisibility(View.GONE);
			btn_reload.setVisibility(View.VISIBLE);
		}else{
			lv_content.setVisibility(View.VISIBLE);
			btn_reload.setVisibility(View.GONE);
			mCrossMoveAdapter.setList(bookArr);
			mCrossMoveAdapter.notifyDataSetChanged();
		}
		String title = mCategory;
		// With no subcategory the title is the category alone, e.g. B.
		if(mSubCategory.length() != 0){
			title = title + "-" + mSubCategory;
		}
		tv_title.setText(title);
		
	}
	
	/**
	 * Lays the categories out as a single row of fixed-width cells, one column per item; with
	 * none, hides the row and clears mCategory.
	 */
	private void setFirstGridView(){
		if(mCategoryList.size() == 0){
			first_category_holder.setVisibility(View.GONE);
			mCategory = "";
		}else{
			first_category_holder.setVisibility(View.VISIBLE);
			int size = mCategoryList.size();
			int length = 80;
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        float density = dm.density;
	        // Width is size × (80 + 4) dp in pixels; 3 items at density 2.0 give 504 px, and each
	        // cell is 160 px.
	        int gridviewWidth = (int) (size * (length + 4) * density);
	        int itemWidth = (int) (length * density);
	 
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
	        gv_first_category.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
	        gv_first_category.setColumnWidth(itemWidth); // 设置列表项宽
	        gv_first_category.setHorizontalSpacing(5); // 设置列表项水平间距
	        gv_first_category.setStretchMode(GridView.NO_STRETCH);
	        gv_first_category.setNumColumns(size); // 设置列数量=列表集合数
	        // The adapter is rebuilt on every call, so the old adapter's selected index is carried
	        // over; the first build starts at 0.
	        int curFirstCategoryIndex = 0;
	        if(gv_first_category_adapter != null){
	        	curFirstCategoryIndex = gv_first_category_adapter.getCurSelectedIndex();
	        }
			gv_first_category_adapter = new CategoryAdapter(this, mCategoryList);
			gv_first_category.setOnItemClickListener(this);
			gv_first_category.setAdapter(gv_first_category_adapter);
			gv_first_category_adapter.setCurSelectedIndex(curFirstCategoryIndex);
			gv_first_category.setSelection(curFirstCategoryIndex);
		}
	}

	/**
	 * Same layout as the first row, for subcategories; with none, hides the row and clears
	 * mSubCategory, which also drops it from the title.
	 */
	private void setSecondGridView(){
		if(mSubCategoryList.size() == 0){
			second_category_holder.setVisibility(View.GONE);
			mSubCategory = "";
		}else{
			second_category_holder.setVisibility(View.VISIBLE);
			int size = mSubCategoryList.size();
			int length = 80;
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        float density = dm.density;
	        int gridviewWidth = (int) (size * (length + 4) * density);
	        int itemWidth = (int) (length * density);
	 
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
	        gv_second_category.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
	        gv_second_category.setColumnWidth(itemWidth); // 设置列表项宽
	        gv_second_category.setHorizontalSpacing(5); // 设置列表项水平间距
	        gv_second_category.setStretchMode(GridView.NO_STRETCH);
	        gv_second_category.setNumColumns(size); // 设置列数量=列表集合数
	        // The highlight follows mSubCategory, which a new category's list may hold elsewhere.
	        int curSecondCategoryIndex = 0;
	        // On the first build the index stays 0, matching reloadData's choice of the first
	        // subcategory.
	        if(gv_second_category_adapter != null){
	        	curSecondCategoryIndex = mSubCategoryList.indexOf(mSubCategory);
	        }

			gv_second_category_adapter = new CategoryAdapter(this, mSubCategoryList);
			gv_second_category.setOnItemClickListener(this);
			gv_second_category.setAdapter(gv_second_category_adapter);
			gv_second_category_adapter.setCurSelectedIndex(curSecondCategoryIndex);
			gv_second_category.setSelection(curSecondCategoryIndex);
			
		}
	}
	
	/**
	 * Both grids and the list share this listener, told apart by the parent id. A grid tap
	 * highlights at once and then fetches the tapped name; reloadData handles the response by
	 * matching that name against mCategory or mSubCategory.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG, "parent:" +parent);
		Log.v(TAG, "view:" +view);
		if(parent.getId() == R.id.gv_first_category){
			gv_first_category_adapter.setCurSelectedIndex(position);
			gv_first_category_adapter.notifyDataSetChanged();
			mCategory = mCategoryList.get(position);
			mCurCategory = mCategory;
			getCategoryProcess(mCurCategory);
		}else if(parent.getId() == R.id.gv_second_category){
			gv_second_category_adapter.setCurSelectedIndex(position);
			gv_second_category_adapter.notifyDataSetChanged();
			mSubCategory = mSubCategoryList.get(position);
			mCurCategory = mSubCategory;
			getCategoryProcess(mCurCategory);
		}else if(parent.getId() == R.id.lv_content){
			
		}
	}

	/**
	 * workToDo fetches the raw text for the category passed to execute. onComplete turns it into a
	 * JSONObject and falls back to the cached file when the text does not parse or its flag is not
	 * ok.
	 */
	private class GetCategoryCallback implements IAsyncCallback<String, Integer, String>{
		@Override
		public String workToDo(String... obj) {
			PlantaskWeb web = new PlantaskWeb(getApplicationContext());
			return web.getCrossoverCategory(obj[0]);
		}

		@Override
		public void onComplete(String obj) {
			// Ends the pull indicator first, whatever the outcome.
			lv_content.onRefreshComplete();
			Log.v(TAG, "obj:" +obj);
			JSONObject jo = null;
			try{
				jo = new JSONObject(obj);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(jo == null){
				String s;
				try {
					s = Fops.read(getApplicationContext(), Fops.CATEGORY + mCurCategory +".json");
					jo = new JSONObject(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// A response without a flag counts as ok.
				String flag = "ok";
				try {
					flag = jo.getString("flag");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.v(TAG, "flag:" + flag);
				if(flag.equals("ok")){
					try {
						// On ok, the fetch time and the raw text are stored in files named after
						// mCurCategory, which the offline path and failed fetches read back.
						long updateTime = System.currentTimeMillis();
						Fops.saveWriteable(getApplicationContext(), Fops.UPDATE_CROSSOVER + mCurCategory + ".json", updateTime + "");
						Fops.saveWriteable(getApplicationContext(), Fops.CATEGORY + mCurCategory +".json", obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					String s;
					try {
						s = Fops.read(getApplicationContext(), Fops.CATEGORY + mCurCategory +".json");
						jo = new JSONObject(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// If neither the response nor the cache yields an object, the screen stays as it was.
			if(jo == null){
				Log.v(TAG, "no data");
			}else{
				reloadData(jo);
			}
		}
	}
	
	/**
	 * The network check picks the path: offline shows a long toast and reads the cached file at
	 * once; online starts the loading task with category as its only argument. The offline read
	 * uses mCurCategory, and every caller passes that same value.
	 */
	private void getCategoryProcess(String category){
		if(!Utils.detectNetwork(this)){
			lv_content.onRefreshComplete();
			DialogFactory.showToastLong(getApplicationContext(), "网络连接失败");
        	Log.v(TAG, "getCourseProcess :" + mCurCategory);
        	String s;
			try {
				Log.v(TAG, "try read");
				s = Fops.read(getApplicationContext(), Fops.CATEGORY + mCurCategory + ".json");
				Log.v(TAG, "obj :" + s);
				JSONObject jo = new JSONObject(s);
				reloadData(jo);
			} catch (Exception e) {
				e.printStackTrace();
				// With no cached file the null object still reaches reloadData, which hides the
				// list and shows the reload button.
				reloadData(null);
			}
        }else{
        	Log.v(TAG, "getCourseProcess");
        	LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(this, true, new GetCategoryCallback());
            dtask.setMessage("正在加载中...");
            dtask.execute(category);
        }
	}
}
