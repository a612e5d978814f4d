/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls, and drives
 * playback by binding to AudioService and sending it intents whose actions the service supplies.
 * The playlist is either built at once from string-array resources or, when those resources mark
 * it as expandable, loaded, expanded and saved by Audio319058_PlaylistManager, whose broadcasts
 * return the result through PlaylistManagerReceiver. The activity and the service each hold a
 * Playlist, and isSameAs decides whether the controls follow the service; AudioServiceReceiver
 * keeps the seek bar, title and buttons in step with the service's state broadcasts. A long-press
 * context menu offers track info, sharing, downloads and setting a track as a ringtone,
 * notification or alarm sound, the last three only after write-settings and storage permission
 * steps. Shuffle and repeat modes persist in a named preferences file, while the scroll row and
 * playback state go to the activity's own preferences.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener for the music controls and the adapter's item-click and
 * context-menu callbacks, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with a track position.
 */
public class Audio319058 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {

    private static boolean startupFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is the one
     * named material.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Request codes for the storage-permission request. The same values sit in pendingRequestCode
     * while the write-settings screen or the rationale dialog is open, and they pick the ringtone
     * type once permission is granted: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int REQUEST_WRITE_FILE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_FILE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FILE_FOR_ALARM = 3;

    /**
     * The dialog IDs for the track info dialog and its progress dialog.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group, while each item's id
     * carries the playlist position of the long-pressed row, so one entry per group serves every
     * row. onCreateContextMenu adds groups 1, 2, 3, 4 and 6; the other groups are also handled in
     * onContextItemSelected.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_MIN_IMPACT = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_MIN_IMPACT = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REWIND_TRACK = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The interval between updates of the track position display.
     */
    private static final int PROGRESS_UPDATE_DELAY_MS = 1000;

    /**
     * The preference file and keys for saving and retrieving the user's preferred playlist modes.
     */
    private static final String ACTIVITY_PREFS = "com.E.L.I.lab.dev3939.andapps074.AudioActivity";
    /**
     * These keys live in the ACTIVITY_PREFS file and hold enum names, written by setShuffleMode
     * and setRepeatMode and read back with valueOf by getShuffleMode and getRepeatMode.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The preference key for the row index at the top of the view.
     */
    private static final String PREF_KEY_ROW_INDEX = "listIndex";

    /**
     * The preference key for the last player state of the current playlist.
     */
    private static final String PREF_KEY_PLAYER_STATE = "playerState";

    /**
     * The preference key for the last playlist track index.
     */
    private static final String PREF_KEY_TRACK_INDEX = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a configuration
     * change keeps the track info dialog contents and scroll offset, the refresh progress flags
     * and the status text.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * The maximum age of a saved playlist, in milliseconds.
     */
    private static final long PLAYLIST_TIMEOUT = 86400000L;

    /**
     * The toolbar background color, also applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText; saved in the bundle, and compared with the no_track
     * string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;

    /**
     * The audio engine service.
     */
    private AudioService audioService;

    /**
     * The receiver for the audio service broadcasts.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    /**
     * The cache engine service.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so a non-null field means the receiver is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so no sync keeps running after the activity leaves the
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track info dialog content view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; read from its ScrollView in
     * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever new track info arrives.
     */
    int trackInfoScrollY;

    /**
     * The track info to display when the dialog is prepared.
     */
    String trackInfoTitle;
    /**
     * An empty or null value here makes onPrepareDialog hide the matching heading, divider line
     * and text view in the info dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The AudioItem whose track info is being retrieved.
     */
    AudioItem pendingTrackItem;

