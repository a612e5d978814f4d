package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs playlist work in a background thread. Tasks are requested using Intents.<br>
 * Supported operations:<br>
 * -- load a playlist from a file by providing its filename<br/>
 * -- expand the loaded playlist<br/>
 * -- save the loaded playlist to a file by providing its filename<br/>
 * -- cancel any active background task<br/><br/>
 * Whenever these operations finish a broadcast is sent that lets clients know its
 * outcome.
 */
public class Audio319140_PlaylistManager extends IntentService {
    // Actions supported:
    public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.SAVE";

    // Broadcasts:
    public static final String BCAST_CATEGORY = "android.intent.category.DEFAULT";
    public static final String BCAST_EXPANDED = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_ERROR = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_LOADED = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_SAVED = "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extra data included in Intents (requests and broadcasts):
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // requests
    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME"; // requests and broadcasts
    public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID"; // requests
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS"; // requests
    public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID"; // broadcasts
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // requests
    public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS"; // broadcasts
    public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID"; // requests
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // requests

    /**
     * Set once a cancel request has been received. Requests that are handled
     * afterwards check this flag.
     */
    private volatile boolean cancelled;

    /**
     * Current loaded and optionally expanded Playlist. Set upon loading a playlist,
     * replaced if another playlist is loaded.
     */
    private static Playlist currentPlaylist;

