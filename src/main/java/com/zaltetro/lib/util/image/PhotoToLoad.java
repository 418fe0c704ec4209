package com.zaltetro.lib.util.image;

import android.widget.ImageView;

/** One requested image: the URL and the view it is meant for. */
class PhotoToLoad {
    /**
     * Both fields are final, so a request never changes its URL or target view once made.
     */
    final String url;
    final ImageView imageView;

    PhotoToLoad(ImageLoader loader, String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }
}
