/*
 * Runs playlist jobs on the IntentService worker thread, chosen by the LOAD, EXPAND, SAVE and
 * CANCEL intent actions. Each step records a PlaylistStatus both in a field and in shared
 * preferences under "STATUS", so the static status queries can read progress through any
 * ContextWrapper. Results go out as broadcasts carrying filename, status or playlist id extras.
 * The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD
 * or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the calling
 * thread, ahead of the queued work.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio318446_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a service instance; replaced by a successful LOAD or EXPAND and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;

    public Audio318446_PlaylistManager() {
        // The name given to the IntentService constructor names its worker thread.
        super("Audio318446_PlaylistManager");
      
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and its age passes
     * the check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Taken before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the default max age of 86400000 and a timestamp two days old,
                    // age is 172800000, above the limit, so the status is STALE and null is
                    // returned; a max age of zero or less skips the check.
                    long age = now - playlistLoader.timestamp;
                    // a positive max age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException filenotfoundexception) {
                // Caught ahead of IOException because it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; an absent key gives UNKNOWN, and only setStatus writes the key, using name(), so
     * valueOf gets a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager", MODE_PRIVATE);
        return sharedpreferences != null && sharedpreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException during save falls through to the same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING; otherwise a running or pending
        // loader is marked cancelled by setting its state directly.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        if("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age is 86400000 milliseconds, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING even
                // if loadPlaylist returned a playlist; a cancelled expander from an earlier EXPAND
                // on this instance also counts.
                if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoaded);
                } else {
                    if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
        if("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps this run on one playlist even if setCurrentPlaylist changes the
            // static field meanwhile.
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
                String playlistId = playlist.id;
                // All four resource extras must name string-array resources; a missing extra
                // leaves 0, which getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
                // A null filename passes this test because "".equals(null) is false, so with the
                // save flag set, savePlaylist later rejects it and reports ERROR_SAVING.
                if(!"".equals(filename)
                        && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                // Cancellation is checked only here, before the resources are read; a cancel
                // during expansion is caught through the expander below.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(playlistExpander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // Header fields beyond id and title are copied so the built playlist
                            // keeps them.
                            playlistExpander.title = playlist.title;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.comment = playlist.comment;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // A cancelled expander takes priority over any result it returned.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is neither a filename nor an id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again only when its inputs pass; otherwise the status goes
            // straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME"));
        } else
        if("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL takes effect while the worker is still busy
        // with an earlier intent, and stopSelf asks the service to stop.
        if(intent != null && "com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, which then reaches onHandleIntent
        // and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
