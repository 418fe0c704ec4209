/*
 * Screen with a two-level category picker above a pull-to-refresh list of entries, filled from
 * JSON fetched per category. onCreate wires the views and starts a load with an empty current
 * category. getCategoryProcess either reads a cached JSON file when offline or runs a
 * LoadingDataTask whose GetCategoryCallback fetches, caches and falls back to the cache. Both
 * paths end in reloadData, which compares mCurCategory with mCategory and mSubCategory to decide
 * which grids to rebuild, then shows the list or the reload button. Grid taps, the reload button
 * and pull-to-refresh all go back through getCategoryProcess; list taps open MovePlayActivity.
 */
package com.jaltalin.basketball.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.adapter.CategoryAdapter;
import com.jaltalin.basketball.adapter.CrossMoveAdapter;
import com.jaltalin.basketball.factory.DialogFactory;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.jaltalin.basketball.threadtask.IAsyncCallback;
import com.jaltalin.basketball.threadtask.LoadingDataTask;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Px2dp;
import com.jaltalin.basketball.utils.Utils;
import com.jaltalin.basketball.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DribbleActivity  extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshListView.OnRefreshListener {
    private String TAG = "DribbleActivity";
    private Context mContext;
    private PullToRefreshListView lv_content;
    private CrossMoveAdapter mCrossMoveAdapter;
    private Button btn_reload;
    private GridView gv_first_category;
    private GridView gv_second_category;
    private CategoryAdapter gv_first_category_adapter;
    private CategoryAdapter gv_second_category_adapter;
    private List<String> mCategoryList;
    private List<String> mSubCategoryList;
    /**
     * Name of the selected first-level category; empty when none is selected or the category list
     * came back empty.
     */
    private String mCategory;
    private String mSubCategory;
    /**
     * Entries last shown in the list; null when the response had no "bookArr".
     */
    private JSONArray bookArr;
    private View first_category_holder;
    private View second_category_holder;
    private TextView tv_title;
    /**
     * Key used for requests, cache file names and the title, and also the state selector in
     * reloadData: empty means nothing loaded yet, equal to mCategory after a first-row tap, equal
     * to mSubCategory after a second-row tap.
     */
    private String mCurCategory;
    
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dribble);
        mContext = getApplicationContext();
        tv_title = (TextView)this.findViewById(R.id.tv_title);
        tv_title.setText("过人大全");
        first_category_holder = this.findViewById(R.id.first_category_holder);
        second_category_holder = this.findViewById(R.id.second_category_holder);
        first_category_holder.setVisibility(View.GONE);
        second_category_holder.setVisibility(View.GONE);
        gv_first_category = (GridView)this.findViewById(R.id.gv_first_category);
        gv_second_category = (GridView)this.findViewById(R.id.gv_second_category);
        mCategoryList = new ArrayList<String>();
        mSubCategoryList = new ArrayList<String>();
        mCategory = "";
        mSubCategory = "";
        mCurCategory = "";
        lv_content = (PullToRefreshListView)this.findViewById(R.id.lv_content);
        lv_content.setOnItemClickListener(this);
        mCrossMoveAdapter = new CrossMoveAdapter(DribbleActivity.this, this);
        lv_content.setAdapter(mCrossMoveAdapter);
        lv_content.setOnRefreshListener(this);
        btn_reload = (Button)this.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        // Starting with an empty mCurCategory routes the first response into the first-load branch
        // of reloadData.
        getCategoryProcess(mCurCategory);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_reload: {
            boolean netFlag = Utils.detectNetwork(mContext);
            if (!netFlag) {
                Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
            } else {
                getCategoryProcess(mCurCategory);
            }
        }
            break;
        }
    }

    @Override
    public void onRefresh() {
        boolean netFlag = Utils.detectNetwork(mContext);
        if (!netFlag) {
            // No task runs here, so nothing else would end the pull-to-refresh indicator;
            // onComplete does that only on the online path.
            lv_content.onRefreshComplete();
            Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
        } else {
            getCategoryProcess(mCurCategory);
        }
    }
    
    private void reloadData(JSONObject jo) {
        // Example of the first load: categoryArr ["A","B"] and subCategoryArr ["a1","a2"] give
        // mCategory "A", mSubCategory "a1" and mCurCategory "a1". After a first-row tap the second
        // branch rebuilds only the second row. After a second-row tap the third branch leaves both
        // rows as they are, and only the list and title change.
        if (mCurCategory.length() == 0) {
            //第一次加载数据
            mCategoryList.clear();
            mSubCategoryList.clear();
            try {
                JSONArray ja_first_category = jo.getJSONArray("categoryArr");
                for (int i = 0;i < ja_first_category.length();i++) {
                    mCategoryList.add(ja_first_category.getString(i));
                }
                JSONArray ja_sub_category = jo.getJSONArray("subCategoryArr");
                for (int i = 0;i < ja_sub_category.length();i++) {
                    mSubCategoryList.add(ja_sub_category.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mCategoryList.size() > 0) {
                mCategory = mCategoryList.get(0);
                mCurCategory = mCategory;
            }
            // Runs after the category step, so when sub-categories exist they win and
            // mCurCategory, the title and later cache names use the sub-category.
            if (mSubCategoryList.size() > 0) {
                mSubCategory = mSubCategoryList.get(0);
                mCurCategory = mSubCategory;
            }
            setFirstGridView();
            setSecondGridView();
            
        } else if (mCurCategory.equals(mCategory)) {
            //修改了分类id
            mSubCategoryList.clear();
            try {
                JSONArray ja_sub_category = jo.getJSONArray("subCategoryArr");
                for (int i = 0;i < ja_sub_category.length();i++) {
                    mSubCategoryList.add(ja_sub_category.getString(i));
                }
                // A sub-category is defaulted when none is selected yet or the new list lacks the
                // earlier choice.
                if (mSubCategory.length() == 0 || !mSubCategoryList.contains(mSubCategory)) {
                    // An empty new list makes get(0) throw; the catch swallows it, mCurCategory
                    // stays the category, and setSecondGridView below then hides the row and
                    // clears mSubCategory.
                    mSubCategory = mSubCategoryList.get(0);
                    mCurCategory = mSubCategory;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setSecondGridView();
            
        } else if (mCurCategory.equals(mSubCategory)) {
            //修改了分类子id
            
        }
        // If "bookArr" is missing, there is no book list for this category.
        try {
            bookArr = jo.getJSONArray("bookArr");
        } catch (Exception e) {
            e.printStackTrace();
            bookArr = null;
        }
        // With nothing to show, the list is swapped for the reload button, which retries with the
        // same mCurCategory.
        if (bookArr == null || bookArr.length() == 0) {
            lv_content.setVisibility(View.GONE);
            btn_reload.setVisibility(View.VISIBLE);
        } else {
            lv_content.setVisibility(View.VISIBLE);
            btn_reload.setVisibility(View.GONE);
            mCrossMoveAdapter.setList(bookArr);
            mCrossMoveAdapter.notifyDataSetChanged();
        }
        // Replaces the fixed heading set in onCreate with the current category or sub-category
        // name.
        tv_title.setText(mCurCategory);
    }
    
    private void setFirstGridView() {
        // Clearing mCategory keeps a later mCurCategory from matching it in reloadData.
        if (mCategoryList.size() == 0) {
            first_category_holder.setVisibility(View.GONE);
            mCategory = "";
            
        } else {
            first_category_holder.setVisibility(View.VISIBLE);
            Display display = getWindowManager().getDefaultDisplay();
            int size = mCategoryList.size(); 
            // Columns are at least 30dp and are widened to share the screen evenly. With a 1080px
            // screen and 4 categories each column is 270px and the grid is 1080px. With 50
            // categories at 3x density, 1080/50 = 21 is below 90, so columns stay 90px and the
            // grid is 4500px wide. size is above zero here, so the division is safe from zero.
            int columnWidth = Px2dp.dip2px(DribbleActivity.this, 30);
            if (columnWidth < display.getWidth()/size) {
                columnWidth = display.getWidth()/size;
            }
            int gridWidth = columnWidth * size;
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            gv_first_category.setLayoutParams(params);
            gv_first_category.setColumnWidth(columnWidth);
            gv_first_category.setHorizontalSpacing(0);
            gv_first_category.setStretchMode(GridView.NO_STRETCH);
            gv_first_category.setNumColumns(size);
            // The highlighted position carries over from the previous adapter, if there is one,
            // because the adapter is rebuilt.
            int curFirstCategoryIndex = 0;
            if (gv_first_category_adapter != null) {
                curFirstCategoryIndex = gv_first_category_adapter.getCurSelectedIndex();
            }
            gv_first_category_adapter = new CategoryAdapter(DribbleActivity.this, mCategoryList);
            gv_first_category.setOnItemClickListener(this);
            gv_first_category.setAdapter(gv_first_category_adapter);
            gv_first_category_adapter.setCurSelectedIndex(curFirstCategoryIndex);
            gv_first_category.setSelection(curFirstCategoryIndex);
            
        }
    }
    
    private void setSecondGridView() {
        // Clearing mSubCategory makes the next setSecondGridView and reloadData treat no
        // sub-category as selected.
        if (mSubCategoryList.size() == 0) {
            second_category_holder.setVisibility(View.GONE);
            mSubCategory = "";
        } else {
            second_category_holder.setVisibility(View.VISIBLE);
            int size = mSubCategoryList.size();
            // Same sizing rule as the first row, but with a 120dp minimum column width.
            int columnWidth = Px2dp.dip2px(DribbleActivity.this, 120);
            Display display = getWindowManager().getDefaultDisplay();
            if (columnWidth < display.getWidth()/size) {
                columnWidth = display.getWidth()/size;
            }
            int gridWidth = columnWidth * size;
            
            LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            gv_second_category.setLayoutParams(params);
            gv_second_category.setColumnWidth(columnWidth);
            gv_second_category.setHorizontalSpacing(0);
            gv_second_category.setStretchMode(GridView.NO_STRETCH);
            gv_second_category.setNumColumns(size);
            // The highlight follows mSubCategory, which a new category's list may hold elsewhere.
            int curSecondCategoryIndex = 0;
            if (gv_second_category_adapter != null) {
                curSecondCategoryIndex = mSubCategoryList.indexOf(mSubCategory);
            }
            gv_second_category_adapter = new CategoryAdapter(DribbleActivity.this, mSubCategoryList);
            gv_second_category.setOnItemClickListener(this);
            gv_second_category.setAdapter(gv_second_category_adapter);
            gv_second_category_adapter.setCurSelectedIndex(curSecondCategoryIndex);
            gv_second_category.setSelection(curSecondCategoryIndex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Dispatches on the id of the tapped view group, because this one listener serves both
        // grids and the list.
        Log.v(TAG, "parent:" + parent);
        Log.v(TAG, "view:" + view);
        if (parent.getId() == R.id.gv_first_category) {
            gv_first_category_adapter.setCurSelectedIndex(position);
            gv_first_category_adapter.notifyDataSetChanged();
            // Making mCurCategory equal mCategory sends the coming response into the
            // category-changed branch of reloadData. If a category and a sub-category share a
            // name, that branch is the one taken, because it is tested first.
            mCategory = mCategoryList.get(position);
            mCurCategory = mCategory;
            getCategoryProcess(mCurCategory);
        } else if (parent.getId() == R.id.gv_second_category) {
            gv_second_category_adapter.setCurSelectedIndex(position);
            gv_second_category_adapter.notifyDataSetChanged();
            // Making mCurCategory equal mSubCategory means the response updates only the list and
            // the title, with no grid rebuild.
            mSubCategory = mSubCategoryList.get(position);
            mCurCategory = mSubCategory;
            getCategoryProcess(mCurCategory);
        } else if (parent.getId() == R.id.lv_content) {
            Intent i = new Intent(getApplicationContext(), MovePlayActivity.class);
            // MovePlayActivity gets the current key, the fixed kind 1 and the tapped row position.
            i.putExtra("category", mCurCategory);
            i.putExtra("kind", 1);
            i.putExtra("index", position);
            startActivity(i);
        }
    }
    
    private void getCategoryProcess(String category) {
        // Offline, the cached file for mCurCategory is used. If the file is missing or is not
        // valid JSON, the exception is printed and the screen stays as it is.
        boolean connectStatus = Utils.detectNetwork(this);
        if (!connectStatus) {
            DialogFactory.showToastLong(this.getApplicationContext(), "网络连接失败");
            String s;
            try {
                s = Fops.read(this.getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json");
                JSONObject jo = new JSONObject(s);
                reloadData(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "getCourseProcess");
            // The callback fetches and parses. The task gets the category as its single argument.
            LoadingDataTask<String, Integer, String> dtask = new LoadingDataTask<String, Integer, String>(this, true, new GetCategoryCallback());
            dtask.setMessage("正在加载中...");
            dtask.execute(category);
        }
    }
    
    /**
     * Fetches one category's JSON. It caches replies whose flag is "ok" and falls back to the
     * cached file when the reply is unusable.
     */
    private class GetCategoryCallback implements IAsyncCallback<String, Integer, String> {
        @Override
        public String workToDo(String... category) {
            PlantaskWeb web = new PlantaskWeb(getApplicationContext());
            // Only the first argument is used.
            return web.getDribbleCategory(category[0]);
        }
        @Override
        public void onComplete(String obj) {
            // The refresh indicator is stopped first, whatever the outcome.
            lv_content.onRefreshComplete();
            Log.v(TAG, "obj:" + obj);
            JSONObject jo = null;
            try {
                // A null or non-JSON reply leaves jo null, which triggers the cache fallback
                // below.
                jo = new JSONObject(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jo == null) {
                String s;
                try {
                    s = Fops.read(getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json");
                    jo = new JSONObject(s);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                // Defaults to "ok", so a reply without a "flag" field counts as success and is
                // cached.
                String flag = "ok";
                try {
                    flag = jo.getString("flag");
                } catch (Exception e) {
                }
                if (flag.equals("ok")) {
                    long updateTime = System.currentTimeMillis();
                    try {
                        // The fetch time goes to a separate update file; then the raw reply text
                        // becomes the cache that the offline paths read.
                        Fops.saveWriteable(getApplicationContext(), Fops.UPDATE_DRIBBLE + mCurCategory + ".json", "" + updateTime);
                        Fops.saveWriteable(getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json", obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                } else {
                    String s;
                    try {
                        // If this read fails, jo keeps the server's non-ok object, so reloadData
                        // still runs with it.
                        s = Fops.read(getApplicationContext(), Fops.DRIBBLE + mCurCategory + ".json");
                        jo = new JSONObject(s);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Only reached as null when both the reply and the cache were unusable; the screen is
            // then left unchanged.
            if (jo == null) {
                Log.v(TAG, "no data");
            } else {
                reloadData(jo);
            }
        }
    }

}