    /**
     * The task that retrieves the track info.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch came back as StreamMetadata.empty().
     * hasNewHtml returns false for it, so asking for that stream's info again shows the empty
     * result at once without a new fetch; it is saved in the bundle so this survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Whether the current playlist has a dynamic generator.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, onServiceConnected and setupPlaylistView start playback at
     * track 0 and then clear it, so a refresh plays at most once.
     */
    private boolean pendingRefresh;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and set back to false in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Found in onCreate; several methods call getAdapter on it without a null check, so it must
     * exist before any playback, menu or broadcast callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached reference to the refresh menu item that is used to stop/start the progress action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to start the progress when the action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether to show a refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; set when info arrives and cleared by
     * the dialog's OK button or cancel. Saved in the bundle so onPrepareDialog refills the
     * recreated dialog instead of leaving it blank.
     */
    boolean showingTrackInfo;

    /**
     * The current playlist.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * View references are found lazily by the helpers that use them; the seek bar and title view
     * are nulled in onStop, so every helper looks them up again before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons swaps them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate takes the app theme's color.
     */
    int themeColor = -1;
    /**
     * -1 means no permission request is pending; set together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position the pending permission request applies to; -1 when no request is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so quick mode changes replace the shown
     * message instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * The color to apply to media control and track info widgets.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The color to apply to media control widgets when they are in the "off" state.
     */
    private int neutralColor = 0xDFFFFFFF;

    /**
     * Whether the audio service is bound to the activity.
     */
    private boolean serviceBound = false;

