/*
 * Runs on ImageLoader's pool: it skips the work if the view has moved on, loads and caches the
 * bitmap, checks again, then posts a BitmapDisplayer to the UI thread of the view's activity.
 */
package com.zaltetro.lib.util.image;

import android.app.Activity;
import android.graphics.Bitmap;

class PhotoLoadTask implements Runnable {
    final ImageLoader loader;
    PhotoToLoad photoToLoad;
    PhotoLoadTask(ImageLoader loader, PhotoToLoad photoToLoad){
        this.loader = loader;
        this.photoToLoad=photoToLoad;
    }
    
    @Override
    public void run() {
        if(loader.isViewReused(photoToLoad))
            return;
        
        Bitmap bmp=loader.loadBitmap(photoToLoad.url);
        // Cached even if the view has since moved on, so the next display of this url is a memory
        // hit.
        loader.memoryCache.put(photoToLoad.url, bmp);
        if(loader.isViewReused(photoToLoad))
            return;
        BitmapDisplayer bd=new BitmapDisplayer(this.loader, bmp, photoToLoad);
 
        //更新的操作放在UI线程中
        Activity activity=(Activity)photoToLoad.imageView.getContext();
        activity.runOnUiThread(bd);
    }

}
