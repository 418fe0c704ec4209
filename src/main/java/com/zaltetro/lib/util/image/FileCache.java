package com.zaltetro.lib.util.image;

import java.io.File;

/** Where an image URL is cached on disk. */
interface FileCache {
    /** The cache file for the URL; it need not exist yet. */
    File getFile(String url);
}
