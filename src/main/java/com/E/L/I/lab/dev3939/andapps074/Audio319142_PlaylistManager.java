/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through a PlaylistLoader into the static loadedPlaylist, EXPAND builds a larger playlist from
 * string-array resources around the held one and may save it, and SAVE writes the held playlist to
 * a file. Status changes go both to a volatile field and to a private SharedPreferences file, so
 * the static helpers can read progress through any ContextWrapper. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can flag the loader and expander of a request already
 * running.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319142_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD, EXPAND and setPlaylist write it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile; cancelled is set only by a CANCEL intent.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    /**
     * broadcastError reads this field for its STATUS extra, so setStatus must run before each
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio319142_PlaylistManager() {
        super("Audio319142_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh; now is taken before loading, so time spent reading does not count toward the age.
     * Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds the limit,
     * status becomes STALE and null is returned; a timestamp in the future gives a negative age
     * and is also stale, while maxAge 0 or below disables the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, leaving LOADING in place and
                // returning null for the caller to handle.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of IOException because it is a subclass;
                // in the other order a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to the
     * ERROR_SAVING broadcast; the loader field is replaced by one wrapping the playlist.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        boolean saved = false;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        // Success broadcasts PLAYLIST_SAVED with the filename; any failure broadcasts ERROR whose
        // STATUS extra is ERROR_SAVING.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name; the filename and playlist ID extras are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the caller sends its
     * next broadcast and a receiver calling getStatus sees the new value.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;

        SharedPreferences pref = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static void setPlaylist(final Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; setStatus stores enum names, which valueOf
     * maps back to constants.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING; otherwise a running or pending
        // loader is marked CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // A missing MAX_AGE extra defaults to 86400000 ms, that is 24 hours; a missing or
            // empty filename skips loading and reports ERROR_LOADING.
            if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load finishes, so even a successfully read
                    // playlist is discarded, with CANCELLED_LOADING, if CANCEL arrived meanwhile.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so a receiver
                            // calling getPlaylist gets the new playlist.
                            loadedPlaylist = playlist;
                            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader itself
                            // reported cancellation or failure.
                            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local snapshot so a setPlaylist call during expansion does not change
                // the source; absent resource IDs arrive as 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final Playlist p_orig = loadedPlaylist;
                Playlist p_expanded = null;
                boolean expanded = false;
                boolean saveAfterExpanding = false;

                if (p_orig != null) {
                    final String originalPlaylistId = p_orig.id;
                    final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");

                    // A null filename passes this check because "".equals(null) is false, so
                    // saving is attempted and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before expansion starts ends the request at once with the
                    // original playlist ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, p_orig.id);
                        return;
                    } else if (p_orig != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p_orig.id, p_orig.title);

                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = p_orig.author;
                                expander.category = p_orig.category;
                                expander.description = p_orig.description;
                                expander.comment = p_orig.comment;
                                // The expander takes the original's metadata, then combines the
                                // four parallel resource arrays into tracks and builds the new
                                // playlist.
                                p_expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Expander cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    } else if (p_expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        expanded = true;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    }

                    if (expanded) {
                        if (p_expanded != null) {
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, matching LOAD, so receivers reading
                            // getPlaylist see the expanded version.
                            loadedPlaylist = p_expanded;
                            i.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", p_expanded.id);
                            sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(p_expanded, filename);
                        }
                    }
                } else {
                    // No playlist is held, so there is nothing to expand; both extras are omitted
                    // from the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.SAVE".equals(action)) {
                // Always saves the currently held playlist; savePlaylist sets SAVING again itself
                // and reports the result.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = loadedPlaylist;
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");

                savePlaylist(p, filename);
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, which lets
     * CANCEL set the flag, mark the current loader and cancel the expander while the worker thread
     * is busy; the CANCEL intent is still passed on and reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