    /**
     * Whether binding to the audio service has been requested.
     */
    private boolean serviceStarted = false;
    /**
     * Each flag gates both its context menu entry and the handling in onContextItemSelected; while
     * false the entry is not offered and a stray selection does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Whether to show the share item as an action in the action bar.
     */
    private boolean shareInActionBar = false;
    /**
     * Blink phase: each blinker tick shows the current time when true and hides it when false,
     * then flips the flag.
     */
    private boolean showingTimeText = false;
    /**
     * Created during field initialization on the main thread, so runnables posted to it run there
     * and may touch views and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * The audio engine service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceReference yields the
            // AudioService instance that every playback call in the activity then uses.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes seek bar, times, title and buttons now that the service's position and
            // duration can be read.
            syncPlaybackUi();

            // A service left paused resumes the blinking time display on reconnect.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Both checks guard the hand-off; with no activity playlist yet, the service keeps
            // whatever playlist it has.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if it is the same playlist, so both
                // sides share one object and its current index; a different non-empty one is left
                // untouched, and a missing or empty one is replaced by this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Reconnect the activity playlist with the service playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Zeroing startIndex and disabling autoplay is the same pair of settings
                        // playTrackAt applies before it sends a play intent.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected starts track 0 now that the
                // service exists.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Redraws the shuffle and repeat icons from the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * The audio cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Asks the cache service to load the cache data file named for this activity as soon
            // as it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio319058_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The cache handle is dropped together with the connection.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Toggles the current-time view between visible and invisible on each tick, producing the
     * paused blink; stopBlinking stops the timer and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until the time view has been found, ticks do nothing and the phase does not flip.
            if (currentTimeView != null) {
                if (showingTimeText) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                showingTimeText = !showingTimeText;
            }
        }
    });

    /**
     * Polls the position every PROGRESS_UPDATE_DELAY_MS and stops rescheduling once playback is
     * not playing; syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none is available; the label then shows 0:00.
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the poll loop once playback pauses or
                    // stops; syncPlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_MS);
                    }
                }
            }
        }
    };

    /**
     * Builds the shared text for a track, wrapped in the listening_to string. A title gets its
     * non-empty artist, album and year appended in parentheses, comma separated, and streams also
     * get a space and their uri; with no title the uri alone is used, and a null item or one with
     * neither gives empty text. Example: title Song, no artist, album Live, year 1999 gives Song
     * (Live, 1999).
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one detail is present, so a bare title
                // stays Song rather than Song ().
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    nowPlayingText = text + ")";
                }

                // Only streams carry their uri after the details; a stream without a title takes
                // the uri branch below instead and shows the uri once.
                if (audioItem.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            } else {
                nowPlayingText = "";
            }
        } else {
            nowPlayingText = "";
        }

        // Empty text still yields the listening_to string formatted with nothing; the share
        // handler compares with that string to detect a track with no usable text.
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Request permission from the user for the app to save files on the user's external storage media.
     *
     * @param requestCode An application-specific request code to use in the permission request.
     * @param trackIndex  The playlist index of the track the request is for.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored before the check because the rationale dialog and onRequestPermissionsResult only
        // get the request code back; the track index is read from pendingTrackIndex later.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already granted, the action runs at once without asking.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Same mapping as onRequestPermissionsResult: request code 1, 2 or 3 picks the
            // ringtone, notification or alarm type, and any other code does nothing.
            switch (requestCode) {
                case REQUEST_WRITE_FILE_FOR_RINGTONE:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_FILE_FOR_NOTIFICATION:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_FILE_FOR_ALARM:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing remains pending once the action ran directly.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            // After an earlier denial the user sees an explanation first; only the OK button then
            // requests the permission, using the stored pendingRequestCode, and
            // onRequestPermissionsResult completes the action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            // Only the positive button requests the permission; the negative one,
                            // and any other, counts as a cancel that drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK
                                ActivityCompat.requestPermissions(Audio319058.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User clicked Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // On a first request, or when the system will not show a rationale, the permission
                // is requested at once and onRequestPermissionsResult completes the action.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Ask the user to allow the app to modify system settings.
     *
     * @param requestCode An application-specific request code to continue with once allowed.
     * @param trackIndex  The playlist index of the track the request is for.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The write-settings grant can only be given on the system settings screen, so OK opens it
        // and onActivityResult continues with the storage request using the stored code and track;
        // cancel or dismissal drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen show this app's entry.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True for any non-null uri other than lastBadHtml, so a null uri counts as already failed.
     * Example: after one fetch for a stream returns the empty result, lastBadHtml holds its uri
     * and the next info request for that stream returns false here.
     */
    private boolean hasNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the url is non-empty and the path the cache
     * service maps it to exists on disk; CacheSyncTask uses it to decide whether a saved mark
     * still holds.
     */
    private boolean cachedFileExists(final String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Lower-cases the activity type and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A device with no TelephonyManager counts as having phone service; only a reported
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
        // ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called by PlaylistAdapter for a long-pressed row. Every added item's id is the row position,
     * so onContextItemSelected knows which track was picked; track info is offered only for a
     * non-null item, and nothing is added for an invalid position or a missing playlist.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Ringtones need telephony, so the entry is hidden on devices without phone
                // service even when ringtoneEnabled is set.
                if (hasPhoneService()) {
                    menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio319058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is reported reachable only when the helper finds the material theme in
        // use.
        return parentChecker.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Item ids carry the track position set in onCreateContextMenu. An id of -1 or an unknown
     * group falls through to the superclass; every handled group returns true, even when its
     * guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // On API 23 and later the write-settings grant is obtained first; once it
                        // exists, storage permission is requested, and setAsRingtoneType runs only
                        // after both are in place.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_FILE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_FILE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_FILE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_FILE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_FILE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_FILE_FOR_ALARM, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // A result equal to listening_to with empty text means the item
                                // had neither title nor uri, so the app name is shared instead.
                                if (nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                                    nowPlayingText = this.getString(R.string.listening_to,
                                            AppThemeHelper.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Showing the progress dialog makes onPrepareDialog read
                            // pendingTrackItem and start the metadata task, so the item must be
                            // set before showDialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A connected cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts the cache service with the uri and an autoplay extra
                            // of true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the download group, but with the last download argument and the autoplay
                // extra set to false.
                case GROUP_DOWNLOAD_MIN_IMPACT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_MIN_IMPACT:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track; the command goes to the service as an intent.
                        boolean switched = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index);
                        if (switched) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean switched = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index);
                        if (switched) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // When the row is the playing track, rewind seeks to 0; in every case a connected
                // cache also gets the track's stored progress reset to 0. The list is redrawn
                // whenever either happened. Example: a row that is not current, with no cache
                // service, changes nothing.
                case GROUP_REWIND_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean switched;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            switched = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            switched = true;
                        } else {
                            switched = false;
                        }

                        if (switched) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached download directly when the cache service is connected,
                // otherwise through a DELETE intent to the cache service.
                case GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores the dialog and refresh state from the bundle, and
     * then either builds the static playlist at once or asks the manager to load an expandable
     * one, unless the manager is already loading, in which case its broadcast will deliver it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319058_activity_title);

