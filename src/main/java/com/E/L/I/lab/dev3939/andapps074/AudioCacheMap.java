/*
 * In-memory index of cached audio keyed by source URI. The LinkedHashMap keeps insertion order,
 * which is also the order writeToParcel writes and CREATOR reads. Setters create an entry on first
 * use through item(), while getters answer unknown keys with a fresh empty CacheItem and leave the
 * map unchanged. Only setStatus notifies the listener.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: each source URI maps to its CacheItem, and its file lies in the app's
 * cache folder on external storage. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {

    /**
     * A shared instance: a setter called on it adds entries that every user of EMPTY then sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * It is not parcelled, so a map rebuilt by CREATOR has no listener until setListener is
     * called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The stored item of a key, added as a fresh one when missing.
     */
    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileName) {
        // The empty item is not stored, so contains stays false after a lookup of an unknown key.
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The same folder Context.getExternalCacheDir() names on the primary external storage.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.E.L.I.lab.dev3939.andapps074/cache").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public void setItem(String fileName, int progress, CacheItemState status) {
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    /**
     * The listener hears of the status only when it differs from the stored one.
     */
    @Override
    public void setStatus(String fileName, CacheItemState status) {
        CacheItem item = item(fileName);
        if (item.state == status)
            return;
        item.state = status;
        if (listener != null)
            listener.onStatusChanged(fileName, status);
    }

    @Override
    public void setFilePath(String fileName, String filePath) {
        item(fileName).filePath = filePath;
    }

    @Override
    public void setSaved(String fileName, boolean saved) {
        item(fileName).saved = saved;
    }

    @Override
    public boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        return getItem(fileName).saved;
    }

    @Override
    public CacheItemState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getFilePath(String fileName) {
        return getItem(fileName).filePath;
    }

    /**
     * The key is the source URI itself; "" when the key is not held.
     */
    @Override
    public String getUrl(String fileName) {
        return contains(fileName) ? fileName : "";
    }

    /**
     * The URI's hash keeps two tracks with the same file name apart.
     */
    @Override
    public String getFileName(String fileName) {
        // The argument is a source URI, as AudioService passes currentItem.uri. Example: with a
        // hash of 6789 and a URI ending in a.mp3, the name becomes 1a85_a.mp3 inside the cache
        // folder. toHexString prints a negative hash as eight unsigned hex digits, so no minus
        // sign appears.
        String name = Integer.toHexString(fileName.hashCode()) + "_" + URLUtil.guessFileName(fileName, null, null);
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first, then for each entry its key, state name, progress, path, and
        // saved as 1 or 0. CREATOR reads exactly this order, and AudioCacheLoader reads files
        // written this way, so any change here must be made there too.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            out.writeInt(item.saved ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // map.item adds the key; a key repeated in the data overwrites the earlier entry's
                // fields.
                CacheItem item = map.item(in.readString());
                // valueOf throws IllegalArgumentException for a name not in CacheItemState, which
                // AudioCacheLoader catches as a RuntimeException and answers ERROR.
                item.state = CacheItemState.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.saved = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
