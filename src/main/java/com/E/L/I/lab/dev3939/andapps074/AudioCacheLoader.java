/*
 * IntentService that reads a cache index file from app-private storage and broadcasts the outcome.
 * onHandleIntent takes FILENAME, read copies the whole file into memory and rebuilds the map
 * through AudioCacheMap.CREATOR, and the cancelled flag set by onDestroy makes the answer
 * CANCELLED instead of LOADED or ERROR. Requests are handled one at a time on the service's worker
 * thread.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's private file named FILENAME, as AudioCacheSaver wrote it,
 * and answers with LOADED (carrying the map as AUDIO_CACHE), CANCELLED or ERROR, each with that
 * FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy writes this flag on the main thread and the worker thread reads it, hence
     * volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
        AudioCacheMap cacheMap = null;
        // A null or empty FILENAME skips reading, leaves cacheMap null and so answers ERROR.
        if (fileName != null && fileName.length() > 0) {
            try {
                cacheMap = read(fileName);
            } catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException when the file does not exist yet, and
                // that counts as a successful load of nothing.
                cacheMap = new AudioCacheMap();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Cancellation wins even after a successful read: a map loaded after onDestroy has run
        // still answers CANCELLED and is not attached.
        String result = cancelled ? "CANCELLED" : cacheMap != null ? "LOADED" : "ERROR";
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
        if (!cancelled && cacheMap != null)
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUDIO_CACHE", cacheMap);
        sendBroadcast(broadcastIntent);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            // unmarshall copies the raw bytes into the parcel and leaves its position at the end;
            // setDataPosition(0) rewinds it so createFromParcel starts at the entry count.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * A load still running when the service is stopped answers CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