        // The music controls layout is inflated into the stub; a null result hides the stub.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own layout id instead of the stub's inflated
            // id.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields so updatePlayPauseButtons can swap them; the other
        // controls only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView is required here: it is used without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color has been taken yet, so the app theme's one is read.
        if (themeColor == -1) {
            themeColor = AppThemeHelper.getThemeColor(this);
        }

        // Track info counts as being restored when the saved state held a pending fetch or an open
        // dialog; that keeps the playlist load below from using the one-day maximum age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
            // Non-null when a fetch was running at save time; onPrepareDialog reads it again when
            // the progress dialog is prepared.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // No refresh is pending at creation; later connection and playlist callbacks act on it
        // only after something sets it.
        pendingRefresh = false;
        if (!Audio319058_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319058_track_types, R.array.Audio319058_track_files);
            // Expandable playlists go through the manager service and show the refresh action;
            // static ones are built synchronously from four parallel string arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // PLAYLIST_TIMEOUT is one day (24 × 60 × 60 × 1000 ms); while track info is shown
                // or being restored, a maximum age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_TIMEOUT : 0L);
            } else {
                // Create the static playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id expandPlaylist gives its playlist, so both paths name one playlist.
                playlistExpander.id = "Audio319058/playlist_799648_57219_319058";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.loadResources(this,
                        R.array.Audio319058_track_files, R.array.Audio319058_track_titles,
                        R.array.Audio319058_track_descriptions, R.array.Audio319058_track_types);
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.className = this.getClass().getName();
                playlist = tracksExpander.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh start while the manager is loading, expandability is worked out again;
            // after recreation the bundle already restored both flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319058_track_types, R.array.Audio319058_track_files);
            }

            // An expansion in progress shows the refresh spinner, or defers it until the options
            // menu exists.
            if (Audio319058_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: the track info dialog, whose content view is kept in
     * trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog whose cancel
     * stops the running info task and removes the dialog, so the next showDialog creates and
     * prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Inflated once per created dialog; onPrepareDialog and onSaveInstanceState look
                // up the fields and scroll view inside this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int whichButton) {
                                // Both OK and cancel clear the flag so a recreated activity does
                                // not refill or reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task running, cancel only dismisses the dialog and leaves
                        // pendingTrackItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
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
     * Promotes the share item to the action bar only when shareInActionBar is set and removes it
     * otherwise. The refresh item exists only when a refresh action is needed, and its reference
     * is cached for showRefreshAction; a spinner requested before the menu existed is started here
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the cached item is cleared, so showRefreshAction only records
        // the request afterwards.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Returns true for handled items. The shuffle items report false even after applying the mode,
     * and the repeat items report false when there is no playlist, so those also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row and playback state before the manager rebuilds the playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text order: the service's live title, then the url for streams, then the
                // playlist's current item, and last the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String dynamicTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (dynamicTitle != null && dynamicTitle.length() > 0 && !dynamicTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, dynamicTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to,
                            AppThemeHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the stop action only while the service is connected but counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and playback state are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each field from the trackInfo strings and hides the heading, line
     * and text of each empty one. For the progress dialog, starts the metadata task for
     * pendingTrackItem: a stream fetch for live streams, an asset or file tag read otherwise, each
     * ending with a handler post that removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // While showingTrackInfo is false the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleValue = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleValue != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleValue.setText(trackInfoTitle);
                    } else {
                        titleValue.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Display the Artist blob if it exists; otherwise hide it.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                // Display the Album blob if it exists; otherwise hide it.
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }

                // Display the Year blob if it exists; otherwise hide it.
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }

                // Display the Shoutcast blob if it exists; otherwise hide it.
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }

                // Display the Description blob if it exists; otherwise hide it.
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the restored
                        // description has its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata; all other items read tags from the audio
                // file.
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch came back empty skips the network and shows the
                    // empty result at once.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(new TrackInfoTask.TrackInfoTaskCallback() {
                            @Override
                            public void onPreExecute(final AudioItem item) {
                            }

                            @Override
                            public void onPostExecute(final AudioItem item, final StreamMetadata audioResult) {
                                // Compared by reference with the shared empty instance; a match
                                // records the uri so the next request for it skips the fetch.
                                if (audioResult == StreamMetadata.empty()) lastBadHtml = audioItem.uri;
                                // The result and the requested item go to
                                // Audio319058_StreamInfoListener.
                                new Audio319058_StreamInfoListener(Audio319058.this, audioItem).onResult(audioResult);
                            }

                            @Override
                            public void onCancelled(final AudioItem item) {
                            }
                        });
                        // Stored so cancelling the progress dialog or onDestroy can cancel the
                        // fetch.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // One callback serves both the asset task and the file task; only
                    // onPostExecute acts.
                    FileTrackInfoTask.FileTrackInfoTaskCallback listener = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
                        @Override
                        public void onPreExecute(final AudioItem item) {
                        }

                        @Override
                        public void onCancelled(final AudioItem item) {
                        }

                        @Override
                        public void onPostExecute(final AudioItem item, final FileMetadata result) {
                            // Tags that can't be read (null) leave the item's own details.
                            FileMetadata tags = result != null ? result : new FileMetadata();
                            onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
                        }

                        // Clears the task and pending item before posting, so a progress-dialog
                        // cancel arriving now finds no task to cancel; the dialog switch itself
                        // runs on the handler.
                        public void onTrackInfo(final String title, final String album, final String artist,
                                final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                    // An empty or missing tag title falls back to the playlist
                                    // title, and trackInfoShoutcast is emptied because file tracks
                                    // carry no stream status.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    };

                    // Assets are opened through the AssetManager as a file descriptor; other
                    // tracks are read by uri.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder music and uri a.mp3 open music/a.mp3, while a null or empty
                            // folder opens a.mp3 from the asset root.
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the dialog still opens, showing the playlist item's own
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks have their tags read from the uri.
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // The dialog was cancelled just before it appeared.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                });
            }
        }
    }

    /**
     * Turns stream metadata into the info dialog fields and shows the dialog. The task and pending
     * item are cleared at once; the dialog switch is posted to the handler. A real result puts the
     * song title two line breaks below the item title and fills the status block with online
     * state, listener counts, peak, maximum and bitrate; the empty result leaves only the item
     * title. Artist, album and year are always blanked for streams.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata audioResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as having no metadata.
                    if (audioResult != null && audioResult != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (audioResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online; each
                        // figure sits on its own line.
                        trackInfoShoutcast = (audioResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, audioResult.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, audioResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, not from the stream.
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ticks the submenu entries matching the saved modes each time the menu is prepared, so the
     * check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu subMenu = shuffleGroup.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu subMenu = repeatGroup.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedRepeatModeId;
                // An unexpected mode falls back to ticking Off.
                switch (repeatMode) {
                    case OFF:
                        checkedRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedRepeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(checkedRepeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request: on a grant, the ringtone type picked by the request code is
     * applied to pendingTrackIndex. A denial, or an empty result from an interrupted request, does
     * nothing, and the pending state is cleared in every case, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_FILE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_FILE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_FILE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is brought up to date: an EXPANDED
     * manager status starts a new expansion, and SAVED reloads the file with the one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showAdsWhenReady();
            PlaylistStatus loaderStatus = Audio319058_PlaylistManager.getStatus(this);
            if (loaderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loaderStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the track info fields, the refresh flags and status text are saved. The scroll
     * offset is written only while the dialog shows, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as the item itself, so onCreate can count track info as
        // being restored.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service, registers the three receivers and syncs the controls; onStop
     * undoes each step, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !serviceStarted) {
            // Marks the bind as requested, so a repeated onStart before the connection callback
            // does not bind a second time.
            serviceStarted = true;

            Intent playerIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
            this.bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Request broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Request broadcasts from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Request broadcasts from the playlist service.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Picks up any state the service reached while the activity was stopped.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds, unregisters every receiver, drops view references and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio319058_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the audio service.
        if (serviceBound || serviceStarted) {
            // Checking serviceStarted too covers a bind that was requested but has not connected
            // yet.
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Stop listening to service broadcasts.
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Don't keep pointers to UI items when the activity is in the background.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a recreated menu does not restart the spinner on
        // its own.
        hideRefreshAction();
    }

    /**
     * Receives the toolbar's background and text colors. A background of -1 leaves the controls'
     * background alone; the text color becomes the accent, and a text color of -1 makes
     * applyThemeColors read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the refresh spinner as the refresh item's action view. Before onCreateOptionsMenu has
     * cached the item, it only records the request in startProgressWhenReady, which menu creation
     * then honours.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Apply the accent and neutral colors to the music controls.
     *
     * @param swatchColor The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int swatchColor) {
        // The accent keeps its previous value when swatchColor is -1 and no toolbar theme is set.
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, toolbarThemeId));
            }
        } else {
            this.accentColor = swatchColor;
        }

        // The neutral color starts as the accent and becomes the toolbar theme's accent color when
        // a theme is set, with the current accent passed as that lookup's fallback.
        neutralColor = this.accentColor;
        int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            neutralColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, toolbarThemeId), this.accentColor);
        }

        // Play, pause, previous, next and the time texts take the accent color; shuffle and repeat
        // start neutral until updateModeIndicators marks an active mode.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        TextView timerText = (TextView) this.findViewById(R.id.time_current);
        if (timerText != null) {
            timerText.setTextColor(this.accentColor);
        }

        ImageView previousButton = (ImageView) this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage
     * request with the stored code and track; a refusal drops the pending request. Every result is
     * passed on to the superclass afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the music control buttons. Play hands this playlist to the service and sends its
     * current index, or 0 with no playlist. Previous and next go through the service only when it
     * plays this playlist; otherwise they just move the activity playlist's current index and
     * redraw the list.
     */
    @Override
    public void onClick(final View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always replaces the service playlist with this activity's one before
                    // starting.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles Off, one track, all tracks and back to Off, showing a toast for
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on the button id; dismissing with
     * back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when isPlaying is true and the service plays this playlist; otherwise
     * play is shown. Example: while the service plays another playlist, this activity still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the icon with the accent color; sequential, or any other mode, restores the
     * shuffle icon with the neutral tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track mode swaps in the repeat-one icon with the accent tint; Off and All share the
     * plain repeat icon and are told apart by neutral versus accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time view visible so a stop mid-blink never leaves it hidden; does nothing while
     * the view has not been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and shows 0:00 as the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The stored preference wins, defaulting to OFF when unset; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks are used when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences playlistPrefs = this.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(playlistPrefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences playlistPrefs = this.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistPrefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Applies the mode to the activity playlist, reshuffling it when shuffle turns on, then to the
     * service playlist, which is reshuffled only when its order differs from the activity
     * playlist's or there is no activity playlist. The indicator is redrawn, the mode persisted
     * with a synchronous commit, and a non-empty message toasted.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new mode into the app preferences.
        SharedPreferences playlistPrefs = this.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
            if (playlistEditor != null) {
                playlistEditor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                playlistEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, then the activity playlist, then the indicator, persists the mode name
     * in ACTIVITY_PREFS and toasts a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the new mode into the app preferences.
        SharedPreferences playlistPrefs = this.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
            if (playlistEditor != null) {
                playlistEditor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                playlistEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index with an item, a
     * non-live track and, for ringtones only, phone service; each failure shows a toast naming the
     * reason. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     * Example: an alarm sound on a device without telephony still goes ahead.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        // Without mounted external storage the file cannot be written.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent updaterServiceIntent = new Intent(this, SetRingtoneService.class);
                    updaterServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", audioItem);
                    updaterServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    updaterServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(updaterServiceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * False while the service is unbound or there is no activity playlist; otherwise isSameAs
     * against the service playlist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is updated even while the view is missing, so the text can still be saved in the
     * bundle and restored.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, scrolls to the
     * row saved by savePlaylistState, and uses up a pending refresh.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319058));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position.
            SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
            // The row index lives in the activity's own preferences, not in ACTIVITY_PREFS, and is
            // 0 when never saved.
            if (activityPrefs != null) {
                int listIndex = activityPrefs.getInt(PREF_KEY_ROW_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                // Auto-play the refreshed playlist if stopped, or if paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and not samePlaylist). A stopped service, or
                // one paused on another playlist, starts this one from track 0.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A skeleton
     * playlist with this activity's id, modes and class name goes over through setCurrentPlaylist
     * before the intent starts, and the manager saves the result to the playlist file after
     * expanding. The outcome arrives as a PLAYLIST_EXPANDED broadcast, and the spinner shows until
     * then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio319058_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio319058/playlist_799648_57219_319058";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio319058_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319058_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319058_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319058_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319058_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319058_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts a fresh
     * expansion.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.LOAD", null,
                this, Audio319058_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319058_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Writes the first fully visible row and, with a playlist, its playback state name and current
     * index to the activity's preferences. Does nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the index of the first completely visible row.
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as for an empty list or one not yet laid out, is stored as row 0.
            if (firstVisibleRow == RecyclerView.NO_POSITION) {
                firstVisibleRow = 0;
            }

            SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
                if (activityPrefsEditor != null) {
                    activityPrefsEditor.putInt(PREF_KEY_ROW_INDEX, firstVisibleRow);
                    if (playlist != null) {
                        activityPrefsEditor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        activityPrefsEditor.putInt(PREF_KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    activityPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * Sets the activity playlist's current index, then, if the adapter has an item at that
     * position and the service is connected, hands the service this playlist and sends a play
     * intent for that index. Without a connected service nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Prevent queued intents from resetting the current playlist.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Nulling the title view makes the next syncPlaybackUi fetch the service's now-playing
            // text.
            trackTitleView = null;

            // If the connection has dropped, binding again with the play intent lets
            // onServiceConnected sync the controls; otherwise they are synced now.
            if (!serviceBound) {
                serviceStarted = true;
                this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Finds the seek bar again and, only when the service plays this playlist, enables it and
     * fills maximum, position, times and title from the service, restarts the progress poll while
     * playing, installs the seek listener and updates play and pause. Otherwise the bar is
     * disabled. A position or duration of -1 shows 0:00.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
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
                    if (audioService.isPlaying()) {
                        // Each call posts one poll; progressUpdater then reschedules itself only
                        // while playing.
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek, and only while this playlist plays; setProgress
                        // calls from code arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the time view on first use; does nothing while the view is missing.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. When the service's
     * playlist is neither isEqualTo the activity playlist nor isSameAs the new one, it returns
     * without change. Otherwise the service's current track is located in the new list and made
     * current, the service playback state is copied onto it, and the new list goes to the service.
     */
    private void applyPlaylist(final Playlist upstreamPlaylist) {
        if (audioService != null && upstreamPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(upstreamPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there matches its current item;
                    // otherwise the new list is searched by item, then by uri. Example: a track
                    // that moved from index 3 to 5 after expansion is found at 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = upstreamPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = upstreamPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (upstreamPlaylist.isValidIndex(trackIndex)) {
                        upstreamPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, matching or
                // not.
                upstreamPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(upstreamPlaylist);
            // Prevent queued intents from resetting the current playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist itself goes through the manager's static setCurrentPlaylist; only the file name
     * travels as an extra.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.action.SAVE", null,
                this, Audio319058_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319058_playlist.json");
        Audio319058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the saved modes, reconcile it with the service, rebuild the list and redraw the
     * indicators; LOADED also saves it back, syncs the controls and restarts blinking when paused.
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service is updated only if it
                // had no playlist or was on the old one.
                boolean notifyService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode modifiedRepeat = getRepeatMode();
                Playlist.ShuffleMode modifiedShuffle = getShuffleMode();
                Playlist savedPlaylist = Audio319058_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The stored modes override whatever the loaded playlist held.
                    playlist.repeatMode = modifiedRepeat;
                    playlist.shuffleMode = modifiedShuffle;
                    applyPlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    savePlaylistToFile();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean notifyService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode modifiedRepeat = getRepeatMode();
                Playlist.ShuffleMode modifiedShuffle = getShuffleMode();
                Playlist savedPlaylist = Audio319058_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = modifiedRepeat;
                    playlist.shuffleMode = modifiedShuffle;
                    applyPlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps074.Audio319058.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, since PLAYLIST_SAVED is excluded first. Only
                // an ERROR_EXPANDING status acts, hiding the spinner.
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The broadcast receiver for the player engine service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service plays a different playlist, so these
         * controls follow only this activity's playback.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    // A null state extra throws NullPointerException and an unknown name
                    // IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            // Preparing already shows pause and a zeroed position, before playback
                            // starts.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused swaps in the play button and blinks the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // After any state change the list is redrawn so its rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int currentTime = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String dynamicTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a text arriving while the service is stopped
                    // clears the title unless it already shows no_track.
                    if (dynamicTitle == null || dynamicTitle.length() == 0) {
                        dynamicTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        dynamicTitle = "";
                    }

                    setTrackTitleText(dynamicTitle);
                } else if (!"com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)
                        && "com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is excluded first, so only ERROR reaches here; its message,
                    // when present, becomes the title.
                    String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Must be assigned before execute: doInBackground reads the activity's playlist and
         * services through it on a background thread.
         */
        Audio319058 host;

        /**
         * Walks every playlist item, stopping early once cancelled, and returns whether any cache
         * entry changed. With the audio service connected it also updates each entry's state:
         * queued items download when auto-download is on, entries marked playing or streaming that
         * are not the current track become stopped, and the current track is marked streaming,
         * playing or paused to match the service. Without the service only stale saved marks are
         * cleared.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean playlistDidChange;
            if (host.playlist != null && host.cacheService != null) {
                boolean saveEnabled = CachePreferences.isSaveEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean playingThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When another playlist plays, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = host.playlist.size();
                    playlistDidChange = false;
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = host.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean trackIsCurrentTrack = audioItem.matches(currentItem);
                            if (host.cacheService.contains(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                // A saved mark survives only when saving is enabled and the
                                // cached file still exists on disk. Example: with saving
                                // disabled, every saved mark in the list is cleared.
                                if (cacheItem.saved && !(saveEnabled && host.cachedFileExists(url))) {
                                    host.cacheService.setSaved(url, false);
                                    playlistDidChange = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued entries are downloaded only for downloadable, non-live
                                // items.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThisPlaylist || !trackIsCurrentTrack)) {
                                    host.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    playlistDidChange = true;
                                }
                            }

                            // The current track's state is set after the checks above, so it
                            // overrides a stop made earlier in the same pass.
                            if (playingThisPlaylist && trackIsCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        playlistDidChange = true;
                                    } else {
                                        host.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        playlistDidChange = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    playlistDidChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved marks are checked.
                    int itemCount = host.playlist.size();
                    playlistDidChange = false;
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = host.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (host.cacheService.contains(url) && host.cacheService.getItem(url).saved
                                    && !(saveEnabled && host.cachedFileExists(url))) {
                                host.cacheService.setSaved(url, false);
                                playlistDidChange = true;
                            }
                        }
                    }
                }
            } else {
                playlistDidChange = false;
            }

            return playlistDidChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Only an uncancelled run that changed something redraws the list.
         */
        @Override
        protected final void onPostExecute(Boolean playlistDidChange) {
            if (!isCancelled() && playlistDidChange && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
