/*
 * One call per status change, carrying the entry's key and its new state.
 */
package com.E.L.I.lab.dev3939.andapps074;

import com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState;

public interface CacheListener {
    void onStatusChanged(String fileName, CacheItemState status);
}
