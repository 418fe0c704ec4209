/*
 * Loads images into ImageViews from three tiers: a memory cache, a disk file per url, then an HTTP
 * download. displayImage records which url each view should show and, on a memory miss, queues a
 * PhotoLoadTask on a pool of five threads. That task calls loadBitmap and checks isViewReused
 * before and after, so a view rebound to another url is not given a stale image; viewUrls is the
 * state shared between the UI thread and the pool.
 */
package com.zaltetro.lib.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    
    
    MemoryCache memoryCache=new MemoryCache();
    private FileCache fileCache;
    
    /**
     * Weak keys let views be collected without being removed here; the synchronized wrapper is
     * needed because pool threads read it while the UI thread writes.
     */
    private Map<ImageView, String> viewUrls=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    
    private ExecutorService executorService; 

    
    public ImageLoader(Context context){
        fileCache=new DiskFileCache(context);
        executorService=Executors.newFixedThreadPool(5);
    }

    /**
     * Reads the file twice: once for bounds only, then decodes with a power-of-two sample size.
     * Example: 800×600 halves to 400×300 and then 200×150, and stops because 75 < 100, so scale is
     * 4 and the bitmap is about 200×150. An IOException yields null.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in,null,o);
            in.close();
            
            // halve the size while both sides stay at least 100 pixels
            int width=o.outWidth;
            int height=o.outHeight;
            int scale=1;
            while(width/2 >= 100 && height/2 >= 100){
                width/=2;
                height/=2;
                scale*=2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in, null, o2);
            in.close();
    
        } catch (IOException e) {
        }
        return b;
    }
    
    /**
     * Runs on pool threads. A cached file that exists but will not decode falls through to the
     * download, which overwrites it.
     */
    Bitmap loadBitmap(String url){
        File f=fileCache.getFile(url);
        
        //from SD cache
        Bitmap b = null;
        if(f!=null && f.exists()){
            b = decodeFile(f);
        }
        if(b!=null){
            return b;
        }
        
        //from web
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            // The download goes into the cache file and is then decoded from there, so a later
            // call finds it on disk; any failure, including a null file, ends in a null bitmap
            // and leaves no broken file in the cache.
            OutputStream os = new FileOutputStream(f);
            try {
                copyStream(is, os);
            } finally {
                os.close();
                is.close();
            }
            b = decodeFile(f);
        } catch (Exception e) {
        	Log.e("", "getBitmap catch Exception...\nmessage = "+e.getMessage());
        	b = null;
        	if(f!=null){
        		f.delete();
        	}
        } 
        return b;
    }
    
    /**
     * 流读取
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException
    {
        // Errors are logged and passed on, so the caller can drop a partly written output.
        try
        {
            // Reads in 1 KB chunks until -1; neither stream is closed here.
            byte[] bytes = new byte[1024];
            while(true)
            {
            	int count = is.read(bytes, 0, bytes.length);
                if(count == -1){
                	break; 
                }
                os.write(bytes, 0, count);
            }
        }catch(Exception ex){
        	Log.e("", "CopyStream catch Exception...");
        	throw ex;
        }
    }

    private void queuePhoto(String url, ImageView imageView){
        PhotoToLoad p=new PhotoToLoad(this, url, imageView);
        executorService.submit(new PhotoLoadTask(this, p));        
    }

    //在当前界面进行数据加载
    public void displayImage(String url, ImageView imageView,boolean cacheOnly){
        // Recorded before the cache check, so any task still running for this view's previous url
        // finds it reused and stops.
        viewUrls.put(imageView, url); 
        Bitmap bitmap=memoryCache.get(url);
        if(bitmap!=null){
            imageView.setImageBitmap(bitmap);
        }else if(!cacheOnly){
            queuePhoto(url, imageView);
        }
    }

    /**
     * True when the view has no entry or is now bound to another url.
     */
    boolean isViewReused(PhotoToLoad photoToLoad){
        String tag=viewUrls.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }
    

}
