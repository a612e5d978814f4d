/*
 * Holds one cache entry's public, mutable fields, which start as NONE, progress 0, an empty path
 * and not saved.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * One entry of the audio cache, keyed by its source URI in AudioCacheMap.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * True once the file at filePath holds the whole download.
     */
    public boolean saved;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    public String filePath = "";

    /**
     * A fresh item for keys the cache does not hold; changing it changes no cache.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing one blank item never changes another.
        return new CacheItem();
    }
}
