/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Every step writes its PlaylistStatus to a field and to
 * private shared preferences, so the static queries can read progress from any ContextWrapper
 * without a service instance. A loaded or expanded playlist is kept in a static field that
 * outlives each service instance. Expand and save act on whatever that field holds, so a load or a
 * setCurrentPlaylist call must come first. Cancel requests are acted on in onStartCommand, so they
 * can reach a loader or expander that is still working.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319059_PlaylistManager extends IntentService {

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private static Playlist currentPlaylist;

  public Audio319059_PlaylistManager() {
    super("Audio319059_PlaylistManager");
  }


  static boolean isExpanding(ContextWrapper con) {
    return getStatus(con) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoading(ContextWrapper con) {
    PlaylistStatus status = getStatus(con);
    // EXPANDING counts as both loading and saving, so while an expand runs, isLoading and isSaving
    // both return true.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }


  static boolean isSaving(ContextWrapper con) {
    PlaylistStatus status = getStatus(con);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  /**
   * Returns UNKNOWN when no status has been stored yet. The stored string is always written by
   * setStatus from an enum name, so valueOf can read it back.
   */
  static PlaylistStatus getStatus(ContextWrapper con) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = con.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }


  @Override
  public void onDestroy() {
    // The loader is not cancelled while the status is SAVING, so only loads are cut short here.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    String action, filename;
    Playlist playlist;
    Intent broadcast;
    long maxage;

    if (intent == null) {
      return;
    }

    action = intent.getAction();
    if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
      maxage = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // One day
      // A missing filename sends the error broadcast without a FILENAME extra, because
      // broadcastError skips null values.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        playlist = loadPlaylist(filename, maxage);
        // If a cancel arrived, or the loader or expander was cancelled, the result is dropped even
        // when a playlist was built.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist == null) {
          broadcast = new Intent();
          broadcast.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
        } else if (playlist != null) {
          broadcast = new Intent();
          broadcast.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast is sent, so receivers that call
          // getCurrentPlaylist get the new playlist. The status stays FRESH, as loadPlaylist set
          // it.
          setCurrentPlaylist(playlist);
          broadcast.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
        }
      }
    } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = getCurrentPlaylist();
      if (current == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is taken from the current playlist before expansion, so each error broadcast below
      // can still name it.
      String id = current.id;
      Resources res;
      String[] paths, titles, desc, types;
      int files_res_id, titles_res_id, desc_res_id, types_res_id;
      boolean saveafter;
      // All four string-array resource ids are needed, because each one is passed straight to
      // getStringArray below.
      files_res_id = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", 0);
      titles_res_id = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", 0);
      desc_res_id = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      types_res_id = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
      // Only an empty filename is excluded here. A missing filename still passes this test, and
      // savePlaylist then rejects it with ERROR_SAVING.
      saveafter = !"".equals(filename)
              && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      playlist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      } else {
        res = getResources();
        if (res != null) {
          // The new expander is stored in the field so that a cancel in onStartCommand, or
          // onDestroy, can reach it during expand.
          expander = new Playlist.PlaylistExpander(current.id, current.title);
          if (expander != null) {
            paths          = res.getStringArray(files_res_id);
            titles         = res.getStringArray(titles_res_id);
            desc           = res.getStringArray(desc_res_id);
            types          = res.getStringArray(types_res_id);
            expander.title = current.title;
            expander.author = current.author;
            expander.description = current.description;
            expander.category = current.category;
            // Metadata is copied first so the expanded playlist keeps the title, author,
            // description and category.
            playlist = expander.expand(paths, titles, desc, types).build();
          }
        }
      }
      // Cancellation is checked before the result, so a cancelled expand reports
      // CANCELLED_EXPANDING even when a playlist was built.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
      } else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        if (playlist != null) {
          broadcast = new Intent();
          broadcast.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          broadcast.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          sendBroadcast(broadcast);
        }
        // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVING and
        // ends as SAVED or ERROR_SAVING.
        if (saveafter) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
      }
    } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.SAVE".equals(action)) {
      // Saves whatever playlist is current. If none is set, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
      playlist = getCurrentPlaylist();
      savePlaylist(playlist, filename);
    } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.CANCEL".equals(action)) {
      ; // not handled here; handled in onStartCommand()
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so setting cancelled and
    // cancelling the loader and expander takes effect while a job is still running. stopSelf leads
    // to onDestroy, which cancels them again. The intent is still passed to super, and
    // onHandleIntent then ignores it.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.CANCEL".equals(action)) {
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


  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise a
   * fresh loader wraps the playlist and replaces the field. The result is a SAVED broadcast with
   * the filename, or an ERROR broadcast if the write throws IOException.
   */
  private void savePlaylist(Playlist p, String filename) {
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(p);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
    } catch(IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  /**
   * Returns null unless the file loads and is fresh enough. In that case the status is left as
   * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or as LOADING when the loader was cancelled or
   * failed.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
    Playlist p;

    p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return p;
    }

    try {
      // The time is taken before the load, so the time spent loading does not add to the file's
      // age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) {
        return p;
      }
      // For example, with maxage at 86,400,000 ms and a timestamp 90,000,000 ms before now, modage
      // exceeds maxage, so the status is STALE and null is returned. A timestamp later than now
      // makes modage negative, which also counts as stale. A maxage of zero or less accepts any
      // age.
      long modage = now - loader.timestamp;
      if (maxage <= 0 || (modage >= 0 && modage <= maxage)) {
        p = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      } else {
        setStatus(PlaylistStatus.STALE);
      }
    } catch(FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch(IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return p;
  }


  static Playlist getCurrentPlaylist() {
    return Audio319059_PlaylistManager.currentPlaylist;
  }


  static void setCurrentPlaylist(Playlist playlist) {
    Audio319059_PlaylistManager.currentPlaylist = playlist;
  }


  /**
   * The current status name goes into every error broadcast, so receivers can learn which step
   * failed or was cancelled.
   */
  private void broadcastError(String filename, String playlistid) {
    Intent intent = new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistid != null) {
      intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", playlistid);
    }
    sendBroadcast(intent);
  }


  /**
   * commit writes synchronously, so getStatus called from another component sees the new value as
   * soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

}
