/*
 * Shows the tracks of one playlist and controls their playback through a bound AudioService, with
 * a seek bar, transport buttons, shuffle and repeat indicators, sharing, a track info dialog and
 * setting a track as a ringtone, notification or alarm sound. The playlist is built from resource
 * arrays in onCreate or, when expandable, loaded or expanded by Audio319144_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver. onStart binds the service and registers the receivers,
 * and onStop undoes both. Service broadcasts change the controls only while the service plays this
 * activity's playlist. Shuffle and repeat modes are stored in shared preferences and copied onto
 * the playlist and the service.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row click and context menu target
 * of PlaylistAdapter, which receives this activity three times when refreshList creates it.
 */
public class Audio319144 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {
	/**
	 * Codes 1 to 3 serve three roles at once: the context menu group id of the matching entry, the
	 * request code passed to requestPermissions, and the value kept in pendingRequestCode, so
	 * onRequestPermissionsResult can switch on them directly.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids: showDialog creates them through onCreateDialog and fills them in
	 * onPrepareDialog each time they are shown.
	 */
	static final int SHOW_DIALOG_TRACK_INFO = 2;
	static final int SHOW_DIALOG_GETTING_TRACK_INFO = 3;

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Returns "audio_event": the activity type in lower case plus "_event".
	 */
	private static String getEventKey() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	private static boolean sEnabled = true;

	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * reads it to start the animation late, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the options menu keeps its refresh action; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment a track info dialog is shown until it is dismissed or cancelled;
	 * onPrepareDialog fills the dialog only while it holds, and onCreate uses it to load the
	 * playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for each track info row; onPrepareDialog hides a row whose value is null or empty, so
	 * callers set unused rows to the empty string.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog; new dialogs start at 0.
	 */
	int trackInfoScrollY;
	/**
	 * Content view inflated in onCreateDialog and searched again in onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved with the
	 * instance state and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * -1 until onCreate reads the theme color; passed to AppThemeHelper.getAppName when share text
	 * falls back to the app name.
	 */
	int themeColorCache = -1;

	/**
	 * A sound request held across permission dialogs and the settings screen: the request code (1
	 * to 3) and the playlist row. -1 means nothing is pending, and each decline, cancel or
	 * completed request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int toolbarColor;

	/**
	 * Assigned in onCreate before other methods read it; refreshList, playTrackAt, the button
	 * handlers and the receivers call getAdapter on it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainedInstance;

	// properties

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True when the resource track types let the playlist be expanded; then the playlist comes
	 * from the manager service instead of being built in onCreate, and onStop and onRestart save
	 * or reload it.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next refreshList or service connection starts playback at row 0 and clears
	 * the flag; onCreate clears it on every creation.
	 */
	private boolean pendingRefresh;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * activeColor tints the buttons, the time labels and any indicator whose mode is on;
	 * inactiveColor tints indicators whose mode is off. applyThemeColors replaces both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected; bindRequested is true from a bindService call
	 * until onStop. onStart binds only when both are false, and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate the sound and share entries: each is added to the context menu and acted on only while
	 * its flag is true. shareMenuVisible likewise decides whether the options menu keeps its share
	 * action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;

	/**
	 * Next visibility for the blinking time label: true means the next tick shows it.
	 */
	private boolean blinkOn = false;

