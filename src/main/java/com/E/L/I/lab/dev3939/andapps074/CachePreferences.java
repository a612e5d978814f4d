/*
 * Static checks with no stored settings: availability reads the device's storage state, and the
 * other two are derived from it or fixed.
 */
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
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which fails this test, so the cache
        // counts as available only when it is writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloaded files are kept as cached: while the cache is available.
     */
    public static boolean isSaveEnabled() {
        return isCacheAvailable();
    }

    /**
     * Whether queued tracks are downloaded without being asked for one by one. The app has no
     * setting that turns this on, so tracks download only when asked.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
