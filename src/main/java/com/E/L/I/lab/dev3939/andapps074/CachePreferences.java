package com.E.L.I.lab.dev3939.andapps074;

import android.os.Environment;

public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * The cache lives on external storage (see AudioCacheMap), so it is available only while that
     * storage is mounted for writing.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
