/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast and as a status name stored in SharedPreferences. A load
 * reads a file through Playlist.PlaylistLoader, rejects it when its timestamp is outside the
 * allowed age, and publishes it in the static currentPlaylist. An expand rebuilds currentPlaylist
 * from four string-array resources through Playlist.PlaylistExpander, replaces it, and can then
 * save it. A save writes currentPlaylist, so a load, expand or setCurrentPlaylist must come first.
 * The volatile loader, expander and cancelled fields are shared with onStartCommand and onDestroy,
 * which run on the main thread and cancel work in progress.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 This service executes save, load and expand operations for playlists.
 Cancel requests are handled in onStartCommand, so running tasks can be cancelled.
 The service status can be checked at any time, as it is stored in SharedPreferences.
 */

public class Audio319061_PlaylistManager extends IntentService {

	/**
	 * Action names and extra keys that callers put in the intents handled by onHandleIntent and
	 * onStartCommand.
	 */
	public static final String
	intentAction_load							= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.LOAD",
	intentAction_save							= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.SAVE",
	intentAction_expand							= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.EXPAND",
	intentAction_cancel							= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.CANCEL",
	intentExtra_filename						= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME",
	intentExtra_status							= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS",
	intentExtra_playlistID						= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID",
	intentExtra_filesResID						= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID",
	intentExtra_titlesResID						= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID",
	intentExtra_descriptionsResID				= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	intentExtra_trackTypesResID					= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	intentExtra_saveAfterExpanding				= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	intentExtra_maxAgeMilliSecs					= "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives a service instance and activities can read it through
	 * getCurrentPlaylist; it is replaced only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set to true by onStartCommand on a cancel request; the constructor is the only place it is
	 * set to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Result broadcasts, all sent with CATEGORY_DEFAULT; the error broadcast carries the status
	 * name and, when known, the filename or playlist ID.
	 */
	public static final String
	intentBroadcast_error						= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.ERROR",
	intentBroadcast_playlistLoaded				= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_LOADED",
	intentBroadcast_playlistNotLoaded			= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	intentBroadcast_playlistExpanded			= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	intentBroadcast_playlistSaved				= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Preferences file and key under which saveStatus stores the status name and readStatus reads
	 * it back.
	 */
	private static final String
	sharedPreferencesName						= "com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager",
	sharedPreferencesKeyStatus					= "STATUS";

	public Audio319061_PlaylistManager() {
		super("Audio319061_PlaylistManager");

		// Only the in-memory copy is set here; the stored value keeps whatever an earlier run
		// wrote until saveStatus runs.
		status = PlaylistStatus.UNKNOWN; // updated as the service keeps performing operations

		cancelled = false;
	}

