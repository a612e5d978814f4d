/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread, and
 * reports each outcome as a broadcast intent. setStatus keeps the current PlaylistStatus in a
 * field and also commits it to private shared preferences, so the static getStatus and isXyz
 * helpers can read it without a reference to the service. The loaded or expanded playlist goes
 * into a static field that other components read and replace through static accessors. A CANCEL
 * request is handled in onStartCommand before it is queued: it sets a flag and cancels any loader
 * or expander, so the worker code checks for cancellation after each long step.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319046_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and read by other components through the static accessors. Only a
	 * fresh load or a successful expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are written on the worker thread but read on the main thread by
	 * onStartCommand and onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand. No shown code resets it, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * An in-memory copy of the last status that setStatus wrote. broadcastError reads this copy,
	 * not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public Audio319046_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio319046_PlaylistManager");
	}
	// Other components can read the current playlist through this static getter
	// and use isXyz() to determine whether the playlist is ready for them to use.
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Returns the playlist only when the load succeeds and the file is fresh. In every other case
	 * it returns null and leaves the reason in status. A cancelled or failed load does not change
	 * status, so the caller's LOADING stays in place.
	 */
	private Playlist loadPlaylist(String playlistFileName,long staleAfterMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this,playlistFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist is returned.
				} else {
					// The saved time is taken before load, so the time spent reading the file does
					// not count toward the age.
					long timeElapsed = currentTimeMillis - loader.timestamp;
					// A max age of zero or less means the file never goes stale. Example: with the
					// default of 86400000 and a timestamp 1000 ms before now, the elapsed time is
					// 1000, which passes, so the file is FRESH. A timestamp in the future gives a
					// negative elapsed time, so the file is STALE.
					if (staleAfterMillis <= 0 || (timeElapsed >= 0 && timeElapsed <= staleAfterMillis)) {
						// We found a playlist and it's still fresh.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// We found a playlist but it's out of date.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnfe) {
				// Let caller deal with the error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Let caller deal with the error.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the status that setStatus committed, using the same preferences name and key. If
	 * nothing is stored yet, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager",ContextWrapper.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			if (playlistManagerPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	// Lets other components replace the current playlist or set it to null.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist,String playlistFileName) {
		boolean error = false;
		// A null playlist or a null or empty file name skips the save. The code then reports
		// ERROR_SAVING through the error path below.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,playlistFileName);
					// Notify our client that we've successfully saved the playlist, 
					// in case that client wanted to listen for that event.
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", playlistFileName);
					sendBroadcast(playlistSavedIntent);
				} catch(IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		// An IOException from save and a rejected input both end here. They get the same
		// ERROR_SAVING status and error broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName,null);
		}
	}
	/**
	 * commit writes the status to disk before returning, so a getStatus call from another
	 * component sees it straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerPrefs = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager",ContextWrapper.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
			if (playlistManagerPrefsEditor != null) {
				playlistManagerPrefsEditor.putString("STATUS", status.name());
				playlistManagerPrefsEditor.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status field, so every caller sets the error status first.
	 * The file name and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String playlistFileName,String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS",status.name());
		if (playlistFileName != null) {
			errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME",playlistFileName);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID",playlistID);
		}
		sendBroadcast(errorIntent);
	}
	// convenience method for clients
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    }
	@Override
	public void onDestroy() {
		// A running save is not cancelled when the service is destroyed, so the file is not left
		// half written. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
        	final String action = intent.getAction();
        	if ("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.action.LOAD".equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String playlistFileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
        		// The max age defaults to 86400000 ms, which is 24 hours, when the intent does not
        		// supply one.
        		long staleAfterMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
        		if (playlistFileName == null || "".equals(playlistFileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFileName,null);
        		} else {
        			Playlist playlist = loadPlaylist(playlistFileName,staleAfterMillis);
        			// After we finish loading, check if the user has cancelled.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(playlistFileName,null);
        			} else if (playlist != null) { 
        				if (playlist != null) {
        					// We loaded the playlist and it's fresh.
        					Intent loadedIntent = new Intent();
        					loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.broadcast.PLAYLIST_LOADED");
        					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
        					loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME",playlistFileName);
        					sendBroadcast(loadedIntent);
        				}
        			} else {
        				// The playlist has not been loaded; report the status to our client.
        				Intent notLoadedIntent = new Intent();
            			notLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The STATUS extra tells clients why no playlist was loaded, for example
            			// STALE, NOT_FOUND or ERROR_LOADING.
            			notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS",status.name());
            			notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", playlistFileName);
            			sendBroadcast(notLoadedIntent);
        			}
        		}
        	} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion starts from whatever playlist is current. If none is loaded, the
        		// request ends with ERROR_EXPANDING and no file name or ID.
        		Playlist initialPlaylist = currentPlaylist;
        		if (initialPlaylist != null) {
        			String playlistID = initialPlaylist.id;
	    			int filesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID",0);
	    			int titlesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID",0);
	    			int descriptionsResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	    			int trackTypesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	    			String playlistFileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME");
	    			// A null file name passes this check. If the save flag is also set,
	    			// savePlaylist then rejects the null name and reports ERROR_SAVING.
	    			boolean saveAfterExpanding = !"".equals(playlistFileName);
	    			saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
	    			Playlist expandedPlaylist = null;
	    			// This catches a CANCEL that arrived before expansion began, so no expander is
	    			// ever created.
	    			if (cancelled) {
	    				// The user cancelled before we started to expand the playlist.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null,initialPlaylist.id);
	    				return;
	    			} else if (initialPlaylist != null) { 
	    	    		Resources resources = this.getResources();
	    	    		if (resources != null) {
	    					expander = new Playlist.PlaylistExpander(initialPlaylist.id,initialPlaylist.title);
	    					if (expander != null) {
		    					// The four string arrays come from the resource IDs given in the
		    					// intent extras, which default to 0 when missing. The description,
		    					// author, category and comment are copied from the current
		    					// playlist onto the expander.
		    					String[] files = resources.getStringArray(filesResID);
		    					String[] titles = resources.getStringArray(titlesResID);
		    					String[] descriptions = resources.getStringArray(descriptionsResID);
		    					String[] trackTypes = resources.getStringArray(trackTypesResID);
		    					expander.description = initialPlaylist.description;
		    					expander.author = initialPlaylist.author;
		    					expander.category = initialPlaylist.category;
		    					expander.comment = initialPlaylist.comment;
		    					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    					}
	    	    		}
	    			}
	    			// The expander's own cancelled state is checked first, so a cancel during
	    			// expansion is reported as CANCELLED_EXPANDING rather than as an expansion
	    			// error.
	    			if (expander != null && expander.isCancelled()) {
	    				// The user cancelled the playlist while it was being expanded.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null,playlistID);
	    			} else if (expandedPlaylist == null) { 
	    				// The playlist could not be expanded.
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null,playlistID);
	    			} else {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				if (expandedPlaylist != null) { 
	    					Intent expandedIntent = new Intent();
	    					expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the current one before the broadcast
	    					// is sent, so receivers can read it straight away with
	    					// getCurrentPlaylist.
	    					currentPlaylist = expandedPlaylist;
	    					expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
	    					sendBroadcast(expandedIntent);
	    				}
	    				// The save runs after EXPANDED has been broadcast. Status then moves to
	    				// SAVING and ends at SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding) {
	    					savePlaylist(expandedPlaylist,playlistFileName);
	    				}
	    			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null,null);
        		}
        	} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// This saves whatever playlist is current when the request reaches the queue. If
        		// none is loaded, the result is ERROR_SAVING.
        		savePlaylist(currentPlaylist,intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME"));
        	} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.action.CANCEL".equals(action)) {
        		// Handled in onStartCommand.
        	}
		}
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps074.Audio319046.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then also cancels any loader or
				// expander that is still running or pending.
				stopSelf();
			}
		}
		// Passing the intent on still queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
