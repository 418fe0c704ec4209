package com.zaltetro.lib.util.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, held through soft references so the VM may reclaim them under memory pressure.
 */
class MemoryCache {
    /**
     * The synchronized map lets loader threads and the UI thread share the cache; each get or put
     * is atomic on its own.
     */
    private final Map<String, SoftReference<Bitmap>> cache =
            Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    /** The cached bitmap, or null when absent or reclaimed. */
    Bitmap get(String url) {
        SoftReference<Bitmap> ref = cache.get(url);
        // A reference the VM has cleared also gives null, but its entry stays in the map.
        return ref == null ? null : ref.get();
    }

    /** Null bitmaps are ignored. */
    void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(url, new SoftReference<Bitmap>(bitmap));
        }
    }
}
