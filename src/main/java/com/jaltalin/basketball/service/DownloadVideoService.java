/*
 * Downloads queued video titles one at a time, driven by a bound binder and a polling timer.
 * addToDownloadQueue appends new titles, broadcasts a start action and starts a 200 ms timer. Each
 * timer tick starts a FinalHttp download of the list head whenever no download is active, saving
 * it to a ".download" file. The shared callback writes progress text, and when a download ends it
 * removes that title and clears mFinalHttp so the next tick starts the next title. When the list
 * empties it stops the timer and broadcasts a finish action. onCreate must run before any binder
 * call, since it builds the list and the callback.
 */
package com.jaltalin.basketball.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jaltalin.basketball.utils.Fops;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class DownloadVideoService extends Service{
	
	/**
	 * Start is sent each time a new title enters the queue; finish is sent once a download ends
	 * and leaves the queue empty.
	 */
	public static final String ACTION_DOWNLOAD_START = "com.example.action1";
	public static final String ACTION_DOWNLOAD_FINISH = "com.example.action2";
	
	private static final String TAG = "DownloadVideoService";
	/**
	 * Suffix for the partial file; onSuccess renames it to the path built from the bare title.
	 */
	private static final String TEMP = ".download";
	/**
	 * Pending titles in arrival order; index 0 is the one downloading, and it stays in the list
	 * until its download succeeds or fails.
	 */
	private List<String> mWillLoadList;
	/**
	 * Reset to "" rather than null once a download ends.
	 */
	private String mTitleLoading = null;
	private String mProgressStr = "";
	private DownloadBinder mBinder = null;
	/**
	 * Non-null while a download is in flight; the timer treats it as a busy flag, so at most one
	 * download runs at a time.
	 */
	private FinalHttp mFinalHttp = null;
	private Context mContext;
	/**
	 * Created lazily on the first add and cancelled and nulled when the queue drains, so a later
	 * add starts a fresh timer.
	 */
	private Timer mTimer;
	private AjaxCallBack<File> callback = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		// A new binder on each bind, but every binder works on this service's shared state.
		mBinder = new DownloadBinder();
		return mBinder;
	}
	
	private class DownloadBinder extends Binder implements IDownloadVideoService{

		@Override
		public void addToDownload(String title) {
			addToDownloadQueue(title);
		}

		@Override
		public String getProgressWithTitle(String title) {
			return getProgressWithTitleInQueue(title);
		}

		@Override
		public int getWillLoadingSize() {
			return mWillLoadList.size();
		}
	}
	
	/**
	 * A title already queued is neither added again nor broadcast, but the timer is still started
	 * if it is not running.
	 */
	private void addToDownloadQueue(String title){
		Log.v(TAG, "addToDownload:" + title);
		boolean has = false;
		for(int i = 0;i < mWillLoadList.size(); i++){
			if(title.equals(mWillLoadList.get(i))){
				has = true;
				break;
			}
		}
		
		if(!has){
			mWillLoadList.add(title);
			Intent it = new Intent();  
            it.setAction(ACTION_DOWNLOAD_START);  
            sendBroadcast(it);
		}
		
		if(mTimer == null){
			mTimer = new Timer();
			// Example: adding A and then B before A finishes gives [A, B] with a single timer,
			// started by the first add.
			mTimer.schedule(new TimerTaskCheckDownloads(), 0, 200);
		}
	}
	
	public class TimerTaskCheckDownloads extends TimerTask{

		@Override
		public void run() {
			// Example with [A, B]: the first tick starts A, and later ticks do nothing until the
			// callback removes A and nulls mFinalHttp; the next tick then starts B.
			if(mFinalHttp == null && mWillLoadList.size() > 0){
				mFinalHttp = new FinalHttp();
				mTitleLoading = mWillLoadList.get(0);
				String url = Fops.getVideoUrl(mTitleLoading);
				String target;
				String targetTemp;
				File targetTempFile;
				target = mTitleLoading + TEMP;
				targetTemp = Fops.getLockLink(mContext,target);
				targetTempFile = new File(targetTemp);
				// A partial file left by an earlier attempt selects the overload with the true
				// flag instead of the plain one.
				if(targetTempFile.exists()){
					mFinalHttp.download(url,targetTemp, true, callback);
				}else{
					mFinalHttp.download(url,targetTemp, callback);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty queue or an unknown title, the progress text for the active title,
	 * and a fixed status string for other queued titles. The active title is also in the list,
	 * which is why it is checked first.
	 */
	private String getProgressWithTitleInQueue(String title){
		Log.v(TAG, "getProgressWithTitleInQueue:" + title + " mProgress:" + mProgressStr);
		if(mWillLoadList.size() == 0){
			return null;
		}else{
			if(title.equals(mTitleLoading)){
				return mProgressStr;
			}else{
				for(int i = 0;i < mWillLoadList.size(); i++){
					if(title.equals(mWillLoadList.get(i))){
						return "等待下载";
					}
				}
				return null;
			}
		}
	}
	
	
	@Override
    public void onCreate() {
        Log.v(TAG, "ServiceDemo onCreate");
        mContext = getApplicationContext();
        mWillLoadList = new ArrayList<String>();
        // One callback serves every download and relies on mTitleLoading naming the current one.
        callback = new AjaxCallBack<File>() {

			@Override
			public void onLoading(long count, long current) {  
				Log.v(TAG, "onLoading count:"+count+" current:"+current);
				// Megabytes to the hundredth, always two digits: 1100000 bytes gives 1.05.
				mProgressStr = String.format(Locale.US, "%.2f/%.2fMB", current / 1048576.0, count / 1048576.0);
				super.onLoading(count, current);
			}
			
			@Override
			public AjaxCallBack<File> progress(boolean progress, int rate) {

				Log.v(TAG, mTitleLoading + " progress:" + progress + " rate:" + rate);
				return super.progress(progress, rate);
			}

            @Override  
            public void onFailure(Throwable t, int errorNo,  
                    String strMsg) { 
                Log.v(TAG,"onFailure errorNo:"+errorNo+" strMsg:"+strMsg);
                String url = Fops.getVideoUrl(mTitleLoading);        
                Log.v(TAG,"mFinalHttp url:"+url);  
                mProgressStr = "等待下载";
				Toast.makeText(getApplicationContext(), "下载失败:"+mTitleLoading, Toast.LENGTH_SHORT).show();
                // A failed title is removed rather than retried; with [A, B], failing A leaves
                // [B], and the next tick starts B.
                if(mWillLoadList.size() > 0){
					for(int i=0;i<mWillLoadList.size();i++){
						if(mTitleLoading.equals(mWillLoadList.get(i))){
							mTitleLoading = "";
							mWillLoadList.remove(i);
							mFinalHttp = null;
							break;
						}
					}
					if(mWillLoadList.size() == 0){
						mTitleLoading = "";
						mFinalHttp = null;
						mTimer.cancel();
						mTimer = null;
						Intent it = new Intent();  
			            it.setAction(ACTION_DOWNLOAD_FINISH);  
			            sendBroadcast(it); 
					}
				}else{
					mTitleLoading = "";
					mFinalHttp = null;
					mTimer.cancel();
					mTimer = null;
					Intent it = new Intent();  
		            it.setAction(ACTION_DOWNLOAD_FINISH);  
		            sendBroadcast(it); 
				}
                super.onFailure(t, errorNo, strMsg);  
            }  
            
            @Override  
            public void onSuccess(File t) {  
            	
            	Toast.makeText(getApplicationContext(), "下载完成:"+t.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            	 
            	Log.v(TAG,"onSuccess willloas:"+mWillLoadList.toString()); 
            	// Clears A's figures so B's progress shows the status string until B's first
            	// onLoading.
            	mProgressStr = "等待下载";
    			//重命名
    			String target = mTitleLoading;
    			//重命名后的文件
    			String targetPath = Fops.getLockLink(mContext,target);
    			File targetFile = new File(targetPath);
    			// Moves "title.download" to the path for "title", so a finished file never shares
    			// a name with a partial one.
    			t.renameTo(targetFile);	
    			
    			if(mWillLoadList.size() > 0){
					for(int i=0;i<mWillLoadList.size();i++){
						if(mTitleLoading.equals(mWillLoadList.get(i))){
							mTitleLoading = "";
							mWillLoadList.remove(i);
							mFinalHttp = null;
							break;
						}
					}
					if(mWillLoadList.size() == 0){
						mTitleLoading = "";
						mFinalHttp = null;
						mTimer.cancel();
						mTimer = null;
						Intent it = new Intent();  
			            it.setAction(ACTION_DOWNLOAD_FINISH);  
			            sendBroadcast(it); 
					}
				}else{
					mTitleLoading = "";
					mFinalHttp = null;
					mTimer.cancel();
					mTimer = null;
					Intent it = new Intent();  
		            it.setAction(ACTION_DOWNLOAD_FINISH);  
		            sendBroadcast(it); 
				}
            
            	super.onSuccess(t);  
            }  
    		
		};
        super.onCreate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        Log.v(TAG, "ServiceDemo onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "ServiceDemo onStartCommand");
        flags |= Service.START_STICKY;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The timer is null when the queue has already drained.
        if(mTimer != null){
        	mTimer.cancel();
        }
        super.onDestroy();
    }
	
}