    /**
     * Handles expanding of a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Handles loading and saving of a playlist: de-serializing it from a file or
     * serializing it to one.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Tracks the state of a playlist (e.g., not found, being loaded,
     * cancelled, loaded successfully, not loaded because of error, etc).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio319140_PlaylistManager() {
        // IntentService names its single worker thread with this string; intents are handled one
        // at a time on it, in the order they arrive.
        super("Audio319140_PlaylistManager");
    }

    /**
     * @return the Playlist that is loaded and optionally expanded; null if no
     * playlist has been loaded yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist to be saved.
     * @param playlist the playlist to be saved
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so every caller in the process shares it. Loading or expanding
        // replaces it, and ACTION_SAVE writes whatever it holds.
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from a file.
     * @param filename name of file to load
     * @param withinMillis considered a fresh load if the playlist is no older
     *                     than this; ignored if <= zero
     * @return null if it couldn't load the playlist or loaded one but is stale,
     *         the loaded playlist otherwise
     */
    private Playlist loadPlaylist(String filename,
            long withinMillis) {
        Playlist loaded = null;
        // Each load gets a new loader. It is stored in the field before load() runs so that
        // onStartCommand and onDestroy can cancel the load while it is in progress.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                long timeMillis = System.currentTimeMillis();
                loader.load(this,filename);
                // A cancelled or failed load leaves the status unchanged and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = timeMillis - loader.timestamp;
                    // With withinMillis 86400000 (one day), a playlist written 2 hours earlier has
                    // age 7200000 and is FRESH. One written 25 hours earlier is STALE. A timestamp
                    // ahead of the clock gives a negative age, which counts as stale unless
                    // withinMillis <= 0.
                    if (withinMillis <= 0 || (playlistAge >= 0 &&
                            playlistAge <= withinMillis)) {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first or the code will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * @return the playlist's current state (e.g. still being loaded, cancelled,
     * saving, error, etc.)
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match setStatus. The status lives
        // here so other components can read it without a reference to the service.
        SharedPreferences prefs = context.getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored names must match PlaylistStatus constants. Renaming a constant makes valueOf
            // throw IllegalArgumentException for a value saved earlier.
            status = PlaylistStatus.valueOf(prefs.getString(
                "STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return true if the playlist has been loaded and is being expanded in a
     * background task
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is being loaded or expanded in a background task
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, and also as saving in isSaving, because an expansion works
        // on a loaded playlist and may end by saving it.
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is being saved or expanded in a background task
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    // --------------------------------------------------------------------------
    // Android Service overrides
    // --------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels pending or active background tasks before the service goes away.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write is not cut short. An expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Performs the requested background task according to the intent action,
     * updates the PlaylistStatus and broadcasts the outcome.
     * @param intent the pending request's intent detailing the request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so isLoading reports true for
                // the whole request, including the error path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxAge);
                    // This runs after loadPlaylist returns, so a cancellation overrides any status
                    // it set. The cancelled flag is not reset anywhere in this class.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist == null) {
                        // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BCAST_NOT_LOADED);
                        broadcast.addCategory(BCAST_CATEGORY);
                        broadcast.putExtra(EXTRA_STATUS,this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME,filename);
                        sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_LOADED);
                            broadcast.addCategory(BCAST_CATEGORY);
                            // The playlist is stored before broadcasting so receivers calling
                            // getCurrentPlaylist see the new one. This broadcast carries no
                            // EXTRA_STATUS; the stored status is FRESH.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME,filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // A null or empty filename ends here. A null filename is left out of the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the null check, so even an empty request moves through
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist toExpand = getCurrentPlaylist();
                if (toExpand != null) {
                    // The source id is captured so the error broadcasts below can name the
                    // playlist even when no expanded one exists.
                    final String playlistId = toExpand.id;
                    // Callers must supply all four array resource IDs. The default 0 is not a
                    // valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs EXTRA_SAVE_AFTER_EXPANDING. A null filename passes this
                    // check, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist expanded = null;
                    // A cancel received before this request started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,toExpand.id);
                        return;
                    }
                    else if (toExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand() runs so that a
                            // cancel arriving on the main thread can reach it mid-expansion.
                            this.expander = new Playlist.PlaylistExpander(
                                toExpand.id,toExpand.title);
                            if (this.expander != null) {
                                final String [] resFiles = res.getStringArray(filesId);
                                final String [] resTitles = res.getStringArray(titlesId);
                                final String [] resDescriptions = res.getStringArray(
                                    descriptionsId);
                                final String [] resTrackTypes = res.getStringArray(
                                    trackTypesId);
                                // The metadata is copied from the source so the expanded playlist
                                // keeps it.
                                this.expander.description = toExpand.description;
                                this.expander.author = toExpand.author;
                                this.expander.category = toExpand.category;
                                this.expander.comment = toExpand.comment;
                                expanded = expander.expand(resFiles,resTitles,
                                    resDescriptions,resTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_EXPANDED);
                            broadcast.addCategory(BCAST_CATEGORY);
                            // The playlist is stored before broadcasting. Saving follows the
                            // EXPANDED broadcast, so the status moves EXPANDED, then SAVING, then
                            // SAVED or ERROR_SAVING.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expanded,filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
            else if (ACTION_SAVE.equals(action)) {
                // This sets SAVING even when savePlaylist rejects its arguments, so the status
                // always passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Cancels any background task if requested.
     * @param intent if it's ACTION_CANCEL, interruption of the current task will
     *               be attempted
     * @param flags passed on to the superclass
     * @param startId passed on to the superclass
     * @return the superclass's result
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches a task
                // already running on the worker thread. The volatile fields make the change
                // visible there. The CANCEL intent is still queued by super and then ignored in
                // onHandleIntent.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    // --------------------------------------------------------------------------
    // Other methods
    // --------------------------------------------------------------------------

    /**
     * Serializes the playlist to a file.
     * @param playlist the playlist to save; this is considered safe to be null
     * @param filename name of the file to write to; ignored if null or equals
     *                 the empty string
     */
    private void savePlaylist(Playlist playlist,String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader, which onDestroy leaves alone while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BCAST_SAVED);
                broadcast.addCategory(BCAST_CATEGORY);
                broadcast.putExtra(EXTRA_FILENAME,filename);
                sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error
                // broadcast.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save() throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Changes the playlist's status and updates a shared preference so that
     * other classes can see it.
     * @param status the PlaylistStatus to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",status.name());
                // commit() blocks until the value is written. That is acceptable because setStatus
                // only runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent.
     * @param filename name of file affected or causing the error; optional
     * @param playlistID ID of the playlist affected or causing the error;
     *                   optional
     */
    private void broadcastError(String filename,String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_ERROR);
        broadcast.addCategory(BCAST_CATEGORY);
        // The current status tells receivers which operation failed and at what stage.
        broadcast.putExtra(EXTRA_STATUS,this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistID);
        }
        sendBroadcast(broadcast);
    }
}
