/*
 * Declares a string-keyed cache index with reads per key (state, file path, URL, the downloaded
 * flag and the target path) and writes per key (progress, state, path, flag), plus one listener
 * registration. Implementations hold all the state, so the interface alone fixes neither what an
 * unknown key returns nor when the listener is told.
 */
package com.E.L.I.lab.dev3939.andapps074;

import com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState;

/**
 * The audio cache index. Every key named fileName is a track's source URI.
 */
public interface CacheHandle {
    CacheItem getItem(String fileName);

    /**
     * The folder the cached files are written to.
     */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    /**
     * Sets progress and state in one call instead of two separate writes.
     */
    void setItem(String fileName, int progress, CacheItemState status);

    void setStatus(String fileName, CacheItemState status);

    void setFilePath(String fileName, String filePath);

    /**
     * Marks whether the item's file is completely downloaded.
     */
    void setSaved(String fileName, boolean saved);

    boolean contains(String fileName);

    /**
     * True when the item is marked downloaded; the file itself is not checked.
     */
    boolean isCached(String fileName);

    CacheItemState getStatus(String fileName);

    String getFilePath(String fileName);

    String getUrl(String fileName);

    /**
     * The path under getCacheDirPath() that the key's file is downloaded to.
     */
    String getFileName(String fileName);
}
