/*
 * Runs playlist load, expand and save requests one intent at a time on IntentService's worker
 * thread, and reports each outcome by broadcast. Each status change goes into a field and into a
 * private SharedPreferences file, so other components can ask readStatus, isLoading, isSaving or
 * isExpanding without binding. The loaded or expanded playlist lives in the static
 * currentPlaylist, which EXPAND and SAVE read. A LOAD or setCurrentPlaylist must therefore come
 * first. CANCEL is acted on in onStartCommand on the main thread: it sets a flag and cancels
 * whichever loader or expander the fields hold.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio318442_PlaylistManager extends IntentService
{

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread. The
     * initial UNKNOWN status is not written to preferences until updateStatus runs.
     */
    public Audio318442_PlaylistManager()
    {
        super("Audio318442_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. A cancel or failure
     * that throws nothing leaves the status the caller set, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage)
    {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand and onDestroy can cancel it while load
        // runs.
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // A stored playlist older than maxage is not used
                    long age = now - playlistStore.timestamp;
                    // A maxage of zero or less turns the check off, and a timestamp in the future
                    // counts as stale. Example: maxage 86400000 and a file saved 25 hours ago
                    // gives age 90000000, so STALE and null.
                    if(maxage > 0 && (age < 0 || age > maxage))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any context; with no stored key the result is UNKNOWN, and valueOf throws for a
     * name that is not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sends ERROR without writing anything. An
     * IOException also ends in ERROR_SAVING, while success broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader field is replaced, so onDestroy sees this save loader; it leaves the loader
        // alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(playlistStore == null)
            return;
        try
        {
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus playliststatus)
    {
        // commit writes synchronously on the worker thread, so a readStatus call made after a
        // broadcast already sees the new status.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so every caller runs updateStatus first.
     */
    private void broadcastError(String filename, String playlistid)
    {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
        if(playlistid != null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may end in a save.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        String filename;
        // LOAD needs a FILENAME extra; MAX_AGE_MILLISECS is optional.
        if("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.LOAD".equals(action))
        {
            updateStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
            // The default 86400000 ms is one day.
            long maxage = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxage);
                // Cancellation is checked after loading because a CANCEL can arrive while load is
                // running.
                if(cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a failure that threw nothing.
                    notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
        if("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.EXPAND".equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist src_playlist = currentPlaylist;
            if(src_playlist != null)
            {
                String src_playlist_id = src_playlist.id;
                int filesresid = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesresid = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsresid = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int tracktypesresid = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
                boolean saveafterexpanding = false;
                // A null filename also passes this test; if the flag is set, savePlaylist then
                // answers with ERROR_SAVING.
                if(!"".equals(filename))
                    saveafterexpanding = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if(cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src_playlist.id);
                    return;
                } else
                if(src_playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander is kept in a field so CANCEL and onDestroy can stop it
                        // during expand.
                        playlistExpander = new Playlist.PlaylistExpander(src_playlist.id, src_playlist.title);
                        if(playlistExpander != null)
                        {
                            String files[] = resources.getStringArray(filesresid);
                            String titles[] = resources.getStringArray(titlesresid);
                            String descriptions[] = resources.getStringArray(descriptionsresid);
                            String tracktypes[] = resources.getStringArray(tracktypesresid);
                            // Id and title go in through the constructor; the other descriptive
                            // fields are copied here.
                            playlistExpander.author = src_playlist.author;
                            playlistExpander.category = src_playlist.category;
                            playlistExpander.description = src_playlist.description;
                            playlistExpander.comment = src_playlist.comment;
                            expanded = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // Cancellation is checked again after expanding, since a CANCEL may come in during
                // the expand.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src_playlist_id);
                } else
                if(expanded != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if(expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(expandedIntent);
                    }
                    // The save runs within the same intent, so SAVING and then SAVED or
                    // ERROR_SAVING follow EXPANDED.
                    if(saveafterexpanding)
                        savePlaylist(expanded, filename);
                } else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, src_playlist_id);
                }
            } else
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.SAVE".equals(action))
        {
            updateStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME"));
        } else
        {
            "com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while another intent is still being handled.
        if(intent != null && "com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared across service instances in the process and outlives each one.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread and read on the worker thread; once set, it stays true for this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status;
}
