package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass for handling asynchronous requests
 *  to load, expand and save playlists for Audio319144 in a background thread.
 *  <br>
 * <p>
 * helper methods give access to the current playlist and the
 * status of the service:
 * <br>
 * <code>getCurrentPlaylist()</code>
 * <br>
 * <code>setCurrentPlaylist(Playlist)</code>
 * <br>
 * <code>isLoading(ContextWrapper)</code>
 * <br>
 * <code>isExpanding(ContextWrapper)</code>
 * <br>
 * <code>isSaving(ContextWrapper)</code>
 * <p>
 * May broadcast events with any of these actions:
 * <ul>
 *      <li><code>PLAYLIST_LOADED</code> &#8212; load succeeded</li>
 *      <li><code>PLAYLIST_NOT_LOADED</code> &#8212; the file could not be loaded
 *      or was too old</li>
 *      <li><code>ERROR</code> &#8212; an operation was cancelled or failed</li>
 *      <li><code>PLAYLIST_EXPANDED</code> &#8212; expansion succeeded</li>
 *      <li><code>PLAYLIST_SAVED</code> &#8212; save operation succeeded</li>
 * </ul>
 * <p>
 * Extras used by the requests and broadcasts:
 * <ul>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID' (int) =
 *      resourceID of the string-array of audio file resources</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID' (int) =
 *      resource ID of the string-array of audio tracks' titles</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID' (int) =
 *      resource ID of the string-array of audio file descriptions</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID' (int) =
 *      resource ID of the string-array of audio tracks' types</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME' (String) the name
 *      to use when saving or loading a file</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS (long)'
 *      is to set the age for a saved Playlist, after which it's dropped rather than reloaded.
 *      Defaults to one day. Nonpositive values imply the age is not checked
 *      </li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING' (boolean)
 *      saves the playlist to the given file once it has been expanded</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID' (String)
 *      identifies the playlist concerned</li>
 *      <li>'com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS' (String) =
 *      one of the values of PlaylistStatus, to
 *      report what happened in handling a request</li>
 * </ul>
 */
public class Audio319144_PlaylistManager extends IntentService {

    /** A single playlist currently in use */
    private static Playlist mCurrentPlaylist = null;

