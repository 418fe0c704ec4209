package com.zaltetro.lib.util.image;

import android.graphics.Bitmap;

/** Runs on the UI thread: shows the loaded bitmap unless the view has since asked for another URL. */
class BitmapDisplayer implements Runnable {
    private final ImageLoader loader;
    private final Bitmap bitmap;
    private final PhotoToLoad photoToLoad;

    BitmapDisplayer(ImageLoader loader, Bitmap bitmap, PhotoToLoad photoToLoad) {
        this.loader = loader;
        this.bitmap = bitmap;
        this.photoToLoad = photoToLoad;
    }

    @Override
    public void run() {
        if (loader.isViewReused(photoToLoad)) {
            return;
        }
        // A null bitmap, such as from a failed load, leaves the view's current image in place.
        if (bitmap != null) {
            photoToLoad.imageView.setImageBitmap(bitmap);
        }
    }
}
