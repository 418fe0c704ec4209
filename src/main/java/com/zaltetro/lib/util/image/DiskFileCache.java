package com.zaltetro.lib.util.image;

import android.content.Context;

import java.io.File;

/** Caches images in the app's cache dir under "images", one file per URL hash. */
class DiskFileCache implements FileCache {
    private final File cacheDir;

    DiskFileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    public File getFile(String url) {
        // The file name is the URL's String.hashCode and may be negative, for example "-12345".
        // Different URLs with equal hashes map to the same file.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