	/**
	 * Item whose info is being fetched; non-null from the info menu tap until a task callback, a
	 * cancel or an error clears it. It is parcelled into the saved state so the fetch can restart
	 * after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy;
	 * each completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last stream whose metadata came back empty; onPrepareDialog skips the fetch for
	 * that uri and shows an empty result at once. Volatile so a write on one thread is seen on
	 * others.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Activities are constructed on the main thread, so this handler posts there; the info
	 * callbacks use it to change dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// broadcast receivers

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop; the null checks keep onStart from registering twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// services

	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * While cacheService is null, cache actions fall back to starting AudioCacheService with an
	 * intent.
	 */
	private AudioCacheService cacheService;
	private CacheHandle cacheHelper;
	/**
	 * Background cache reconciliation, cancelled in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Sets audioService from the binder on connect; the field outlives a disconnect and is cleared
	 * only in onDestroy.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the service. Everything below
			// assumes audioService is non-null once this line runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs now that audioService is set, so the seek bar and play/pause buttons reflect
			// the service's current track.
			updateSeekBar();
			// A service already paused makes the time label blink straight away, the same as a
			// Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}
			// Reconciles playlists: if the service holds a non-empty playlist that isSameAs ours,
			// the activity adopts the service's instance so both share one current index and
			// state; if the service holds none or an empty one, it receives ours. A non-empty,
			// different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex is reset to 0 and autoplay turned off here, as in playTrackAt
						// and the pause and stop menu actions.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that arrived before the service was bound starts row 0 once it is.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are redrawn here because the mode lookups fall back to the service's
			// values when the preferences cannot be opened.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Asks the cache service to load this screen's cache file as soon as it connects.
			cacheService.requestLoad("Audio319144_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the cache handle with the flag; cacheService itself keeps its reference.
			cacheHelper = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label: with blinkOn false it hides and sets blinkOn, with
			// blinkOn true it shows and clears it, so two ticks make one blink. Ticks do nothing
			// before the label has been looked up.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	 /**
	  * True only when the service is bound and its playlist isSameAs this activity's; broadcasts,
	  * prev and next, seeking and the play/pause buttons all depend on it.
	  */
	 private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Runs the storage permission step of a sound request. The type and row are stored first
	 * because the rationale dialog and the permission result arrive later and read them back. The
	 * type doubles as the permission request code, so onRequestPermissionsResult knows which sound
	 * to set. With permission already held the sound is set at once.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored code at click time; the dialog's own arguments
								// do not carry it.
								ActivityCompat.requestPermissions(Audio319144.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// we already have permission, call setRingtone
			switch (ringtoneType) {
				// Maps the request code to the RingtoneManager type; any other code sets nothing.
				case REQUEST_SET_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge as its maximum age
	 * in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.LOAD", null,
				this, Audio319144_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319144_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// callback for non-stream file metadata
	private static class FileInfoCallback implements FileTrackInfoTask.FileTrackInfoTaskCallback {
		/**
		 * Receives file or asset metadata and swaps the progress dialog for the track info dialog;
		 * it uses the item passed in at creation, not gettingTrackInfoItem, which it clears.
		 */
		private final Audio319144 activity;
		private final AudioItem item;
		FileInfoCallback(final Audio319144 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onPostExecute(final AudioItem taskItem, final FileMetadata metadata) {
			// Cleared before posting, so cancelling the progress dialog now finds no task to
			// cancel.
			activity.trackInfoTask = null;
			activity.gettingTrackInfoItem = null;
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					public void run() {
						activity.removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
						activity.trackInfoTitle = item.title;
						// Null metadata blanks artist, album and year, which onPrepareDialog then
						// hides.
						if (metadata != null) {
							activity.trackInfoArtist = metadata.artist;
							activity.trackInfoAlbum = metadata.album;
							activity.trackInfoYear = metadata.year;
						} else {
							activity.trackInfoArtist = "";
							activity.trackInfoAlbum = "";
							activity.trackInfoYear = "";
						}
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(SHOW_DIALOG_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onPreExecute(final AudioItem taskItem) {
		}

		@Override
		public void onCancelled(final AudioItem taskItem) {
		}
	}

	// callback for stream metadata
	private static class StreamInfoCallback implements TrackInfoTask.TrackInfoTaskCallback {
		/**
		 * Receives stream metadata and passes it on to Audio319144_StreamInfoListener.
		 */
		private final Audio319144 activity;
		private final AudioItem item;
		StreamInfoCallback(final Audio319144 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onPostExecute(final AudioItem taskItem, final StreamMetadata metadata) {
			activity.trackInfoTask = null;
			activity.gettingTrackInfoItem = null;
			// Compared by identity with the shared empty instance; a match records the uri so the
			// next info request for it skips the fetch.
			if (metadata == StreamMetadata.empty()) activity.lastBadHtml = item.uri;
			new Audio319144_StreamInfoListener(activity, item).onResult(metadata);
		}

		@Override
		public void onPreExecute(final AudioItem taskItem) {
		}

		@Override
		public void onCancelled(final AudioItem taskItem) {
		}
	}

	// runnable invoked when the asset file of a track could not be opened
	private static class AssetErrorRunnable implements Runnable {
		/**
		 * Posted when the asset for a track cannot be opened, so the dialog still shows the title
		 * and description with every other row hidden.
		 */
		private final Audio319144 activity;
		private final AudioItem item;

		AssetErrorRunnable(final Audio319144 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void run() {
			activity.removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(SHOW_DIALOG_TRACK_INFO);
		}
	}

	// runnable invoked when there is no item to get track info for
	private static class NoItemRunnable implements Runnable {
		/**
		 * Posted when the progress dialog is prepared with no item to fetch, so the dialog is
		 * closed.
		 */
		private final Audio319144 activity;

		NoItemRunnable(final Audio319144 activity) {
			this.activity = activity;
		}

		public void run() {
			activity.removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
		}
	}

	// get the display string for sharing the given audio track
	private String buildNowPlayingText(final AudioItem item) {
		// Builds the share text: the title, then whichever of artist, album and year are non-empty
		// in parentheses joined by commas, then the uri for streams; with no title, the uri alone.
		// For title Song, artist Band and album Live it gives Song (Band, Live). The result is
		// always wrapped in the listening_to string, so a null item or one with no title and no
		// uri yields listening_to with an empty argument, which the context menu share detects and
		// replaces.
		String prefix = "";
		if (item != null) {
			String content = item.title;
			if (content != null && content.length() > 0) {
				prefix = content;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					prefix += " (";
					if (hasArtist) {
						prefix += artist;
						if (hasAlbum)
							prefix += ", " + album;
						if (hasYear)
							prefix += ", " + year;
					} else if (hasAlbum) {
						prefix += album;
						if (hasYear)
							prefix += ", " + year;
					} else if (hasYear) {
						prefix += year;
					}
					prefix += ")";
				}
				if (item.isStream()) {
					if (prefix.length() > 0)
						prefix += " ";
					prefix += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					prefix = item.uri;
			}
		}
		return getString(R.string.listening_to, prefix);
	}

	/**
	 * Shared helper used here only to test whether the current theme is the material one.
	 */
	private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319144_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sThemeHelper.usesTheme(this, "material");
	}

	// expand the playlist from the track resources and save it afterwards
	private void expandPlaylist() {
		// Asks the manager service to rebuild the playlist from the four track resource arrays and
		// save it afterwards. A builder with the playlist id, the stored modes and this class name
		// is registered as the manager's current playlist before the intent is sent. The refresh
		// animation starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio319144_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio319144/playlist_799648_57219_319144";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio319144_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319144_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319144_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319144_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319144_track_types);

		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319144_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	// update the UI to reflect changes to the current playlist
	private void refreshList() {
		// Creates the adapter on the first call and afterwards only swaps its playlist, then
		// scrolls to the row saved by savePosition, or row 0 if none was saved. Nothing happens
		// until recyclerView exists.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio319144.this, Audio319144.this, Audio319144.this,
						playlist, R.layout.audio_list_row_audio319144));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// A pending refresh starts row 0 only when the service is stopped, or paused on a
			// different playlist; once a playlist and service exist the flag is cleared either
			// way.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// apply the active and inactive colors to the music controls
	private void applyThemeColors(int color) {
		// Picks the control colors: -1 means use the icon color of the toolbar theme, keeping the
		// previous activeColor when the theme attribute is absent; any other value is used as is.
		// inactiveColor starts equal to activeColor and is replaced by the theme's accent color
		// when the toolbar theme exists. The indicators get inactiveColor here;
		// updateShuffleIndicator and updateRepeatIndicator later retint them per mode.
		if (color == -1) {
			int styleId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				activeColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, styleId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int styleId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, styleId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Returns the label for a RingtoneManager sound type, used in error toasts; any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException, and the callers in
	 * this class pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// shared preference keys for shuffle and repeat modes
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys in the shared mode preferences file read and written by the mode getters and setters;
	 * PREF_PLAYLIST_MODE holds the shuffle mode's enum name.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reads the stored repeat mode name, defaulting to OFF when none is stored; an unknown stored
	 * name makes valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks
	 * apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL; the menu and indicators show
	 * this stored value rather than the playlist's own field.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// save the current position in the recycler view,
	//  as well as the playlist state to shared preferences
	// so we can restore it when we return to the activity
	private void savePosition() {
		// Writes to the activity's own preferences, not the shared mode file: the first fully
		// visible row (0 when none is fully visible) for refreshList to scroll back to, plus the
		// playlist's playback state name and current index. commit writes synchronously, so the
		// values are stored before onPause returns. Nothing is saved before onCreate has set the
		// layout manager.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored; any other tapped row starts playing at once.
		if (position >= 0) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	// context menu group ids
	private static final int CONTEXT_SHARE = 4;
	/**
	 * Context menu group ids; together with codes 1 to 3 they select the action in
	 * onContextItemSelected, while each item's id carries the row position.
	 */
	private static final int CONTEXT_AUDIO_INFO = 6;
	private static final int CONTEXT_CACHE_TRACK = 11;
	private static final int CONTEXT_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY_NEXT = 14;
	private static final int CONTEXT_PLAY_LAST = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET_PROGRESS = 18;
	private static final int CONTEXT_DELETE_CACHED_FILE = 19;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// A color of -1 means no swatch, so the control bar keeps its background. textColor goes
		// to applyThemeColors, where -1 triggers the theme lookup.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {

		// The group id names the action and the item id is the row, which onContextItemSelected
		// reads back. An invalid row gets no entries, and a row with no item gets the generic
		// title and no info entry. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_AUDIO_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) menu.add(REQUEST_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(REQUEST_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(REQUEST_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int itemIndex = item.getItemId();
		// Each item id is the row position set in onCreateContextMenu. -1 means no row and
		// goes to super.
		if (itemIndex != AdapterView.INVALID_POSITION) {
			// Each sound request needs write-settings access first: without it the request goes
			// through the system settings screen and resumes in onActivityResult; with it the
			// storage permission step runs now. The allowed flags are checked again here, not only
			// when the menu was built.
			switch (item.getGroupId()) {
				case REQUEST_SET_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
						}
					}
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
						}
					}
					break;
				case REQUEST_SET_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
						}
					}
					break;
				case CONTEXT_SHARE:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String chooserSubject = buildNowPlayingText(audioItem);
								// An item with neither title nor uri yields listening_to with an
								// empty argument; the app name is put in its place.
								if (chooserSubject.equals(getString(R.string.listening_to, "")))
									chooserSubject = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColorCache));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, chooserSubject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;

				case CONTEXT_AUDIO_INFO:
					if (playlist != null) {
						AudioItem iteminfo = playlist.getItem(itemIndex);
						if (iteminfo != null) {
							iteminfo.type.isLiveStream();
							// Storing the item and showing the progress dialog is what starts the
							// fetch: onPrepareDialog picks the task from the item's type.
							gettingTrackInfoItem = iteminfo;
							showDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_CACHE_TRACK:
					if (playlist != null) {
						AudioItem tappedItem = playlist.getItem(itemIndex);
						if (tappedItem != null && tappedItem.isDownloadable() && !tappedItem.type.isLiveStream()) {
							if (cacheService != null) {
								// Called with true as the last argument, where the intent fallback
								// below sends AUTOPLAY true; the plain download case passes false
								// in both places.
								cacheService.download(tappedItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", tappedItem.uri);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case CONTEXT_DOWNLOAD_TRACK:
					if (playlist != null) {
						AudioItem tappedItem = playlist.getItem(itemIndex);
						if (tappedItem != null && tappedItem.isDownloadable() && !tappedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(tappedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", tappedItem.uri);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem tappedItem = playlist.getItem(itemIndex);
						if (tappedItem != null) {
							cacheService.cancelDownload(tappedItem.uri);
						}
					}
					break;
				// Play next and play last both start the row immediately.
				case CONTEXT_PLAY_NEXT:
					playTrackAt(itemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_PLAY_LAST:
					playTrackAt(itemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_PAUSE:
					// Pauses only when the row is the current track of the playlist the service is
					// playing; other rows are ignored, and stop below follows the same rule.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_RESET_PROGRESS:
					// When the row is the service's current track, playback seeks to 0 as well as
					// zeroing the cached progress; other rows only lose their cached progress, and
					// only while the cache service is connected. The list is redrawn whenever
					// anything was reset.
					if (audioService != null && playlist != null) {
						boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentTrack(itemIndex);
						boolean needsRefresh;

						if (isPlaylistLoaded) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							needsRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
							needsRefresh = true;
						} else {
							needsRefresh = false;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXT_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem tappedItem = playlist.getItem(itemIndex);
						if (tappedItem != null) {
							if (cacheService != null) {
								cacheService.delete(tappedItem.uri);
							} else {
								Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", tappedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's answer directly, skipping handled = true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// start and stop the refresh action animation,
	// and remember whether we need to start it when the menu item is ready

	private MenuItem refreshMenuItem;

	/**
	 * Swaps the refresh item's action view for the progress layout; if the menu is not built yet,
	 * the flag makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the progress view and clears the flag, so a menu built later does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Keeps the share action only when shareMenuVisible and the refresh action only when
		// needRefreshAction. refreshMenuItem is captured here for the animation methods, and a
		// pending animation starts now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries matching the stored modes each time the menu opens; any
		// shuffle mode other than SEQUENTIAL checks the on entry, and an unmatched repeat mode
		// checks off.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null) {
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem selectedItem = shuffleMenu.findItem(menuId);

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(id);

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// check whether the app may write system settings
	private boolean canWriteSettings() {
		// Below VERSION_CODES.M this returns true; from M on it asks Settings.System.canWrite.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true);
	}

	// utility method to check for telephony capability
	private boolean hasTelephony() {
		// Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts
		// as no telephony.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns true for handled items and defers the rest to super; the shuffle entries change
		// the mode but leave handled false, so super also sees them.
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				// The share text prefers the service's now-playing text when the service is
				// prepared, skipping an empty or no_track text, and appends the uri for a stream:
				// now-playing Song over a stream gives listening_to with Song, a space, then the
				// uri. Without a prepared service it uses the playlist's current item. An empty
				// result becomes listening_to with the app name.
				String chooserSubject = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						chooserSubject = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (chooserSubject.length() > 0)
							chooserSubject += " ";
						chooserSubject += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						chooserSubject = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (chooserSubject.length() == 0)
					chooserSubject = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColorCache));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, chooserSubject);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				// Repeat entries act only when a playlist exists; without one they fall through to
				// super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position first so the list returns to it after the expanded
				// playlist is shown.
				savePosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffling for
	 * SHUFFLE, then stores it and toasts if text is given. Switching to SEQUENTIAL only changes
	 * the mode field; no reordering happens here. The menu passes null text, so only the indicator
	 * button toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = mode;
			// The service's playlist is shuffled separately unless hasSameOrder reports it
			// matches ours, which has just been shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null ? playingPlaylist.hasSameOrder(playlist) : false))
				playingPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, stores it and toasts if text is given;
	 * the service gets it even when no playlist exists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only retints the current image with activeColor; SEQUENTIAL and any other mode
	 * restore the shuffle icon in inactiveColor. Nothing happens before the controls are inflated.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

	/**
	 * OFF and any unknown mode show the repeat icon in inactiveColor, ONE_TRACK the repeat-one
	 * icon in activeColor, and ALL_TRACKS the repeat icon ending in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Turns audio service broadcasts into control updates. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so playback of another playlist does not change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
				// The state name is turned into an enum with valueOf, so a missing or unknown name
				// throws.
				String stateName =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
				// Preparing shows the new title and the pause button, stops the blink and resets
				// the progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Playing re-reads position and duration through updateSeekBar, which also
				// restarts the one-second progress updates.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused leaves the position in place and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null)
						blinkHelper.start();
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again here.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title line is cleared on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until updateSeekBar has found the seek bar.
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text is blanked when the service
				// is stopped and the title line holds something other than no_track, matching the
				// cleared title of the Stopped case.
				if (message != null && message.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
			} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");

				// Errors replace the title line; a broadcast without a message changes nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The track info dialog keeps its content view in trackInfoView for onPrepareDialog to
		// fill, and both OK and cancel clear showingTrackInfo so it is not restored. Cancelling
		// the progress dialog while a task runs stops the task and removes the dialog, so the next
		// showDialog builds a fresh one.
		Dialog dialog = null;
		switch (id) {
			case SHOW_DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dlg, final int buttonId) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case SHOW_DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Refreshes the seek bar and time from the service's position and reposts itself after 1000 ms
	 * while the service is playing; once playback stops it is not reposted. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// shows the retrieved stream metadata in the track info dialog

	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		// Fills the track info fields from stream metadata and shows the dialog on the handler's
		// thread. The task fields are cleared here too, since the cached empty-result path calls
		// this without any task. Null or the empty instance leaves only title and description.
		// Otherwise a non-empty song title is appended after a blank line, so title Radio and song
		// Tune give Radio, an empty line, then Tune, and the status row lists online state,
		// listener counts and bitrate on separate lines.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline, any other value as online.
						trackInfoShoutcast =
								(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners,
									metadata.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners,
									metadata.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate,
									metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri, so a stream without a uri skips the fetch and shows an empty result.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return (uri != null &&!uri.equals(lastBadHtml));
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so it is still
	 * saved and restored.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the user for write-settings access before a sound can be set. OK opens the system
	 * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult continues with the
	 * stored type and row; cancel or dismiss clears them.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = itemIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// fall through
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Callers pass listeners that reset pendingRequestCode and pendingTrackIndex when the user
	 * declines or cancels.
	 */
	private void showConfirmDialog(String message,
							   DialogInterface.OnClickListener clickListener,
							   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The settings screen's result code is not used; access is checked again with
		// canWriteSettings. When granted with a request pending, the storage permission step
		// resumes; otherwise the pending request is dropped. Other codes pass straight to super.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		// The request code is the sound type from setRingtoneWithPermission and the row comes from
		// pendingTrackIndex. An empty result array, as on a cancelled request, or a denial sets
		// nothing. The pending values are cleared on every path, including codes handed to super.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause() {
		// Saves scroll position and playlist state on every pause so refreshList can restore the
		// position.
		super.onPause();

		savePosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Fills a managed dialog each time it is shown.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case SHOW_DIALOG_TRACK_INFO:
				// Rows are filled only while showingTrackInfo is set; each optional row shows its
				// heading, divider and text together when the value is non-empty and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							// A missing title shows the track_has_no_title text instead of an
							// empty line.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			// Showing the progress dialog is what launches the fetch, including after recreation,
			// when gettingTrackInfoItem comes back from the saved state.
			case SHOW_DIALOG_GETTING_TRACK_INFO:
				AudioItem getInfoItem = gettingTrackInfoItem;
				if (getInfoItem != null) {
					// Live streams fetch stream metadata unless the uri is the last one that
					// returned nothing, in which case the empty result is shown at once.
					if (getInfoItem.type.isLiveStream()) {
						if (isDifferentFromLastHtml(getInfoItem.uri)) {
							gettingTrackInfoItem = getInfoItem;
							TrackInfoTask.TrackInfoTaskCallback callback = new StreamInfoCallback(this, getInfoItem);
							StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{getInfoItem.uri});
						} else {
							showTrackInfoDialog(getInfoItem,
									StreamMetadata.empty());
						}
					} else {
						gettingTrackInfoItem = getInfoItem;
						FileTrackInfoTask.FileTrackInfoTaskCallback callback = new FileInfoCallback(this, getInfoItem);
						// Assets are opened under the playlist folder when one is set: folder
						// music and uri a.mp3 give music/a.mp3. If opening throws, the dialog
						// falls back to title and description.
						if (getInfoItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String uri = getInfoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new AssetErrorRunnable(this, getInfoItem));
								}
							}
						} else {
							// Any other item is read by its uri with FileTrackInfoTask.
							FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{getInfoItem.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is closed.
					if (handler != null) {
						handler.post(new NoItemRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	protected void onRestart() {
		// On return to a stopped screen, an expandable playlist is refreshed according to the
		// manager's status: EXPANDED expands again, SAVED reloads with the same one-day limit used
		// in onCreate, and any other status leaves it as is.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.showAdsWhenReady();
			PlaylistStatus playlistStatus = Audio319144_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Stores what onCreate restores; the key strings must match those read there, including
		// LastBad7Html. The description scroll is read from the live dialog only while it is
		// showing; otherwise the field keeps its last value and is not saved.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the audio service once per start, guarded by both flags so a bind still in
		// progress is not repeated, then registers the three receivers that onStop removes, and
		// finally syncs the seek bar.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is already saving,
		// cancels the cache task, unbinds even if the connection never completed, unregisters the
		// receivers, drops view references that are looked up again later and stops the refresh
		// animation.
		super.onStop();

		if (playlistExpandable && !Audio319144_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// updates the cache states of the playlist tracks
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Reconciles cache records with the playlist in the background and returns whether any
		 * record changed. Saved records lose that mark when caching is disabled or their file is
		 * missing. With the audio service present, queued items are downloaded when auto-download
		 * is on, PLAYING or STREAMING records of other tracks become STOPPED, and the current
		 * track of the loaded playlist takes STREAMING, PLAYING or PAUSED from the service.
		 * activity must be set before execute, since doInBackground dereferences it.
		 */
		Audio319144 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updated;
			if (activity.playlist != null && activity.cacheService != null) {
				String audioUri;

				boolean cacheEnabled = CachePreferences.isSaveEnabled();
				boolean cacheOnPlaybackEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					// isCancelled is checked before each item so the cancel in onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						audioUri = item.uri;
						boolean isCurrentItem = item.matches(audioItem);

						if (activity.cacheService.contains(audioUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							if (cacheItem.saved) {
								boolean exists =
										(cacheEnabled && activity.cacheService != null
										&& audioUri != null && audioUri.length() > 0
												&& new File(activity.cacheService.getFilePath(audioUri)).exists());
								if (!exists) {
									activity.cacheService.setSaved(audioUri, false);
									updated = true;
								}
							}
							CacheItem.CacheItemState cacheState = cacheItem.state;
							if (cacheOnPlaybackEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheItemState.PLAYING
									|| cacheState == CacheItem.CacheItemState.STREAMING) {
								// A playing or streaming record is stopped unless it is the
								// current track of the loaded playlist; the block below then sets
								// the current track's actual state.
								if (!isPlaylistLoaded || !isCurrentItem) {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheItemState.STOPPED);
									updated = true;
								}
							}
						}
						if (isPlaylistLoaded && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheItemState.STREAMING);
									updated = true;
								} else {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheItemState.PLAYING);
									updated = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(audioUri, CacheItem.CacheItemState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						audioUri = item.uri;
						if (activity.cacheService.contains(audioUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							if (cacheItem.saved) {
								boolean exists =
										(cacheEnabled && activity.cacheService != null
										&& audioUri != null && audioUri.length() > 0
											&& new File(activity.cacheService.getFilePath(audioUri)).exists());
								if (!exists) {
									activity.cacheService.setSaved(audioUri, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			else {
				updated = false;
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Redraws the list only when the task finished uncancelled and changed something.
			final Boolean updated = (Boolean) result;
			if (!this.isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// hand the new playlist to the audio service, keeping its current track
	// (matched by item or by uri in case the tracks have changed) and player state
	private void applyServicePlaylist(Playlist newPlaylist) {
		// With no old playlist the new one is handed over as is. If the old one isEqualTo the
		// activity's, the new one only takes its playback state. If it differs and is not isSameAs
		// the new one, the service is left untouched. Otherwise the current track carries over:
		// the old index is kept while the old item there is the service's current item, else the
		// item is searched in the new list, first as an item and then by uri, and only a valid
		// index is applied.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int itemIndex = oldPlaylist.getCurrentIndex();
					if (itemIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							itemIndex = newPlaylist.indexOf(item);
							if (itemIndex == -1) {
								itemIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							itemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(itemIndex))
						newPlaylist.setCurrentIndex(itemIndex);
				}
				// The playback state is copied whenever an old playlist exists, so the new list
				// shows the service's current state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// receiver for updating UI on playlist manager events

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// doServicePlaylist is computed before playlist is replaced, so it compares the
			// service's playlist with the previous one; the stored modes are then forced onto the
			// incoming playlist.
			String action = intent.getAction();

			// A loaded playlist replaces the current one, goes to the service, redraws the list
			// and is saved again; the blink restarts if the service is paused on it.
			if ("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean doServicePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio319144_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// force the repeat and shuffle modes to the ones currently shown on the indicators
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved right after loading; onStop saves again unless a save is in progress.
					savePlaylist();

					// Handed to the service a second time when it had no playlist or the previous
					// one, after applyServicePlaylist may already have done so.
					if (doServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					}

				}
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file means the playlist is rebuilt from resources.
				expandPlaylist();

			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load minus the save, since the expansion was asked to save itself; the
				// refresh animation stops after it.
				boolean doServicePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio319144_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// force the repeat and shuffle modes to the ones currently shown on the indicators
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (doServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");

				// Only an ERROR_EXPANDING status stops the animation; other statuses are ignored,
				// and an unknown name makes valueOf throw.
				if (statusString != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// start the service playing the track selected on the list
	// and update the seek bar

	private void playTrackAt(final int index) {
		// The playlist's current index is set first so the service receives it already pointing at
		// the row, and the play intent carries the same index. Nothing is sent when the adapter
		// has no item there or audioService is null. trackTitleView is dropped so updateSeekBar
		// fetches the new title. recyclerView must already exist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// bind to the service so we can use it
			// we may need to update the UI
			if (!serviceBound) {
				// Binding with the play intent makes the connection callback run updateSeekBar
				// once the service is connected.
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Views looked up lazily by their setters; onStop clears trackTitleView and seekBar, so they
	 * are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// start updating the seekbar which shows the track progress

	private void updateSeekBar() {
		// Re-finds the seek bar on each call. It is enabled only while the service plays this
		// playlist: a prepared track sets the maximum to the duration, shows position and total
		// (0:00 for -1) and starts the one-second updater when playing, while an unprepared one
		// shows progress 0. Otherwise the bar is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean active = (audioService != null && isPlayingPlaylist());
			if (active) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {	// try to add the track title
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this playlist, but the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// save the playlist to its .json file
	
	private void savePlaylist() {
		// The playlist goes to the manager as its current playlist before the SAVE intent, which
		// only names the file.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319144.PlaylistManager.action.SAVE",
				null, this, Audio319144_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319144_playlist.json");
		Audio319144_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(final View v) {
		// Play hands the playlist to the service and plays its current index, or 0 without a
		// playlist. Prev and next go through the service when it plays this playlist; otherwise
		// they only move the playlist's index and redraw the list, without starting playback.
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Inflates the control bar into its stub, wires the buttons, sets up the list, restores
		// the saved fields and then obtains the playlist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio319144_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			// If nothing was inflated the stub is hidden.
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColorCache == -1)
			themeColorCache = AppThemeHelper.getThemeColor(this);

		// Restores what onSaveInstanceState stored, under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every creation, whether state was restored or not.
		pendingRefresh = false;

		// When the manager is not mid-load, an expandable playlist is loaded and any other is
		// built synchronously from the four resource arrays and shown at once. When it is loading,
		// the result arrives later through the receiver; a fresh start still works out
		// expandability, and an expansion in progress restarts the animation.
		if (!Audio319144_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio319144_track_types,
							R.array.Audio319144_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maximum playlist age of one day, unless track info is showing or being fetched
				loadPlaylist(showingTrackInfo || gettingTrackInfoItem != null
								? 0L
								: 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio319144/playlist_799648_57219_319144";
				Playlist.PlaylistExpander expander = builder.loadResources(this, R.array.Audio319144_track_files,
						R.array.Audio319144_track_titles, R.array.Audio319144_track_descriptions,
						R.array.Audio319144_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio319144_track_types,
								R.array.Audio319144_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio319144_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Ensure that volume can be adjusted using the hardware buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyThemeColors(-1);

	}

	@Override
	protected void onDestroy() {
		// Stops the blink, cancels any running metadata task and drops the service reference.
		super.onDestroy();
		blinkHelper.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Both time setters look their label up on first use and do nothing if it is absent.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// update the visibility of the play and pause image buttons

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is shown; pause only when the caller reports playing and
		// the service plays this playlist.
		boolean playing = (isPlaying && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}

		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Validates a sound request before handing it to SetRingtoneService: external storage must be
	 * mounted, the row must hold an item, live streams are refused, and a ringtone is refused
	 * without telephony. The service gets the item, the playlist folder and the sound type; each
	 * refusal shows a toast naming the reason.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mediaMounted) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
}