	// retrieves the most recently expanded or loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// reads the playlist file; returns null if it could not be read, was cancelled or is stale
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// no playlist if loading was cancelled or failed
	    		if(!loader.isCancelled() && !loader.hasFailed()){
		    		long fileAge = currentTimeMillis - loader.timestamp;
	    			// A maximum age of zero or less turns the check off. Example: with the one-day
	    			// default of 86400000 ms and a timestamp 90000000 ms old, fileAge exceeds the
	    			// limit and the result is STALE with a null playlist; a negative age means the
	    			// timestamp is later than the start time.
	    			if(maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)){// stale if older than the maximum age or modified in the future
	    				saveStatus(PlaylistStatus.STALE);
	    			}
	    			else{
	    				playlist = loader.getPlaylist(this);

	    				saveStatus(PlaylistStatus.FRESH);
	    			}
	    		}
			}
			catch(FileNotFoundException e){
				// The playlist stays null, and onHandleIntent sends the not-loaded broadcast with
				// this status.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when nothing is stored; the stored string goes to valueOf, so it must be
		// a PlaylistStatus name as written by saveStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
		if(sharedPreferences != null){
			if(sharedPreferences.contains(sharedPreferencesKeyStatus))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(sharedPreferencesKeyStatus, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets callers supply the playlist that a later save or expand request works on, without
	 * loading a file.
	 */
	static void setCurrentPlaylist(final Playlist playlist){
		currentPlaylist = playlist;
	}
	
	// save will not update the current playlist object
	private void savePlaylist(final Playlist playlist, final String pathname){
		// A null or empty pathname or a null playlist gives ERROR_SAVING; broadcastError leaves
		// out a null pathname.
		if(playlist == null || pathname == null || "".equals(pathname)){
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathname,null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running.
		saveStatus(PlaylistStatus.SAVING);
		
		// kept in the loader field, which is also referenced by onDestroy
 		loader = new Playlist.PlaylistLoader(playlist);
 		if(loader == null)
			return;
 		try{
			loader.save(this, pathname);
			
			// Reached only when save returned without throwing; the saved broadcast carries the
			// pathname.
			saveStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(intentBroadcast_playlistSaved);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio319061_PlaylistManager.intentExtra_filename,pathname);
			sendBroadcast(broadcast);
			return;
		}
 		catch(IOException e){
 			e.printStackTrace();
 		}
		// Reached only after save threw an IOException.
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathname,null);
	}
	
	// keeps the status in memory and in SharedPreferences
	private void saveStatus(final PlaylistStatus status){
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component made just after
		// sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putString(sharedPreferencesKeyStatus, status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(final String filename, final String playlist_id){
		Intent broadcast = new Intent();
		broadcast.setAction(intentBroadcast_error);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra(intentExtra_status,status.name());
		if(filename != null)
			broadcast.putExtra(intentExtra_filename,filename);
		if(playlist_id != null)
			broadcast.putExtra(intentExtra_playlistID,playlist_id);
		sendBroadcast(broadcast);
	}
	/**
	 * These checks read the stored status, so they work from any component without a reference to
	 * the running service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}
	@Override
	public void onDestroy(){
		// The loader is cancelled by setting its state directly; an expander that is running or
		// pending is cancelled in every case.
		if(status != PlaylistStatus.SAVING){// a save in progress is not cancelled
			if(loader != null){
				if(loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null){
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction(),
            filename;
            long maxAgeMilliSecs;
            // Each branch first stores a status, so readers see LOADING, EXPANDING or SAVING while
            // the work runs.
            if (intentAction_load.equals(action)) {
            	saveStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra(intentExtra_filename);
            	// 86400000 ms is 24 × 60 × 60 × 1000 ms, used when the caller gives no maximum
            	// age.
            	maxAgeMilliSecs = intent.getLongExtra(intentExtra_maxAgeMilliSecs, 86400000L); // one day
            	if(filename == null || "".equals(filename)){
            		saveStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename,null);
            	}
            	else{
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            		// Checked whatever the load returned, since a cancel from onStartCommand can
            		// arrive during the load; an expander left over from an earlier expand that
            		// was cancelled also counts.
            		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                		saveStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename,null);
            		}
            		else{
        	    		// The not-loaded broadcast carries the status loadPlaylist stored, such as
        	    		// STALE, NOT_FOUND or ERROR_LOADING.
        	    		if(playlist == null){
        	    			Intent broadcast = new Intent();
        	    			broadcast.setAction(intentBroadcast_playlistNotLoaded);
        	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	    			broadcast.putExtra(intentExtra_status,status.name());
        	    			broadcast.putExtra(intentExtra_filename,filename);
        	    			sendBroadcast(broadcast);
        	    		}
        	    		else if(playlist != null){
        	    			Intent broadcast = new Intent();
            		        broadcast.setAction(intentBroadcast_playlistLoaded);
            		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		        
            		        // update now so it will be available to the activity
            		        currentPlaylist = playlist;
        	    			broadcast.putExtra(intentExtra_filename,filename);
            		        sendBroadcast(broadcast);
        	    		} 
            		}
            	}
            } 
            else if (intentAction_expand.equals(action)) {
               	saveStatus(PlaylistStatus.EXPANDING);
            	
            	// Takes a local copy of the static field, which is replaced only after a
            	// successful expand.
            	Playlist playlist = currentPlaylist;

				if(playlist != null){
					String playlist_id = playlist.id;// fetched early, as playlist is replaced below
					
		            	// A missing extra yields 0, so each of the four must name a string-array
		            	// resource for getStringArray below.
		            	int	files_res_id = intent.getIntExtra(intentExtra_filesResID, 0),
		    				titles_res_id = intent.getIntExtra(intentExtra_titlesResID, 0),
		    				descriptions_res_id = intent.getIntExtra(intentExtra_descriptionsResID, 0),
		    				trackTypes_res_id = intent.getIntExtra(intentExtra_trackTypesResID, 0);
		            	filename = intent.getStringExtra(intentExtra_filename);
		            	// A null filename passes this check, so with the flag set savePlaylist is
		            	// still called and reports ERROR_SAVING.
		            	boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(intentExtra_saveAfterExpanding, false));
		            	
		            	// A cancel seen before expanding starts ends the request here, leaving
		            	// currentPlaylist unchanged.
		            	if(cancelled){
		            		playlist = null;
		            		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null,playlist_id);
		            		return;
		            	}
		            	else if(playlist != null){
		            		Resources res = getResources();
		            		if(res != null){
		            			// The expander gets only the ID and title; the other fields are
		            			// copied below so the rebuilt playlist keeps them.
		            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                		if(expander != null){
						    		String files[] = res.getStringArray(files_res_id),
								    		titles[] = res.getStringArray(titles_res_id),
								    		descriptions[] = res.getStringArray(descriptions_res_id),
								    		trackTypes[] = res.getStringArray(trackTypes_res_id);
						    		expander.author = playlist.author;
						    		expander.description = playlist.description;
						    		expander.comment = playlist.comment;
						    		expander.category = playlist.category;
						    		// The four arrays are passed to expand, and build returns the
						    		// new playlist that replaces the local copy.
						    		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		                		}
		                		else
		                			playlist = null;
		            		}
		            		else
		            			playlist = null;
		            	}

	            		// The expander may have been cancelled during expand by onStartCommand or
	            		// onDestroy.
	            		if(expander != null && expander.isCancelled()){
	                		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                		broadcastError(null,playlist_id);
	            		}
	            		else if(playlist == null){
		                	saveStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null,playlist_id);
		               	}
            	    	else{
            	    		saveStatus(PlaylistStatus.EXPANDED);
            	    		if(playlist != null){
    	    			   		Intent	broadcast = new Intent();
            		    		broadcast.setAction(intentBroadcast_playlistExpanded);
            		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		    		// Published before the broadcast is sent, so a receiver that calls
            		    		// getCurrentPlaylist gets the new playlist.
            		    		currentPlaylist = playlist;
            		    		broadcast.putExtra(intentExtra_playlistID,playlist.id);
            		    		sendBroadcast(broadcast);
            	    		}
            	    		// The status moves from EXPANDED to SAVING, then to SAVED or
            	    		// ERROR_SAVING.
            	    		if(saveAfterExpanding)
    	    			   		savePlaylist(playlist, filename);
            	    	}
				}
				else{
					// With no current playlist, the error broadcast carries neither a filename nor
					// an ID.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}

			} 
            else if (intentAction_save.equals(action)) {
            	// requires the current playlist, either passed in by the caller or recently loaded
               	saveStatus(PlaylistStatus.SAVING);
               	filename = intent.getStringExtra(intentExtra_filename);
				// Saves whatever currentPlaylist holds now; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            }
            // cancelling is handled in onStartCommand
            else if(intentAction_cancel.equals(action)){}
        }
    }
	
	// cancel requests are handled here, since onHandleIntent processes intents one at a time
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
    	// so a cancel reaches the loader or expander of a request still in progress; the cancel
    	// intent is still passed on and onHandleIntent ignores it.
    	if (intent != null
    	&& intentAction_cancel.equals(intent.getAction())) {
    		cancelled = true;
    		if(loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if(expander != null)
    			expander.cancel();
        	// Requests that the service stop, which then runs onDestroy.
        	stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
