/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * using an AudioCacheService for downloads when one is connected. The playlist is either built
 * straight from resource arrays or, when it is expandable, requested from the playlist manager
 * service, whose broadcasts install it here and pass it on to the audio service through
 * applyPlaylist. Player state comes back through broadcasts handled by AudioServiceReceiver, which
 * updates the seek bar, the play/pause buttons, the title and the blinking time label. Shuffle and
 * repeat modes are stored in shared preferences and read back whenever they are needed, and the
 * list scroll position is saved on pause. Binding and receiver registration happen in onStart and
 * are undone in onStop, so every service-dependent path has to cope with a null audioService.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState;
import com.E.L.I.lab.dev3939.andapps074.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps074.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps074.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio319140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {
	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable uses it only to test whether the activity uses
	 * the "material" theme.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not resolved yet; onCreate fills it from AppThemeHelper, and the share paths pass
	 * it when falling back to the app name.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitleText, even when no title view existed at the time; it is
	 * saved in instance state and put back on the title view in onCreate.
	 */
	private String statusText;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1
	 * when nothing is pending; it is also used as the runtime permission request code, so
	 * onRequestPermissionsResult can switch on it.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index that goes with pendingRequestType; both are reset to -1 together whenever the
	 * request finishes or is refused.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until onServiceConnected runs and again after onDestroy, so every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and serviceBinding together stop onStart and playTrackAt from binding twice;
	 * onStop unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, and get() resolves it to the running
			// AudioService instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refreshing the seek bar first lets the controls reflect a track that was already
			// playing before this activity bound.
			updateSeekBar();

			// A service that is already paused resumes the blinking of the current-time label,
			// matching what the Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the activity's playlist with the service's: a matching playlist from the
			// service wins, and an empty service receives this one without starting it.
			if (playlist != null) {
				// First, get the playlist that the service is currently playing.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// Now compare in case this activity has a different one.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Compare to what the activity thinks should be playing.
						if (playlist.isSameAs(servicePlaylist)) {
							// Make the service's playlist the active one so both stay in sync.
							playlist = servicePlaylist;

							// We will need to refresh our list.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service has no playlist or an empty one, so it gets this one;
						// autoplay is turned off so nothing starts on its own.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A pending refresh starts the first track, and the flag is cleared so it
					// happens once.
					if (pendingPlaylistRefresh) {
						playTrackAt(0);
						pendingPlaylistRefresh = false;
					}
				}

			}

			// Both icons are drawn from the modes stored in preferences, not from the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	/**
	 * On connect it keeps the cache service and asks it to load its state file; on disconnect it
	 * drops the load task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = ((AudioCacheService) binder.serviceReference.get());
			cacheBound = true;

			audioCacheService.requestLoad("Audio319140_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};
	/**
	 * These feature flags start false; onCreateContextMenu adds an entry only when its flag is
	 * true, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When true the share item stays in the options menu as an always-visible action; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareAsAction = false;
	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2) from the trackInfo fields
	 * below.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the contents of the track info dialog and are saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate marks a fetch in
	 * progress and makes the playlist load use a maximum age of 0.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata came back empty; hasNewFailedHtml compares against it
	 * so that stream is not fetched again. Being volatile, a write from one thread is visible to
	 * the others.
	 */
	volatile String lastFailedHtml;
	/**
	 * True when the track arrays describe a playlist that the playlist manager must expand; it
	 * decides between the manager path and building the list directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the next connect or list refresh starts the first track.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the menu is not created or when the refresh item was removed;
	 * startRefreshAnimation then records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred request for the refresh spinner, honoured in onCreateOptionsMenu once the menu item
	 * exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; both dialog buttons clear it, and
	 * it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private AudioCacheService audioCacheService;

	private AsyncTask cacheLoadTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop so a pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that reconciles cache entries with the playlist and the player, returning
	 * whether anything changed so onPostExecute can redraw the list. The activity field must be
	 * set before execute, since doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean /*changed*/ > {
		Audio319140 activity;

		@Override
		protected Boolean doInBackground(Object[] objList) {

			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean saveEnabled = CachePreferences.isSaveEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				// Without a bound service no track counts as current, so no status is set from the
				// player.
				boolean activityServiceActive = (activity.audioService != null);

				Playlist currentPlaylist = null;
				AudioItem currentTrack = null;
				if (activityServiceActive) {
					// When the service plays this playlist, its current item marks the current
					// track; otherwise the placeholder from AudioItem.empty() is used, and
					// currentPlaylist stays null so the status block at the end of the loop is
					// skipped.
					final boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (playlistActive) {
						currentPlaylist = activity.playlist;
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
				}

				// The size is read once; items that come back null are skipped rather than ending
				// the loop.
				int c = activity.playlist.size();
				String uri;
				CacheItem cacheItem;
				CacheItemState cacheState;
				AudioItem audioItem;
				boolean currentTrackItem;
				for (int i = 0; i < c; ++i) {
					// Checked on each item so the cancel from onStop ends the pass early.
					if (isCancelled()) {
						break;
					}

					audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}

					uri = audioItem.uri;
					if (activityServiceActive) {
						currentTrackItem = audioItem.matches(currentTrack);
					} else {
						// Without the service there is no current track.
						currentTrackItem = false;
					}

					// Only uris that already have a cache entry have their saved flag and state
					// reconciled here.
					if (activity.audioCacheService.contains(uri)) {
						cacheItem = activity.audioCacheService.getItem(uri);

						if (cacheItem.saved) {
							// The cached flag is cleared unless saving is on, the uri is
							// non-empty and its cache file still exists.
							if (!saveEnabled || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
								activity.audioCacheService.setSaved(uri, false);
								changed = true;
							}
						}

						// State reconciliation needs the player, so without a service only the
						// saved flags are checked.
						if (activityServiceActive) {
							cacheState = cacheItem.state;
							// With auto-download on, queued entries that can be downloaded and are not
							// streams are sent to the standard, non-priority download queue.
							if (autoDownloadEnabled && cacheState == CacheItemState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri, false, false);
								}
							} else if (cacheState == CacheItemState.PLAYING || cacheState == CacheItemState.STREAMING) {
								// A PLAYING or STREAMING mark on anything that is not the current
								// track of the active playlist is reset; for example, track 2
								// still marked PLAYING while the service plays track 5 becomes
								// STOPPED.
								if (!currentTrackItem || currentPlaylist == null) {
									activity.audioCacheService.setStatus(uri, CacheItemState.STOPPED);
									changed = true;
								}
							}
						}
					}

					// The current track gets its status from the player: STREAMING or PLAYING
					// while playing, PAUSED while paused, and no change when stopped. This runs
					// whether or not the uri was in the cache.
					if (currentPlaylist != null && currentTrackItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(uri, CacheItemState.STREAMING);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItemState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(uri, CacheItemState.PAUSED);
							changed = true;
						}
					}
				}
			}


			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled pass leaves the adapter as it is, even when it made changes.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			return;
		}
	}

	/**
	 * Flipped on each tick of the blinker; the runnable below shows the time label when it is true
	 * and hides it when false, so the label blinks while playback is paused.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshes the seek bar and time text, then posts itself again after 1000 ms only while the
	 * service is playing, so the loop stops by itself on pause or stop; updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the player has none, and the time text then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Get a user-friendly string to represent the given track.
	 *
	 * @param item The AudioItem we wish to get a user-friendly name for.
	 * @return A string to describe the item which is used when sharing.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.title;
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Metadata follows the title in parentheses, comma-separated, in the order artist,
				// album, year; for example title "Song", artist "A", no album and year "1999" give
				// "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += (", " + album);
						}
						if (hasYear) {
							s += (", " + year);
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += (", " + year);
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";

				}
				// A stream also gets its uri after a space, so "Song (A)" becomes "Song (A) "
				// followed by the uri.
				if (item.isStream()) {
					if (s != null && s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}

			} else {
				// Without a title the uri alone is used, and a null or empty uri becomes "", which
				// makes the result the format with an empty argument.
				s = item.uri;
				if (s != null && s.length() > 0) {
					s = item.uri;
				} else {
					s = "";
				}
			}
		}

		// Every path goes through the listening_to format, which share callers compare against to
		// detect an empty item.
		return getString(R.string.listening_to, s);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {

				if (audioService != null) {
					// Play always hands the activity's playlist to the service first, so the index
					// sent next refers to this list; without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX",
								playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {

				// While the service plays another playlist or none, prev only moves the local
				// cursor and redraws the rows; nothing is sent to the service.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// Let's refresh the recyclerview adapter's cache of items
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
				}

			} else if (viewId == R.id.next) {

				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						// Let's refresh the recyclerview adapter's cache of items
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes; setShuffleMode stores the choice and
				// shows the toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Ringtone
					if (ringtoneEnabled) {
						// System-sound groups pass through two permission steps: write-settings
						// first, through the system screen when it is missing, then storage, and
						// finally setAsSystemSound.
						if (canWriteSystemSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					// Notification sound
					if (notificationSoundEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					// Alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {
					// Share
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								// A text equal to the format with an empty argument means the item
								// had neither title nor uri, so the app name is shared instead.
								if (nowPlayingText.equals(getString(R.string.listening_to, ""))) {
									nowPlayingText = getString(R.string.listening_to,
											AppThemeHelper.getAppName(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// The item is kept for onPrepareDialog(3), which starts the fetch
							// while the progress dialog shows.
							gettingTrackItem = audioItem;

							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Download (priority queue)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									// With a connected cache service the request goes straight to
									// it; otherwise a DOWNLOAD intent starts AudioCacheService
									// with the uri, and its AUTOPLAY extra is true here and false
									// for group 12.
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									Intent command = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									command.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
									command.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
									startService(command);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case 12: {
					// Download (standard queue)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Only downloadable items that are not live streams are queued; others
							// are ignored without a message.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									Intent command = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									command.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
									command.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
									startService(command);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null) {
						// Without a connected cache service a cancel is dropped; there is no
						// intent fallback as there is for download and delete.
						if (audioCacheService != null) {

							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 14: {
					// Play in playlist
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 15: {
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Group 16 pauses only when the row is the current track of the playlist the
				// service is playing, and also turns off autoplay; any other row is ignored.
				case 16: {
					if (audioService != null) {
						if (playlist != null) {
							boolean playSingle = false;
							Playlist currentPlaylist = audioService.getPlaylist();
							boolean playlistActive = playlist.isSameAs(currentPlaylist);
							if (playlistActive) {
								boolean foundTrackInPlaylist = playlist.isCurrentTrack(index);
								if (foundTrackInPlaylist) {
									playSingle = true;
								}
							}

							if (playSingle) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getPauseAction(),
										null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				// Group 17 follows the same rule as 16 but sends the stop action.
				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							boolean stopSingle = false;
							Playlist currentPlaylist = audioService.getPlaylist();
							boolean playlistActive = playlist.isSameAs(currentPlaylist);
							if (playlistActive) {
								boolean foundTrackInPlaylist = playlist.isCurrentTrack(index);
								if (foundTrackInPlaylist) {
									stopSingle = true;
								}
							}

							if (stopSingle) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getStopAction(),
										null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				// Group 18 resets the saved progress for the row to 0; when the row is the current
				// track of the active playlist, the player also seeks to 0. The list is redrawn
				// whenever either change happened.
				case 18: {
					if (audioService != null) {
						if (playlist != null) {
							boolean saveSingle = false;
							Playlist currentPlaylist = audioService.getPlaylist();
							boolean playlistActive = playlist.isSameAs(currentPlaylist);
							if (playlistActive) {
								boolean foundTrackInPlaylist = playlist.isCurrentTrack(index);
								if (foundTrackInPlaylist) {
									saveSingle = true;
								}
							}

							boolean notifyDataSetChanged = false;
							if (saveSingle) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								notifyDataSetChanged = true;

								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
									notifyDataSetChanged = true;
								}
							}

							if (notifyDataSetChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				case 19: {
					// Delete the downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Without a connected cache service the delete goes as a DELETE
								// intent that starts AudioCacheService.
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent command = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								command.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
								startService(command);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			// Every recognised group reports the item as handled, whether or not its action ran.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio319140_activity_title);

		// The music controls are inflated from a stub; NO_ID keeps the inflated view's own id, and
		// a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields for updatePlayPauseVisibility; the other buttons are
		// only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppThemeHelper.getThemeColor(this);
		}

		boolean checkingTrackInfo = false;
		if (savedInstanceState != null) {
			// The saved key names must match those in onSaveInstanceState, including
			// "LastBad7Html" as spelled.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				checkingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitleText also sets statusText again.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Immediately display the resource playlist.
		pendingPlaylistRefresh = false;
		// When the manager is not loading: an expandable playlist is requested from it, and any
		// other is built here from the resource arrays.
		if (!Audio319140_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio319140_track_types, R.array.Audio319140_track_files);
			if (playlistExpandable) {
				// We have no playlist - this shows up as an animated refresh. Request playlist from the
				// playlist manager; playlist manager will direct us to start an expansion if it
				// doesn't already have one.
				needRefreshAction = true;

				// A track info dialog that was showing or being fetched makes the request use a
				// maximum age of 0 instead of a day.
				long loadCacheAgeMillisecs = ((showingTrackInfo || checkingTrackInfo) ? 0 : 86400000); // 86400000 is 24 hours
				requestPlaylistLoad(loadCacheAgeMillisecs);
			} else {
				// The id matches the one in expandPlaylist; the modes come from preferences, and
				// the list is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio319140/playlist_799648_57219_319140";
				expander = expander.loadResources(this, R.array.Audio319140_track_files, R.array.Audio319140_track_titles, R.array.Audio319140_track_descriptions, R.array.Audio319140_track_types);

				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// The manager is already loading: a fresh start works out the flags again, a restored
			// one keeps its saved values, and the spinner runs only while the manager is
			// expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio319140_track_types, R.array.Audio319140_track_files);
			}

			if (Audio319140_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 takes the icon color from the toolbar theme; onToolbarSwatchReady calls again with a
		// real color.
		applyThemeColors(-1);
	}

	/**
	 * Both are replaced by applyThemeColors; the shuffle and repeat icons use the accent, the
	 * other controls the default.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int accentIconColor = 0xdfffffff;

	/**
	 * textColor -1 means the icon color is taken from the toolbar theme. The accent falls back to
	 * that icon color when the theme gives none.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor != -1) {
			defaultIconColor = textColor;
		} else {
			int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				defaultIconColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, toolbarThemeResId));
			}
		}

		// The accent starts as the default color and is replaced by the toolbar theme's accent,
		// with the default as fallback.
		accentIconColor = defaultIconColor;
		int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentIconColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, toolbarThemeResId), defaultIconColor);
		}

		// Transport buttons and time and title text take the default color; the shuffle and repeat
		// indicators take the accent, until their update methods change the tint by mode.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackInfoText = (TextView) findViewById(R.id.track_title);
		if (trackInfoText != null) {
			trackInfoText.setTextColor(defaultIconColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(defaultIconColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorIcon != null) {
			shuffleIndicatorIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorIcon != null) {
			repeatIndicatorIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(defaultIconColor);
		}

	}

	/**
	 * One Toast is reused by showToast, so a new message replaces the previous one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Created along with the activity on the main thread; used to post dialog changes so they run
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The view is looked up once and cached; onStop does not reset this one.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 2: { // Track info
				final LayoutInflater factory = LayoutInflater.from(this);
				// The view is inflated without a parent and kept in trackInfoView so
				// onPrepareDialog can fill it each time the dialog shows.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder =
						builder.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Both OK and cancel clear showingTrackInfo so the dialog
										// is not rebuilt after recreation.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});

				result = builder.create();
				break;
			}
			case 3: { // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task, clears the item and removes the dialog so the
				// next showDialog(3) creates it again; with no task running, cancel does nothing
				// more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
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

		// The refresh item is kept only when a refresh action is needed, and a spinner request
		// made before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This superclass overload takes the inflater and an extra flag.
		return super.onCreateOptionsMenu(inflater, menu, false); // let superclass finish
	}

	@Override
	protected void onDestroy() {
		// Stops the blinker, cancels any info fetch and drops the service reference, so late
		// callbacks find nothing to use.
		super.onDestroy();
		blinker.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;


		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the playlist is expanded again, so
				// refreshTrackList can scroll back once the new list arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// While the service has a track prepared, its now-playing text is shared, ignoring
				// the no_track placeholder and adding a stream's uri; otherwise the playlist's
				// current item is used, and an empty result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, s);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						if (nowPlayingItem.isStream()) {
							if (nowPlayingText != null && nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += nowPlayingItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// This item only shows a toast here.
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				if (toast != null) {
					toast.show();
				}
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // Track info
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// Title falls back to track_has_no_title; each following section (artist,
						// album, year, metadata, description) hides its heading, divider and text
						// when empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scrolling is posted so it runs after layout; trackInfoScrollY comes
							// from saved state, or 0 after a new fetch.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

				}
			}
		} else if (id == 3) { // Getting track info
			final AudioItem trackInfoItem = gettingTrackItem;
			if (trackInfoItem != null) {
				// A stream is fetched only when its uri differs from the last one that failed; a
				// repeat of that failure shows the dialog straight away with empty metadata.
				if (trackInfoItem.type.isLiveStream()) {
					if (hasNewFailedHtml(trackInfoItem.uri)) {
						gettingTrackItem = trackInfoItem;
						TrackInfoTask.TrackInfoTaskCallback trackInfoTaskCallback = new TrackInfoTask.TrackInfoTaskCallback() {
							@Override
							public void onPreExecute(final AudioItem item) {
							}

							@Override
							public void onPostExecute(final AudioItem item, final StreamMetadata result) {
								// An empty result is compared by identity with
								// StreamMetadata.empty() and records the uri as failed before the
								// listener handles it.
								if (result == StreamMetadata.empty()) lastFailedHtml = trackInfoItem.uri;
								new Audio319140_StreamInfoListener(Audio319140.this, trackInfoItem).onResult(result);
							}

							@Override
							public void onCancelled(final AudioItem item) {
							}
						};

						StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoTaskCallback);
						this.trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(new String[]{trackInfoItem.uri});
					} else {
						showTrackInfoDialog(trackInfoItem, StreamMetadata.empty());
					}
				} else {
					// Get file info
					gettingTrackItem = trackInfoItem;
					// Files use the file info task; assets open a descriptor first, and other
					// paths go to FileTrackInfoTask.
					FileTrackInfoTask.FileTrackInfoTaskCallback trackInfoTaskCallback = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
						@Override
						public void onPreExecute(AudioItem item) {
						}

						@Override
						public void onPostExecute(AudioItem item, FileMetadata result) {
							new Audio319140_FileInfoCallback(Audio319140.this, trackInfoItem).onTrackInfo(result);
						}

						@Override
						public void onCancelled(final AudioItem item) {
						}
					};

					if (trackInfoItem.isAsset()) {
						AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(trackInfoTaskCallback);
						this.trackInfoTask = trackInfoTask;
						try {
							// Asset paths are relative to the playlist folder when it is set; for
							// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String uri = trackInfoItem.uri;
							String baseFolder = playlist != null ? playlist.folder : null;
							if (baseFolder != null && !"".equals(baseFolder)) {
								uri = baseFolder + "/" + uri;
							}

							trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException ioe) {
							ioe.printStackTrace();

							// A failed open clears the fetch state and still shows the dialog,
							// with empty metadata.
							this.trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(trackInfoItem, StreamMetadata.empty());
									}
								});
							}

						}
					} else {
						FileTrackInfoTask trackInfoTask = new FileTrackInfoTask(trackInfoTaskCallback);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[]{trackInfoItem.uri});
					}
				}
			} else {
				// No item to fetch, so the progress dialog is removed; posting lets the removal
				// run after this preparation returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean success = true;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();

				MenuItem subMenuItem;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return success && super.onPrepareOptionsMenu(menu); // let superclass finish
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty result array means the request was cancelled, so nothing is set.
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Coming back from stopped: a playlist already expanded is expanded again, and a saved one
		// is loaded if it is at most a day old.
		super.onRestart();

		if (playlistExpandable) {
			// See if we have to continue an expansion or just load from disk
			AdManager.showAdsWhenReady();

			PlaylistStatus playlistState = Audio319140_PlaylistManager.getStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000); // Load it if it is no more than a day old; otherwise re-expand it
			}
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
		// Only records the flag; the retained object comes from super.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the values read back in onCreate; the key names must stay in step with it.
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is in progress; its presence on restore marks that
		// fetch.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog is showing and its view exists;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
		// Binds to the audio service once and registers the three receivers, each only when none
		// is already registered; onStop undoes both.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so a repeated onStart before the connection
			// arrives does not bind twice.
			serviceBinding = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers here.
		if (audioServiceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Playlist manager results for load, save, expand and error go to
			// PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the connection exists as well; with no service the seek bar is just
		// disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio319140_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// End running background CacheSyncTask if any
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these makes later calls look the views up again, and a null titleView lets
		// updateSeekBar write the title again.
		titleView = null;
		seekBar = null;

		// The spinner is stopped because the receiver that would stop it is gone.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layoutView = (LinearLayout) findViewById(R.id.music_controls);
			if (layoutView != null) {
				layoutView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.usesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319140_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// True when the path differs from the last one that failed.
	private boolean hasNewFailedHtml(String path) {
		boolean result = false;
		if (path != null) {
			if (!path.equals(lastFailedHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
	 * the trackInfo fields from the item and metadata, and shows dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata result) {

		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// With real metadata the title gets the song title after a blank line, and the
					// metadata text lists online or offline (status not 0 means online), current
					// and unique listeners, peak, maximum and bitrate, one per line.
					if (result != null && result != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						int titleLength = result.getSongTitle().length();
						if (titleLength > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those sections are hidden;
					// the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewFailedHtml(item.uri);
				}
			});
		}

	}

	private void setShuffleMode(ShuffleMode value, String toastText) {
		// The activity playlist is reshuffled whenever SHUFFLE is chosen; the service playlist is
		// reshuffled only when there is no activity playlist or hasSameOrder reports that their
		// orders differ.
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = value;
				if (value == ShuffleMode.SHUFFLE) {
					if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(value);

		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		// This preference file and key are the ones getShuffleMode reads; the enum name is stored
		// and commit writes it synchronously.
		preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIcon(ShuffleMode value) {
		// SEQUENTIAL, and any other value, shows the shuffle drawable in the accent tint; SHUFFLE
		// keeps the current drawable and uses the default tint.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (value) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;

				}
			}
		}
	}

	private void setRepeatMode(RepeatMode value, String toastText) {
		// The mode goes to the service, the playlist, the icon and preferences in turn; the menu
		// paths pass a null toast text so no toast appears.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}

		if (playlist != null) {
			playlist.repeatMode = value;
		}

		updateRepeatIcon(value);

		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(RepeatMode value) {
		// OFF uses the accent tint, ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS
		// uses the default tint, as does ONE_TRACK.
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (value) {
				case OFF: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okOnClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okOnClickListener)
				.setNegativeButton(android.R.string.cancel, okOnClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues from there; any other outcome clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The pending values are stored first because the result comes back in a later callback; with
	 * storage already granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestStoragePermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestType is used as the request code, so
										// onRequestPermissionsResult receives the group id 1, 2 or
										// 3.
										ActivityCompat.requestPermissions(Audio319140.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);

										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									case DialogInterface.BUTTON_NEUTRAL:
									default: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request the permission. The result will be received in Activity#onRequestPermissionsResult(int, String[], int[])
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Use the type
			switch (requestType) {
				// The group id maps to the RingtoneManager type: 1 ringtone, 2 notification, 3
				// alarm.
				case 1: {
					setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen; if writing is now allowed and the
		// request is still pending, the storage step follows, and otherwise the request is
		// dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSystemSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.LOAD", null,
				this, Audio319140_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME",
				"Audio319140_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio319140_PlaylistManager.class);
		// The expander here carries only id, modes and class name; it becomes the manager's
		// current playlist before the resource ids are sent for expansion.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio319140/playlist_799648_57219_319140";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio319140_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319140_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319140_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319140_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319140_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319140_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save again.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void applyPlaylist(Playlist newPlaylist) {
		// Callers assign the field before calling, so isEqualTo compares the service playlist with
		// the new one; when they are equal the index is left alone, and a different playlist that
		// is not isSameAs makes it return without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is still the item being played;
					// otherwise the played item is looked up in the new list by item and then by
					// uri. For example, index -1 with the played item at position 4 of the new
					// list sets index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player's state, so list rows show the right status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSystemSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				granted = true;
			} else {
				granted = false;
			}
		} else {
			granted = true;
		}
		return granted;
	}

	private boolean hasTelephony() {
		// Counts as telephony unless the phone type is NONE; without a TelephonyManager it returns
		// true.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	private void startRefreshAnimation() {
		// Without a menu item the request is stored and onCreateOptionsMenu starts the spinner
		// later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist, and its max is the
			// track duration in the same units as the positions.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is written only when titleView was reset, which happens after
					// onStop or playTrackAt.
					if (titleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop only while playing; progressUpdater
					// reschedules itself from then on.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is active; the time
						// text follows the thumb as long as a service is bound.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);

								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

				};
				seekBar.setOnSeekBarChangeListener(seekBarListener);

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static holder, and the SAVE intent
		// refers to the same file name used by load and expand.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.action.SAVE", null,
				this, Audio319140_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME",
				"Audio319140_playlist.json");
		Audio319140_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the activity's index, then, when the adapter has an item at that index and a service is
	 * bound, hands over the playlist and sends a play intent with the index; otherwise only the
	 * index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView lets updateSeekBar write the new title.
				titleView = null;

				// Not yet bound, so the play intent is also used to bind, and onServiceConnected
				// refreshes the controls when the connection arrives.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void setAsSystemSound(int index, int ringtoneType) {
		// Needs mounted external storage, a valid index, an item that is not a live stream, and
		// telephony for ringtones; the item, the playlist folder and the type go to
		// SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || !(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeLabel(int ringtoneType) {
		String soundTypeLabel = "";
		// Only the three RingtoneManager types get a label; setAsSystemSound is only called with
		// those three, and any other value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeLabel = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundTypeLabel = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundTypeLabel;
	}

	private void setTrackTitleText(String newText) {
		// statusText is updated even when the view is missing, so the text survives recreation.
		statusText = newText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {

			titleView.setText(newText);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both service results are recognised, but neither one does anything.
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Loaded and expanded playlists replace the activity's one, keep the stored modes, go
			// to the service and redraw the list; the load path also saves the playlist, and the
			// expand and error paths stop the spinner.
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get the current settings before overwriting the current playlist.
				boolean resetTracker = false;

				// Worked out before the field is replaced: the tracker is reset when the service
				// has no playlist or holds one matching the old activity playlist.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						resetTracker = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio319140_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio319140.this.playlist = playlist;

					// Keep the current repeat and shuffle modes on the loaded playlist.
					Audio319140.this.playlist.repeatMode = repeatMode;
					Audio319140.this.playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio319140.this.playlist);

					// A loaded playlist is saved back through the manager after the list is
					// refreshed.
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (resetTracker && audioService != null) {
						audioService.setPlaylist(Audio319140.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Blinking resumes when the service is paused on this playlist, as it does in
					// onServiceConnected.
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}


				}
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as the loaded case, without the save and always ending by stopping
				// the spinner.
				boolean resetTracker = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						resetTracker = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio319140_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio319140.this.playlist = playlist;

					Audio319140.this.playlist.repeatMode = repeatMode;
					Audio319140.this.playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio319140.this.playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resetTracker && audioService != null) {
						audioService.setPlaylist(Audio319140.this.playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps074.Audio319140.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is an enum name; only ERROR_EXPANDING ends the spinner, and a name
				// that is not a PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Does nothing, and onStart never registers it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this playlist, so another list's
			// player does not move these controls; only state changes redraw the rows.
			String action = intent.getAction();
			boolean updateUI = false;
			boolean isPlaylistPlaying = isPlaylistPlaying();
			if (isPlaylistPlaying) {
				if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
					String stateCode = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
					// The state string must name a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
					switch (state) {
						case Stopped: {
							// Stopped resets the bar and time, shows play, stops blinking with the
							// label left visible, and clears the title unless it already shows
							// no_track.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseVisibility(false);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							updateUI = true;
							break;
						}

						// Paused shows play and starts the blinking label.
						case Paused: {
							updatePlayPauseVisibility(false);

							if (blinker != null) {
								blinker.start();
							}

							updateUI = true;
							break;
						}
						case Playing: {
							// Playing reloads the bar through updateSeekBar, which also restarts
							// the progress loop.
							updateSeekBar();
							updatePlayPauseVisibility(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							updateUI = true;
							break;
						}

						case Preparing: {
							if (audioService != null) {
								// Preparing shows the new track's title, shows pause and clears
								// the progress.
								setTrackTitleText(audioService.getNowPlayingText());

							}

							updatePlayPauseVisibility(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Clear progress
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updateUI = true;
							break;
						}
						default: {
							updateUI = true;
							break;
						}
					}
				} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when it is missing.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while stopped, any other text is replaced by an
					// empty title unless the title currently shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitleText(nowPlayingText);
				} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {
					// The error message replaces the title; a missing message is ignored.
					String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitleText(message);
					}
				}
				if (updateUI) {
					// Let's refresh the recyclerview adapter's cache of items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The mode comes from the stored enum name, defaulting to OFF; the chain through the playlist
	 * and the service runs only when preferences is null, and a stored name that is not a constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}


	/**
	 * Same as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void savePlaylistState() {
		int index;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		if (layoutManager != null) {
			// The first fully visible row is stored, with 0 when none is fully visible;
			// refreshTrackList scrolls back to it.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// These are the activity's own preferences, separate from the file that holds the
			// modes.
			preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Now save current playerState,track
					if (playlist != null) {
						// Playback state and current index are stored only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, restores the saved
	 * scroll position, and handles a pending refresh.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter()
					== null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio319140));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences;
			int index;

			// This reads the same preferences savePlaylistState writes.
			preferences = getPreferences(MODE_PRIVATE);
			// Reads the same preferences that savePlaylistState writes, defaulting to row 0.
			if (preferences !=
					null) {
				index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different playlist; the flag stays set until both playlist and service exist.
			if (pendingPlaylistRefresh) {
				if (playlist != null && audioService != null) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlistActive)) {
						playTrackAt(0);
					}
					pendingPlaylistRefresh = false;
				}
			}
		}
	}

	/**
	 * True whenever the service holds a matching playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause is shown only when playing and this playlist is active; exactly one of the two
		// buttons is visible.
		boolean applyIsPlaying = false;
		if (isPlaying) {
			if (isPlaylistPlaying()) {
				applyIsPlaying = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (applyIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (applyIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(final String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

}
