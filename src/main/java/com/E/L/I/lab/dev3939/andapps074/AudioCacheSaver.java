/*
 * IntentService counterpart to AudioCacheLoader. The map is flattened by its own writeToParcel,
 * the parcel's bytes are written to the file in one go, and the suffix of the broadcast action
 * tells the caller the outcome. The cancelled flag set in onDestroy is checked once, before any
 * writing starts.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap handed in as AUDIO_CACHE to the app's private file named FILENAME and
 * answers with a SAVED, CANCELLED or ERROR broadcast carrying that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUDIO_CACHE");
        // ERROR remains the answer for a missing file name or map and for a failed write.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            Parcel parcel = Parcel.obtain();
            try {
                cacheMap.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces an existing file, so the file holds only the latest map.
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // This is reached only when both write and close succeed.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * A save not yet written when the service is stopped answers CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
