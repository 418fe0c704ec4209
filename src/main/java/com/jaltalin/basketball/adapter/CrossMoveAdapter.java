/*
 * Lists cross moves from a JSONArray, showing each title, a preview image loaded from a URL built
 * from the title, and a download status. The status comes first from whether <SD root>/<title>.mp4
 * exists, then from the progress that the shared MainActivity.iDownloadService reports for that
 * title; otherwise the row offers a download tap. onClick handles that tap: it adds kind 2 moves
 * to 我的收藏 through addToMine, checks the network, queues the title with the download service and
 * shows at most one tip dialog. addToMine keeps each personal list as a JSON file holding a
 * bookArr array, and sets APP.blSomeAddToMine when it adds an entry.
 */
package com.jaltalin.basketball.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalin.basketball.APP;
import com.jaltalin.basketball.R;
import com.jaltalin.basketball.activity.MainActivity;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.JSONUtils;
import com.jaltalin.basketball.utils.Utils;

import java.io.File;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossMoveAdapter extends BaseAdapter implements View.OnClickListener{
	private Context mContext;
	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Starts as an empty JSONArray, so getCount returns 0 before setList is called. Each element
	 * is read as an object with a title and, on tap, a kind.
	 */
	private JSONArray mLists;
	private FinalBitmap finalBitmap; 
	private static final String TAG = "CrossMoveAdapter";
	
	public CrossMoveAdapter(Context pContext, Activity act) {
		this.mContext = pContext;
		this.mActivity = act;
		this.mLists = new JSONArray();
		finalBitmap = FinalBitmap.create(pContext);
		mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(JSONArray jArr) {
		mLists = jArr;
	}
	
	public JSONArray getList() {
		return mLists;
	}
	
	public int getCount() {
		return mLists.length();
	}

	public Object getItem(int position) {
		Object object = null;
		try {
			object = mLists.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.item_cross_move, null);
			holder = new ItemHolder();
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_category);
			holder.iv_video_preview = (ImageView) convertView.findViewById(R.id.iv_video_preview);
			holder.tv_downloaded = (TextView) convertView.findViewById(R.id.tv_downloaded);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();	
		}
		
		try {
			// Any exception in this block is caught below, and the row then keeps whatever text
			// and image the recycled view already had.
			String title = mLists.getJSONObject(position).getString("title");
			holder.tv_title.setText(title);
			
			String url = Fops.getVideoUrl(title);
			finalBitmap.display(holder.iv_video_preview, url);
			
			// The local file name is the title plus .mp4 under the SD root, so two entries with
			// the same title share one file and one status.
			String localLink = Fops.getRootPathInSD(mContext)+ "/" + title + ".mp4";
			File f = new File(localLink);
			// The position is stored on the status view so that onClick can find the entry, since
			// one listener instance serves every row.
			holder.tv_downloaded.setTag(position); 
			// A recycled view drops the click it had as "点击下载"; only that state sets it again.
			holder.tv_downloaded.setOnClickListener(null);
			holder.tv_downloaded.setClickable(false);
			if(f.exists()){
				holder.tv_downloaded.setText("已下载");
				holder.tv_downloaded.setFocusable(false);
			}
			else{
				// A file on disk takes priority over download progress, and progress takes
				// priority over the tap prompt. The progress is read twice: once to test it for
				// null and once to show it.
				if(MainActivity.iDownloadService != null && MainActivity.iDownloadService.getProgressWithTitle(title) != null) {
					holder.tv_downloaded.setFocusable(false);
					String progress = MainActivity.iDownloadService.getProgressWithTitle(title);
					holder.tv_downloaded.setText(progress);
				}
				else{
					holder.tv_downloaded.setText("点击下载");
					// Only the "click to download" state registers this listener.
					holder.tv_downloaded.setOnClickListener(this);
				}
			}  
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	} 
	
	private class ItemHolder {
		private TextView tv_title;
		private TextView tv_downloaded;
		private ImageView iv_video_preview;
		
	}
 
	 
	/*** item view的点击事件监听 ****/
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.tv_downloaded: 
			// This tag holds the position the row was bound to in getView.
			int position = (Integer) v.getTag(); 
			//将交叉技术加入"我的收藏" 
			JSONObject moveObj = JSONUtils.getJSONObject(mLists, position);
			// Only entries whose kind is 2 are added to the favourites, and this runs before the
			// network check, so it also happens offline.
			if(JSONUtils.getInt(moveObj, "kind") == 2){
				addToFavorite(moveObj);
			} 
			
			if (!Utils.detectNetwork(mContext)) {
				Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG).show();
				break;
			}
			
			((TextView)v).setText("等待下载");  
			Log.v(TAG, "position:"+position+" iDownloadService:"+MainActivity.iDownloadService );
			String title = JSONUtils.getString(JSONUtils.getJSONObject(mLists, position), "title"); 
			
			/**Service的add方法**/   
			if(MainActivity.iDownloadService!=null){
				MainActivity.iDownloadService.addToDownload(title);  
			}else{
				// With no download service present, the app is restarted and the title is not
				// queued.
				APP.getInstance().restartApplication(); 
			}
			
			// Each tap shows at most one tip. While the download-exception tip has not been turned
			// off with 不再提醒, it shows and the break skips the long-press tip. The long-press tip
			// can appear only once the first tip is turned off.
			if(!AbSharedUtil.getBoolean(mContext, "KEY_download_exception_alert_cancel", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("如果发现下载异常请从后台退出重新打开本软件再尝试下载！");
				builder.setTitle("温馨提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}); 
				builder.setNegativeButton("不再提醒", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Storing this flag makes the check above skip this dialog on later taps.
						AbSharedUtil.putBoolean(mContext, "KEY_download_exception_alert_cancel", true);
						dialog.dismiss();
					}
				});  
				builder.create().show();
				break;
			}
			
			if(!AbSharedUtil.getBoolean(mContext, "KEY_alert_cancel_long_press_to_del", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("长按可删除已经下载的视频");
				builder.setTitle("温馨提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});  
				builder.setNegativeButton("不再提醒", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AbSharedUtil.putBoolean(mContext, "KEY_alert_cancel_long_press_to_del", true);
						dialog.dismiss();
					}
				});  
				builder.create().show();
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 讲当前你添加的课程添加到我的收藏
	 * @param bookJo 添加的courseJSON
	 */
	private void addToFavorite(JSONObject bookJo){
		addToMine(mContext, "我的收藏", bookJo);
	}

	/**
	 * Adds bookJo to the personal list name (我的收藏, 正在学习 or 我已会用) unless a move with its
	 * title is there already.
	 */
	public static void addToMine(Context context, String name, JSONObject bookJo){
		/*****更新当前个人列表文件******/
		String mineStr = Fops.read(context, Fops.CATEGORY+name+".json");
		Log.v(TAG, "mineStr:"+mineStr);
		
		JSONObject mineJo = JSONUtils.createJSONObject(mineStr);
		JSONArray mineJa = JSONUtils.getJSONArray(mineJo, "bookArr");
		
		// When the lookup yields no bookArr, an empty array is used instead. When no object could
		// be made from the file, a new one holding that empty array is written out before the
		// duplicate check.
		if(mineJa == null){
			mineJa = new JSONArray();
		}
		if(mineJo == null){
			mineJo = new JSONObject();
			if(JSONUtils.put(mineJo, "bookArr", mineJa)){
				Fops.saveWriteable(context, Fops.CATEGORY+name+".json", mineJo.toString());
			}
		}
		
		boolean isAdded = false;
		String moveTitle = JSONUtils.getString(bookJo, "title");
		try {
			// Duplicates are matched by title alone. For example, if bookArr holds titles A and B,
			// adding another object titled B changes nothing and leaves the flag unset.
			for(int i=0;i<mineJa.length();i++){
				if(moveTitle.equals(mineJa.getJSONObject(i).getString("title"))){
					isAdded = true;
					break;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				 
		if(!isAdded){
			mineJa.put(bookJo);
			// This put is needed when the file had an object but no bookArr, because mineJa was
			// then a new array that mineJo did not yet hold.
			JSONUtils.put(mineJo, "bookArr", mineJa);
			Fops.saveWriteable(context, Fops.CATEGORY+name+".json", mineJo.toString());
			// Flags that a personal list changed so other screens can reload it.
			APP.blSomeAddToMine = true;
		}
	}
    
}
