/*
 * Runs an Android service that keeps a map of audio cache entries, keyed by the source URL passed
 * as FROM_URI, and hands the actual work to other services through startService: FileDownloader
 * downloads a file, AudioCacheSaver writes the map to a file, and AudioCacheLoader reads it back.
 * The three receivers registered in onCreate hear those services' result broadcasts, update the
 * map and resend them as AudioCache broadcasts. cacheMap is shared state that a successful load
 * swaps out whole. savingFileName and loadingFileName drop duplicate requests, and
 * nextLoadFileName holds a load until the running save ends. onDestroy saves the loaded map and
 * nulls it, after which the CacheHandle methods return empty defaults.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheHandle by forwarding each call to cacheMap while it is non-null, so bound
 * clients still get defaults instead of exceptions after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Null means not registered; onCreate registers only when null and onDestroy unregisters and
     * nulls it, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Name of the cache file a save is running for, or "" when none; saveCache drops a second
     * request for the same name and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the cache file a load is running for, or "" when none; used by load and the loader
     * receiver the same way savingFileName is used for saves.
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to finish, or "" when none; the saver receiver starts it
     * on any save outcome.
     */
    private String nextLoadFileName = "";
    /**
     * Name of the file whose contents are now in cacheMap, set only when a LOADED result is
     * accepted; while it is "" the save in onDestroy does nothing.
     */
    private String loadedFileName = "";
    /**
     * Starts as a fresh map, is replaced by the parcelled map from each accepted load, and is null
     * after onDestroy.
     */
    private CacheHandle cacheMap = new AudioCacheMap();
    /**
     * Outside listener; it hears each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this service, so bound clients call its methods directly rather than
        // through intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Replaces the map when it is missing or is the shared EMPTY instance, so listener calls
        // and updates never land on that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();

        // Turns each status change in the map into a STATUS_CHANGE broadcast and then passes it
        // on; the listener field is read at call time, so a later setListener call takes effect
        // without re-wrapping.
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItemState status) {
                notifyStatusChange(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        if (downloaderReceiver == null) {
            // Matches the four downloader outcomes that FileDownloaderReceiver handles.
            IntentFilter broadcastFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, broadcastFilter);
                // The flags are reset only when the receiver is newly registered, so a repeated
                // onCreate on a live service does not lose an in-flight save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, broadcastFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of these receivers, while older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.START")) {
            //Service started
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the default cache file name; the load
            // branch below does the same.
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.E.L.I.lab.dev3939.andapps074_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.E.L.I.lab.dev3939.andapps074_cache.dat";
            // Calls load directly, so unlike requestLoad it does not save the current map first.
            load(fileName);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI value becomes the map key; download and delete take it as their
            // fileName argument.
            String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
            delete(url);
        }

        // If the process is killed, the system does not restart the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Unregistered before the map is dropped below, so no receiver runs against a null
            // cacheMap.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Writes the map back under the name it was loaded from. savingFileName was just reset, so
        // the duplicate check in saveCache cannot block this save, and with its receiver gone the
        // result is not heard here.
        saveCache(loadedFileName);

        if (cacheMap != null) {
            // Detaching the listener stops the map from calling back into the destroyed service;
            // once cacheMap is null every delegate below returns its default.
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cacheMap != null)
            return cacheMap.getCacheDirPath();
        return "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fileName, progress);
    }

    @Override
    public final void setItem(String fileName, int progress, CacheItemState status) {
        if (cacheMap != null)
            cacheMap.setItem(fileName, progress, status);
    }

    @Override
    public final void setStatus(String fileName, CacheItemState status) {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cacheMap != null)
            cacheMap.setFilePath(fileName, filePath);
    }

    @Override
    public final void setSaved(String fileName, boolean saved) {
        if (cacheMap != null)
            cacheMap.setSaved(fileName, saved);
    }

    @Override
    public final boolean contains(String fileName) {
        return cacheMap != null && cacheMap.contains(fileName);
    }

    @Override
    public final boolean isCached(String fileName) {
        return cacheMap != null && cacheMap.isCached(fileName);
    }

    @Override
    public final CacheItemState getStatus(String fileName) {
        return cacheMap != null ? cacheMap.getStatus(fileName) : CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return cacheMap != null ? cacheMap.getFilePath(fileName) : "";
    }

    @Override
    public final String getUrl(String fileName) {
        return cacheMap != null ? cacheMap.getUrl(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return cacheMap != null ? cacheMap.getFileName(fileName) : "";
    }

    /**
     * Returns true when a cached copy exists on disk, answered at once with ALREADY_IN_CACHE, or
     * when a download was handed to FileDownloader. Returns false for a null map, an empty key or
     * an unavailable cache. overwrite only skips the cache check.
     */
    public final boolean download(String fileName, boolean overwrite, boolean autoplay) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0)
            return false;

        if (!overwrite && cacheMap.isCached(fileName)) {
            final String filePath = cacheMap.getFilePath(fileName);
            // An entry marked cached whose file has left the disk falls through and is downloaded
            // again.
            if (new File(filePath).exists()) {
                //The file is already in the cache
                cacheMap.setStatus(fileName, CacheItemState.READY);

                // Carries FROM_URI, TO_PATH and AUTOPLAY, the same keys as the DOWNLOADED
                // broadcast this service sends.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", fileName);
                broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", filePath);
                broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }

        // This check comes after the cache hit, so a file already on disk is still reported while
        // the cache is unavailable.
        if (!CachePreferences.isCacheAvailable())
            return false;

        // QUEUED is set before the downloader starts; cancelDownload skips QUEUED items, so the
        // request can be cancelled here only once FileDownloader reports DOWNLOADING.
        cacheMap.setStatus(fileName, CacheItemState.QUEUED);

        //Ensure the directory exists
        final String cacheDir = cacheMap.getCacheDirPath();
        // mkdirs also creates missing parents and leaves an existing directory unchanged.
        new File(cacheDir).mkdirs();

        //Set filePath
        final String filePath = cacheMap.getFileName(fileName);
        // The value from getFileName is stored as the item's path and read back below, so the
        // downloader gets whatever path the map holds after this call.
        cacheMap.setFilePath(fileName, filePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", fileName);

        final String toPath = cacheMap.getFilePath(fileName);
        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", toPath);

        // Asks the server for audio, and lists text/html as unacceptable; both are passed along
        // for FileDownloader to use.
        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.ACCEPT_HEADER", "audio/*");

        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", autoplay);

        // The downloader always gets false here, whatever the overwrite argument was; that
        // argument only decides the cache check above.
        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        downloadIntent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps074.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadIntent);

        return true;
    }

    /**
     * Returns false for a null map, an empty key, an unavailable cache or an entry that is not
     * cached. Returns true when no path is recorded, changing nothing, or when the file is already
     * gone, marking the item unsaved and READY at once. Otherwise it starts a background delete
     * and returns true; the outcome comes later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0)
            return false;

        if (!CachePreferences.isCacheAvailable())
            return false;

        if (!cacheMap.isCached(fileName))
            return false;

        final String filePath = cacheMap.getFilePath(fileName);

        if (filePath == null || filePath.length() <= 0)
            return true;

        if (!new File(filePath).exists()) {
            cacheMap.setSaved(fileName, false);
            cacheMap.setStatus(fileName, CacheItemState.READY);
            return true;
        }

        // The callback runs later and goes through the cacheMap field at that moment, so after a
        // load it updates the new map, and after onDestroy it updates none.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleteFinished(boolean deleted) {
                if (deleted) {
                    setSaved(fileName, false);
                    setStatus(fileName, CacheItemState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.DELETED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", fileName);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", filePath);
                    sendBroadcast(broadcastIntent);
                } else {
                    // The error text is built from a string resource with the path filled in and
                    // is sent under ERROR_MESSAGE with the key under FILE, the same layout the
                    // downloader-error broadcast uses.
                    String warning = getString(R.string.unable_to_delete_file, filePath);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE", warning);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILE", fileName);
                    sendBroadcast(broadcastIntent);
                }
            }
        });

        // The task receives the path captured above, so a path changed later in the map does not
        // change which file is deleted.
        deleteTask.execute(filePath);

        return true;
    }

    /**
     * With "a.dat" loaded, requesting "b.dat" sets nextLoadFileName to "b.dat" and saves "a.dat";
     * the saver receiver then loads "b.dat" on SAVED, CANCELLED or ERROR. Requesting "a.dat" again
     * only clears any pending load. With nothing loaded yet the file is loaded at once. An empty
     * name is ignored.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!fileName.equals(loadedFileName)) {
                    // Save the current cache first; the pending file is loaded once saving finishes
                    nextLoadFileName = fileName;
                    // If a save of this name is already running, saveCache returns early and the
                    // pending load waits for that save's result instead.
                    saveCache(loadedFileName);
                } else {
                    nextLoadFileName = "";
                }
            } else {
                load(fileName);
            }
        }
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL intent; QUEUED and every other state are left alone.
     * The item becomes CANCELLED only when FileDownloader later broadcasts CANCELLED.
     */
    public final void cancelDownload(String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0)
            return;

        CacheItemState status = cacheMap.getStatus(fileName);

        if (status == CacheItemState.QUEUED)
            return;

        if (status == CacheItemState.DOWNLOADING) {
            Intent downloaderIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);

            downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", fileName);
            startService(downloaderIntent);
        }
    }

    final void notifyStatusChange(String fileName, CacheItemState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, which CacheItemState.valueOf turns back
        // into the constant.
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a generic error with an empty FILE and no ERROR_MESSAGE; it is used for loader and
     * saver errors and for downloader errors that come without a message.
     */
    final void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void notifyCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the ERROR broadcasts, the name travels under FILENAME, not FILE.
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Skips an empty name, a missing map, or a name that is already being saved. The whole map
     * travels as a parcel, and savingFileName is set before the service starts so the result
     * broadcast can be matched to this request.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
            return;

        if (fileName.equals(savingFileName))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The cast needs cacheMap to be an AudioCacheMap, which holds for both assignments made in
        // this class.
        saverIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        saverIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(saverIntent);
    }

    /**
     * Starts an AudioCacheLoader for the name unless that name is already loading. cacheMap is not
     * replaced here; that happens only when the loader receiver accepts LOADED.
     */
    final void load(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
            return;

        if (fileName.equals(loadingFileName))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(loaderIntent);

        // Clears the pending name when a load for it starts some other way, so the saver receiver
        // does not load it a second time.
        if (fileName.equals(nextLoadFileName))
            nextLoadFileName = "";
    }

    /**
     * Each branch ignores a missing FROM_URI and keys that are not in the current map, for example
     * after a load replaced it. cacheMap is used without a null check because onDestroy
     * unregisters this receiver before nulling the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This first test is not chained with else, but the actions differ, so at most one
            // branch runs for any intent.
            if ("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0)
                    return;

                if (cacheMap.contains(fileName)) {
                    String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH");
                    cacheMap.setStatus(fileName, CacheItemState.DOWNLOADING);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", fileName);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", filePath);
                    sendBroadcast(broadcastIntent);
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0)
                    return;

                if (cacheMap.contains(fileName)) {
                    String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH");
                    // Saved is set before the status, so listeners notified of DOWNLOADED already
                    // see the item as saved.
                    cacheMap.setSaved(fileName, true);
                    cacheMap.setStatus(fileName, CacheItemState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", fileName);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", filePath);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0)
                    return;

                if (cacheMap.contains(fileName)) {
                    // A downloader cancel only changes the status; the STATUS_CHANGE broadcast
                    // from the map listener is its only notice.
                    cacheMap.setStatus(fileName, CacheItemState.CANCELLED);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0)
                    return;

                if (cacheMap.contains(fileName)) {
                    cacheMap.setStatus(fileName, CacheItemState.ERROR);

                    String warning = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                    // Without a message a generic error goes out with an empty FILE; with one, the
                    // message and key are both included.
                    if (warning == null || warning.length() <= 0)
                        notifyError();
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE", warning);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILE", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in loadingFileName, so results from a superseded load are
     * ignored and leave the map untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The whole map is replaced by the parcelled one, so downloader results for
                    // keys missing from the new map are ignored from then on.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUDIO_CACHE");
                    // Clears a pending request for the file that just loaded, so the next save
                    // outcome does not load it again.
                    if (fileName.equals(nextLoadFileName))
                        nextLoadFileName = "";
                    //Assign listener
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItemState value) {
                            notifyStatusChange(key, value);
                            if (listener != null)
                                listener.onStatusChanged(key, value);
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    // The loading state is cleared only after the LOADED broadcast is sent, and
                    // only for the matching name.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * All three outcomes end the save the same way and then start any pending load, so a load
     * deferred by requestLoad proceeds even when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps074.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";
                    // load also clears nextLoadFileName when the names match; clearing it here as
                    // well covers a load that returned early because that name was already
                    // loading.
                    if (nextLoadFileName != null && nextLoadFileName.length() > 0) {
                        load(nextLoadFileName);
                        nextLoadFileName = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (nextLoadFileName != null && nextLoadFileName.length() > 0) {
                        load(nextLoadFileName);
                        nextLoadFileName = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    saving = false;
                    savingFileName = "";
                    if (nextLoadFileName != null && nextLoadFileName.length() > 0) {
                        load(nextLoadFileName);
                        nextLoadFileName = "";
                    }
                }
            }
        }
    }
}