    /**
     * Static, so the playlist is shared by all service instances and outlives the service while
     * the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return  (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as loading, so both checks report busy for the whole expand request.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as saving, since an expand request may end with savePlaylist in the
     * same request.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING);
    }
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    public static final String ACTION_CANCEL =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.SAVE";

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR =
        "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private volatile Playlist.PlaylistLoader
            loader;
    private volatile Playlist.PlaylistExpander
            expander;
    private volatile boolean cancelled;

    private  volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static and reading shared preferences, so callers without the service instance get the last
     * status written, even after the service has stopped. valueOf throws if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shared =
                context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager",
                        MODE_PRIVATE
                        );
        if (shared != null
                && shared.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    @Override
    public void onDestroy () {
        // cancel any ongoing load or expand operation
        // but do not cancel a saving operation as that would
        // risk the file being only partly written
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio319144_PlaylistManager() {
        // IntentService uses this name for its worker thread. Requests are handled there one at a
        // time, in arrival order.
        super("Audio319144_PlaylistManager");
    }

    /** Loads a saved playlist from a local file
     * @param filename
     * @param maxAge maximum age of the file in milliseconds;
     *               nonpositive values skip the check
     * @return an instance of Playlist built from the file,
     *         or <code>null</code> if it could not be
     *         loaded or built
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // current time, for checking the file's age
                long now = System.currentTimeMillis();
                // load playlist from file; throws an IO-exception
                // if the file can't be read
                loader.load(this, filename);
                // On cancel or incomplete read, no status is set here, so it stays LOADING and
                // PLAYLIST_NOT_LOADED carries that value.
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    // read fails if the operation was cancelled
                    // or was not finished
                    result = null;
                }
                else {
                    long age = now - loader.timestamp;
                    // With the default one-day limit, maxAge is 24 * 60 * 60 * 1000 = 86,400,000
                    // ms. A file stamped 90,000,000 ms ago is STALE. A timestamp later than now
                    // gives a negative age and is treated as stale too.
                    if (maxAge > 0
                            && (age < 0
                            || age > maxAge)) {
                        // the file is ignored as too old
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // build the playlist if it wasn't too old
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist (Playlist newPlaylist, String filename) {
        if (newPlaylist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning loader here replaces any finished load object. With status SAVING,
            // onDestroy will not cancel this write.
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent outbound = new Intent();
                outbound.setAction(ACTION_PLAYLIST_SAVED);
                outbound.addCategory(Intent.CATEGORY_DEFAULT);
                outbound.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(outbound);
                return;
            } catch (IOException e) {
                // a problem at any stage of the file write
                // might have left a partly-written file
                e.printStackTrace();
            }
        }
        // Reached on null or empty input and on an IOException. The filename in the error
        // broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // keep the status in shared preferences so that
        // it can be read from any thread
        SharedPreferences shared = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager",
                MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor edit = shared.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows. A receiver calling getStatus then sees the status that matches the
                // event.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this to report the
     * right cause.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent outbound = new Intent();
        outbound.setAction(ACTION_ERROR);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            outbound.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            outbound.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        sendBroadcast(outbound);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // different tests to choose the operation to be executed
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so isLoading is already true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                // load the specified playlist from a file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day in milliseconds when the extra is absent. Zero or negative
                // values skip the age check in loadPlaylist.
                long maxTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24
                                // hours
                                * 60 * 60 * 1000); // one day
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxTimeMillis);
                    // Cancellation is checked after loading finishes, so a cancel during the read
                    // discards a loaded playlist and reports CANCELLED_LOADING.
                    if (!cancelled
                            && (loader == null
                            || !loader.isCancelled())
                            && (expander == null
                            || !expander.isCancelled())) {
                        // nothing was cancelled, so report the result
                        if (playlist != null) {
                            // broadcast the name of the file loaded
                            if (playlist != null) {
                                Intent outboundIntent = new Intent();
                                outboundIntent.setAction(ACTION_PLAYLIST_LOADED);
                                outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load. Failures leave the previous one in place.
                                mCurrentPlaylist = playlist;
                                outboundIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                sendBroadcast(outboundIntent);
                            }
                        }
                        else {
                            // the playlist could not be loaded or was too old
                            Intent outboundIntent = new Intent();
                            outboundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // send the status-description as status-extra
                            outboundIntent.putExtra(EXTRA_STATUS,
                                    this.status.name());
                            outboundIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(outboundIntent);
                        }
                    } else {
                        // load operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // the filename was missing or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // Set before the current playlist is read, so isExpanding is true even when the
                // request fails because no playlist exists.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist previousList = mCurrentPlaylist;

                if (previousList != null) {
                    String playlistID = previousList.id;
                    // resource-IDs of the string-arrays used to expand the playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean saveAfterExpanding;
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // save afterwards only if requested and the
                    // given name isn't empty
                    saveAfterExpanding = (intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(saveFilename));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousList.id);
                        return;
                    }
                    else if (previousList != null) {
                        Resources resources = getResources();
                        // won't expand without a resources object
                        if (resources != null) {
                            // The expanded playlist keeps the id and title of the one it replaces,
                            // so the id broadcast below still identifies it.
                            expander = new Playlist.PlaylistExpander(
                                    previousList.id,
                                    previousList.title);
                            if (expander != null) {

                                // Each resource-id extra must name an existing string-array. The 0
                                // default makes getStringArray throw Resources.NotFoundException,
                                // which is not caught here.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Description, author, category and comment carry over from the
                                // previous playlist into the expanded one.
                                expander.description = previousList.description;
                                expander.author = previousList.author;
                                expander.category = previousList.category;
                                expander.comment = previousList.comment;

                                expandedPlaylist = expander
                                        .expand(files,
                                                titles,
                                                descriptions,
                                                types)
                                        .build();
                            }
                        }
                    }

                    // The expander's cancel state wins over a result, so an expansion cancelled
                    // after producing a playlist is still reported as cancelled and not stored.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else  if (expandedPlaylist != null
                            /* success */) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent outboundIntent
                                    = new Intent();
                            outboundIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mCurrentPlaylist = expandedPlaylist;
                            // send playlist ID for looking up the expanded Playlist-object (held by service)
                            outboundIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            // Only the id is sent. Receivers fetch the object itself through
                            // getCurrentPlaylist.
                            sendBroadcast(outboundIntent);
                        }
                        // if requested, save the expanded
                        // version of the current playlist to a file
                        if (saveAfterExpanding) {
                            // Saving follows the EXPANDED broadcast, so receivers may get that
                            // event while the status has already moved on to SAVING or SAVED.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // there was no 'current' playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING before the filename is checked. savePlaylist sets it again on valid
                // input, or ERROR_SAVING otherwise.
                setStatus(PlaylistStatus.SAVING);
                // use the filename to save the current Playlist
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(mCurrentPlaylist, saveFilename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startid) {
        // a cancel request is handled at once instead of being queued
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why cancelled, loader and expander are volatile.
            cancelled = true;

            // cancel any object that was loading or expanding
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still handed to the superclass and queued, so it later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startid);
    }
}
