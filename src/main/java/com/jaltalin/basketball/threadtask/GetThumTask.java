/*
 * Loads a video thumbnail into an ImageView off the UI thread, caching it on storage under a name
 * derived from the URL. doInBackground first tries the cached bitmap. On a miss it grabs a frame
 * with MediaMetadataRetriever, crops and scales it, and writes it to the cache. onPostExecute sets
 * the bitmap on the view only if the view is still reachable. The result is cast to Result, so
 * callers should use Bitmap for that type.
 */
package com.jaltalin.basketball.threadtask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Px2dp;

import java.lang.ref.SoftReference;
import java.util.HashMap;

@SuppressLint("NewApi") 
public class GetThumTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private static final String  TAG = "GetThumTask";
	
    /**
     * Soft reference, so the task does not keep the view alive; it is checked for null before use.
     */
    private SoftReference<ImageView> softReference;
	
	private Context mContext;
	
	private boolean isComplete;
	
	private String url;
	
	public GetThumTask(Context c,String url,ImageView iv) {
		super();
		this.mContext = c;
		this.url = url;
		softReference = new SoftReference<ImageView>(iv);
	}

	@Override  
    protected void onPreExecute() {  
		isComplete = false;
	}

	@SuppressLint("NewApi") @Override
	protected Result doInBackground(Params... params) { 
		String fileName = Fops.getVideoThumName(mContext, url);
		Bitmap result = Fops.rdBitmapFromSD(mContext, fileName);
		Log.v(TAG,"doInBackground "+fileName);
		if(result == null){
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    	int kind = MediaStore.Video.Thumbnails.MICRO_KIND;
	    	try {
	    		// API 14 and up use the overload that takes a header map (empty here); older
	    		// versions pass only the URL.
	    		if (Build.VERSION.SDK_INT >= 14) {	    			
	    			retriever.setDataSource(url, new HashMap<String, String>());
	    		} else {
	    			retriever.setDataSource(url);
	    		}
	    		result = retriever.getFrameAtTime();
	    	}

	    	catch (IllegalArgumentException ex) {

	    	}

	    	catch (RuntimeException ex) {

	    	}
	    	
           finally {
	    		// In finally, so the retriever is released even when setDataSource throws.
	    		try {
	    			retriever.release();
	    		}catch (Exception ex) {

                }
	    	}
	    	
	    	if (kind == MediaStore.Images.Thumbnails.MICRO_KIND && result != null) {

	    		// Center-crops to sizes 80 and 45 passed through Px2dp.dip2px;
	    		// OPTIONS_RECYCLE_INPUT recycles the full frame afterwards.
	    		result = ThumbnailUtils.extractThumbnail(result,Px2dp.dip2px(mContext, 80),Px2dp.dip2px(mContext, 45),ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

	       }
           try {
			// Stores the thumbnail so the next task for this URL takes the cache path.
			Fops.wrBitmap2SD(mContext, result, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return (Result)result;
	}

	@Override
	protected void onPostExecute(Result result) {
		// The name is computed only for the log.
		String fileName = Fops.getVideoThumName(mContext, url);
		Log.v(TAG,"onPostExecute "+fileName);
		if(softReference.get()!=null){
			softReference.get().setImageBitmap((Bitmap)result);
		}
	}
}
