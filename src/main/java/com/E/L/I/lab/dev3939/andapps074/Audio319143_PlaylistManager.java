/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus in shared preferences through
 * writeStatus, so readStatus and the is* helpers can report progress from any ContextWrapper, and
 * each outcome is announced by a broadcast carrying filename, status or playlist id extras. EXPAND
 * and SAVE work on the current playlist, so a successful LOAD or setCurrentPlaylist must come
 * first. A CANCEL intent is handled early in onStartCommand, which flags the loader and expander
 * as cancelled while a queued request may still be running.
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

public class Audio319143_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every instance and outlives the service; it stays null until a load
   * or expansion succeeds or setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
   * thread replaces it; it holds the loader for either a load or a save.
   */
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Set only by a CANCEL intent and never reset here, so it lasts until a new service instance is
   * created.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last written status; broadcastError reads it for its STATUS extra.
   */
  private volatile PlaylistStatus status;
  
  public Audio319143_PlaylistManager () {
    super("Audio319143_PlaylistManager");
    this.cancelled = false;
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist () {
    return Audio319143_PlaylistManager.currentPlaylist;
  }
  
  private Playlist loadPlaylist (String filename, long maxAgeMillis) {
    this.fileTask = new Playlist.PlaylistLoader();
    if ( this.fileTask == null ) return null;
    Playlist pl = null;
    try {
      // Age is measured from the start of the load: with the default one-day limit, a file stamped
      // 90,000,000 ms ago gives loadAge > 86,400,000 and is reported STALE with a null result. A
      // future timestamp gives a negative age and is also STALE, and a maxAgeMillis of zero or
      // less turns the check off.
      long now = System.currentTimeMillis();
      this.fileTask.load(this, filename);
      // When the loader is cancelled or fails without throwing, no status is written here, so the
      // status stays LOADING and null is returned.
      if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
        long loadAge = now - this.fileTask.timestamp;
        if ( maxAgeMillis > 0 && ( loadAge < 0  || loadAge > maxAgeMillis )) {
          this.writeStatus( PlaylistStatus.STALE );
        } else {
          pl = this.fileTask.getPlaylist(this);
          this.writeStatus( PlaylistStatus.FRESH );
        }
      }
    } catch (FileNotFoundException fnf) {
      pl = null;
      this.writeStatus( PlaylistStatus.NOT_FOUND );
    } catch (IOException ioe) {
      pl = null;
      ioe.printStackTrace();
      this.writeStatus( PlaylistStatus.ERROR_LOADING );
    }
    return pl;
  }
  
  /**
   * The preferences file name and the "STATUS" key must match writeStatus; valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus (ContextWrapper ctxw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctxw.getSharedPreferences( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager", Context.MODE_PRIVATE );
    if ( prefs != null && prefs.contains( "STATUS" )) {
      String statusStr = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
      status = PlaylistStatus.valueOf( statusStr );
    }
    return status;
  }

  static void setCurrentPlaylist (Playlist pl) {
    currentPlaylist = pl;
  }
  
  private void savePlaylist (Playlist pl, String filename) {
    // A null or empty filename reaches broadcastError as is, so the error broadcast may carry no
    // FILENAME extra.
    if ( pl == null || filename == null || "".equals( filename )) {
      this.writeStatus( PlaylistStatus.ERROR_SAVING );
      this.broadcastError( filename, null );
      return;
    }
    this.writeStatus( PlaylistStatus.SAVING );
    // Replacing fileTask lets a CANCEL reach the saver, while onDestroy skips it because the
    // status is SAVING at that point.
    this.fileTask = new Playlist.PlaylistLoader(pl);
    if ( this.fileTask == null ) {
      return;
    }
    try {
      this.fileTask.save( this, filename );
      this.writeStatus( PlaylistStatus.SAVED );
      Intent intent = new Intent();
      intent.setAction( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename );
      sendBroadcast(intent);
    } catch ( IOException ioe ) {
      ioe.printStackTrace();
      this.writeStatus( PlaylistStatus.ERROR_SAVING );
      this.broadcastError( filename, null );
    }
  }

  /**
   * commit writes synchronously, so readStatus sees the new value before any broadcast that
   * follows this call is sent.
   */
  private void writeStatus (PlaylistStatus val) {
    this.status = val;
    SharedPreferences prefs = this.getSharedPreferences( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager", Context.MODE_PRIVATE );
    if ( prefs != null ) {
      SharedPreferences.Editor edit = prefs.edit();
      if ( edit != null ) {
        edit.putString( "STATUS", val.name() );
        edit.commit();
      }
    }
  }
  
  /**
   * Callers write the failing status first, because the STATUS extra is taken from the status
   * field at send time.
   */
  private void broadcastError (String filename, String plId) {
    Intent intent = new Intent();
    intent.setAction( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", this.status.name() );
    if ( filename != null ) {
      intent.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename );
    }
    if ( plId != null ) {
      intent.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", plId );
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding (ContextWrapper ctxw) {
    return readStatus(ctxw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding (ContextWrapper ctxw) {
    PlaylistStatus stat = readStatus( ctxw );
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding (ContextWrapper ctxw) {
    PlaylistStatus stat = readStatus( ctxw );
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate () {
    super.onCreate();
  }
  
  @Override
  public void onDestroy () {
    // A save in progress is left to finish when the service is destroyed; only a pending or
    // running load is marked cancelled.
    if ( this.status != PlaylistStatus.SAVING ) {
      if ( this.fileTask != null && ( this.fileTask.isPending() || this.fileTask.isRunning() )) {
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ( this.expandTask != null && ( this.expandTask.isPending() || this.expandTask.isRunning() )) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent (Intent intent) {
    if ( intent != null ) {
      final String action = intent.getAction();
      if ( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.LOAD".equals(action)) {
        this.writeStatus( PlaylistStatus.LOADING );
        String filename = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME" );
        // Without the extra, a file may be at most one day old (86,400,000 ms).
        long maxAge = intent.getLongExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
        if ( filename != null && ! "".equals(filename)) {
          Playlist pl = this.loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load and takes precedence, so even a playlist that
          // loaded is discarded and reported as CANCELLED_LOADING.
          if ( this.cancelled ||
              (  this.fileTask != null && this.fileTask.isCancelled() ) ||
              ( this.expandTask != null && this.expandTask.isCancelled() )) {
            this.writeStatus( PlaylistStatus.CANCELLED_LOADING );
            this.broadcastError( filename, null );
          } else if ( pl != null ) {
            if ( pl != null ) {
              Intent broadcast = new Intent();
              broadcast.setAction( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_LOADED" );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // The static field is updated before sending, so receivers that call
              // getCurrentPlaylist get the new playlist.
              Audio319143_PlaylistManager.currentPlaylist = pl;
              broadcast.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename );
              sendBroadcast( broadcast );
            }
          } else {
            // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader failed or was cancelled without throwing.
            Intent broadcast = new Intent();
            broadcast.setAction( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS", this.status.name() );
            broadcast.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( broadcast );
          }
        } else {
          // Reached when the FILENAME extra is missing or empty.
          this.writeStatus( PlaylistStatus.ERROR_LOADING );
          this.broadcastError( filename, null );
        }
      } else if ( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.EXPAND".equals(action)) {
        this.writeStatus( PlaylistStatus.EXPANDING );
        Playlist origPl = currentPlaylist;
        if ( origPl != null ) {
          String plId = origPl.id;
          boolean saveAfterExpanding = false;
          Playlist expandedPl = null;
          // All four resource ids are expected from the caller; a missing extra defaults to 0,
          // which is not a resource id that getStringArray can resolve.
          int refFilesResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", 0 );
          int refTitlesResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", 0 );
          int refDescriptionsResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          int refTrackTypesResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          String filename = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME" );
          // Only an empty filename turns saving off; a null filename keeps the requested flag, and
          // savePlaylist then reports ERROR_SAVING.
          if ( "".equals(filename) ) {
            saveAfterExpanding = false;
          } else {
            saveAfterExpanding = intent.getBooleanExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
          }
////////// expand pl
          if ( this.cancelled ) {
            // The expander is never created in this branch, and the method returns right away
            // without a result broadcast.
            this.writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, origPl.id );
            return;
          } else if ( origPl != null ) {
            Resources resources = getResources();
            if ( resources != null ) {
              // The field is set before expand runs, so a CANCEL arriving during expansion can
              // reach this expander.
              this.expandTask = new Playlist.PlaylistExpander( origPl.id, origPl.title );
              if ( this.expandTask != null ) {
                String[] refFileNames = resources.getStringArray( refFilesResId );
                String[] refFileTitles = resources.getStringArray( refTitlesResId );
                String[] refDescrips = resources.getStringArray( refDescriptionsResId );
                String[] refTypes = resources.getStringArray( refTrackTypesResId );
                this.expandTask.description = origPl.description;
                this.expandTask.comment = origPl.comment;
                this.expandTask.author = origPl.author;
                this.expandTask.category = origPl.category;
                // Expansion runs synchronously on the worker thread, and build produces the new
                // playlist that replaces the original below.
                expandedPl = this.expandTask.expand( refFileNames, refFileTitles, refDescrips, refTypes ).build();
              }
            }
          }
////////// end of expand pl
          if ( this.expandTask != null && this.expandTask.isCancelled() ) {
            this.writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, plId );
          } else if ( expandedPl != null ) {
            this.writeStatus( PlaylistStatus.EXPANDED );
            if ( expandedPl != null ) {
              Intent broadcast = new Intent();
              broadcast.setAction( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // currentPlaylist is replaced before the broadcast, so receivers that look it up by
              // the broadcast id find the expanded playlist.
              Audio319143_PlaylistManager.currentPlaylist = expandedPl;
              broadcast.putExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id );
              sendBroadcast( broadcast );
            }
            // The save runs after the EXPANDED broadcast, so receivers first see PLAYLIST_EXPANDED
            // and then PLAYLIST_SAVED or an error.
            if ( saveAfterExpanding ) {
              savePlaylist( expandedPl, filename );
              // updates status and broadcasts as necessary
            }
          } else {
            this.writeStatus( PlaylistStatus.ERROR_EXPANDING );
            this.broadcastError( null, plId );
          }
        } else {
          // Reached when no playlist has been loaded or set, so no playlist id can be reported.
          this.writeStatus( PlaylistStatus.ERROR_EXPANDING );
          this.broadcastError( null, null );
        }
      } else  if ( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.SAVE".equals(action)) {
        // only use for currentPlaylist
        this.writeStatus( PlaylistStatus.SAVING );
        // Whatever playlist is current gets saved; if none is set, savePlaylist reports
        // ERROR_SAVING.
        String filename = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME" );
        savePlaylist( Audio319143_PlaylistManager.currentPlaylist, filename );
        // updates status and broadcasts as necessary
      } else if ( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.CANCEL".equals(action)) {
        // see onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // while an earlier request is still being handled.
    if ( intent != null ) {
      String action = intent.getAction();
      if ( "com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if ( this.fileTask != null ) {
          this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( this.expandTask != null ) {
          this.expandTask.cancel();
        }
        // Stopping the service triggers onDestroy, which repeats the cancellation for tasks that
        // are still pending or running.
        this.stopSelf();
        // onDestroy also cancels the tasks
      }
    }
    // Passing every intent to the superclass queues it for onHandleIntent; a CANCEL also ends up
    // there, where it does nothing.
    return super.onStartCommand( intent, flags, startId );
  }
}
