/*
 * Runs playlist jobs one at a time on the IntentService worker thread: load a saved playlist,
 * expand the current one from four string-array resources, and save it, each reported by a
 * broadcast. Every step records a PlaylistStatus both in mStatus and in private shared
 * preferences, so other components can poll it through getStatus and the isLoading, isSaving and
 * isExpanding helpers. The current playlist sits in a static field, so the service can stop and be
 * recreated without losing it. A CANCEL intent is handled in onStartCommand on the main thread, so
 * it can stop a running loader or expander. Expanding needs a playlist already set by a load or by
 * setCurrentPlaylist.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319058_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD      = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE      = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND    = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL    = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME   = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED   = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager";
	public static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Static so the playlist survives after the service stops itself, and so getCurrentPlaylist
	 * can read it without a service instance.
	 */
	private static Playlist mPlaylist = null;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread; once true it stays
	 * true for this service instance.
	 */
	private volatile boolean mCancelled = false;

	public Audio319058_PlaylistManager() {
		super("Audio319058_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return mPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { mPlaylist = playlist; }

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise returns the name last saved
	 * by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if (prefs.contains(PREFERENCES_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, mLoader holds the loader built by savePlaylist, so it is not
		// marked cancelled here.
		if(mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(mExpander != null && (mExpander.isPending() || mExpander.isRunning())) mExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86,400,000 ms, which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// The status is set before the filename is checked, so an empty or missing
				// filename goes from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// All three cancel signals are checked, because a CANCEL can arrive through
					// onStartCommand while loadPlaylist is still running.
					if(!mCancelled && !(mLoader != null && mLoader.isCancelled()) && !(mExpander != null && mExpander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent notifyLoadIntent = new Intent();
								notifyLoadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// mPlaylist is replaced only on a successful load; a stale,
								// missing or failed file leaves the previous playlist in place.
								mPlaylist = playlist;
								notifyLoadIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(notifyLoadIntent);
							}
						}
						else {
							Intent notifyNotLoadedIntent = new Intent();
							notifyNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader reported failure
							// without throwing.
							notifyNotLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
							notifyNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notifyNotLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the playlist fixed for this expand even if
				// setCurrentPlaylist changes the static field meanwhile.
				Playlist playlist = mPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for an id of 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander is built from the id and title, and the other metadata
							// is copied over before expand runs.
							mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(mExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								mExpander.title = playlist.title;
								mExpander.description = playlist.description;
								mExpander.author = playlist.author;
								mExpander.category = playlist.category;
								expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over any result, and the broadcast
					// still carries the original playlist id.
					if(mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent notifyExpandIntent = new Intent();
							notifyExpandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// mPlaylist is replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							mPlaylist = expandedPlaylist;
							notifyExpandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(notifyExpandIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist itself checks for a null playlist and a null or empty filename, and
				// reports ERROR_SAVING for either.
				savePlaylist(mPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancelling here
		// reaches a job the worker is busy with; the queued CANCEL intent does nothing in
		// onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if(mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(mExpander != null) {
				mExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long loaderTime;
		long now;
		long age;
		// Kept in a field so onStartCommand and onDestroy can cancel the load from the main
		// thread.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				// The current time is read before the load, so the time spent loading does not
				// count toward the playlist's age.
				now = System.currentTimeMillis();
				mLoader.load(this, filename);
				if(!mLoader.isCancelled() && !mLoader.hasFailed()) {
					loaderTime = mLoader.timestamp;
					// For example, with a maximum of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age is over the maximum, so the result is STALE and null; a
					// maximum of 0 or less turns the age check off.
					age = now - loaderTime;
					// a saved playlist older than maxAgeMillis (or dated in the future) is stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if(prefEditor != null) {
				prefEditor.putString(PREFERENCES_KEY_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries mStatus as it is at the time of the call, so every caller sets the
	 * status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent notifyErrorIntent = new Intent();
		notifyErrorIntent.setAction(BROADCAST_ERROR);
		notifyErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyErrorIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if(filename != null) {
			notifyErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			notifyErrorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(notifyErrorIntent);
	}

	/**
	 * Replaces mLoader with a loader wrapping the playlist; on success it broadcasts SAVED and
	 * returns, while invalid input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if(mLoader == null) return;
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notifySaveIntent = new Intent();
				notifySaveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifySaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifySaveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(notifySaveIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
