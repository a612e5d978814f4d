/*
 * Runs an audio playlist screen: a list of tracks with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) that drives a bound AudioService and mirrors its state. In onCreate
 * the playlist is either built straight from resource arrays or, when those arrays describe an
 * expandable playlist, requested from the Audio319142_PlaylistManager service, whose result
 * arrives later as a broadcast to PlaylistManagerReceiver. onStart binds the player service and
 * registers three receivers; onStop saves, unbinds and unregisters them, so the two methods must
 * stay paired. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local playlist and the service's playlist. Row context menus start track-info lookups, cache
 * operations and a permission chain that ends with setting a track as a system sound.
 */
package com.E.L.I.lab.dev3939.andapps074;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that is its own click listener for the control buttons and its own adapter callback for
 * row clicks and row context menus; refreshPlaylistView passes this three times to the
 * PlaylistAdapter constructor for those roles.
 */
public class Audio319142 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {

    /**
     * Name of the saved playlist file handed to the playlist manager service; loadPlaylistIfStale,
     * expandPlaylist and savePlaylist all pass this same name so they read and write one file.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio319142_playlist.json";
    /**
     * File name the cache service is told to load each time cacheConnection reports a connection.
     */
    private static final String CACHE_FILENAME = "Audio319142_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in one
     * place must change in the other or the value silently comes back as false, null or zero.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Preferences file shared by the shuffle and repeat getters and setters, so the chosen modes
     * survive restarts; savePlaylistState uses getPreferences(0) instead, which is a separate file
     * private to this activity.
     */
    private static final String PLAYER_SHARED_PREFS_NAME = "com.E.L.I.lab.dev3939.andapps074.AudioActivity";
    /**
     * Holds the ShuffleMode constant name; getShuffleMode turns it back with valueOf, so a stored
     * name that no longer matches a constant makes valueOf throw IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";

    /**
     * Holds the RepeatMode constant name, read back with valueOf in getRepeatMode in the same way
     * as the shuffle preference.
     */
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";

    /**
     * Request code for the system screen that grants permission to change system settings;
     * onActivityResult matches it to resume the set-as-sound flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request codes for the storage permission request, one per sound type;
     * setAsSoundWithPermission and onRequestPermissionsResult both map them to the matching
     * RingtoneManager type, so the three values must stay distinct.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Context menu group ids: onCreateContextMenu puts the row position in the item id and the
     * action in the group id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_ALARM_SOUND = 3;

    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_DELETE_CACHED = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_PLAY_AND_RESET = 15;
    private static final int MENU_GROUP_ID_PAUSE_OR_RESUME = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_STOP_AND_RESET = 18;
    private static final int MENU_GROUP_ID_DELETE_FROM_CLOUD = 19;

    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds and onPrepareDialog fills the
     * dialog for each id.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    private static boolean sRetryEnabled = true;

    /**
     * Shared helper that isParentReachable asks whether this activity uses a theme whose name
     * matches "material".
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour of the control bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when that colour is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * -1 means the theme colour has not been read yet; onCreate reads it once.
     */
    int themeColor = -1;
    /**
     * Set-as-sound request waiting for a permission answer: the request code and the playlist row.
     * -1 in both means nothing is pending; each outcome of the permission dialogs and callbacks
     * resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Service instance pulled out of the binder in onServiceConnected; null before the first
     * connection and again after onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds when either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service and its connection flag, filled in by cacheConnection; isFileSaved and the
     * cache menu actions fall back to intents or false when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown in the list. After onServiceConnected finds the service holding the same
     * playlist, this field points at the service's own object, so index and state changes are
     * shared between the two.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * Background cache status sync; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resource arrays describe a playlist that must be expanded through the
     * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with the no-track string
     * when playback stops.
     */
    private String statusText;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * When set, the first track starts as soon as both the service and the playlist are available;
     * onServiceConnected and refreshPlaylistView each clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Records that the refresh spinner was wanted before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Single toast reused by showToast so a new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;
    /**
     * Whether the track info dialog is showing; saved in the bundle and cleared by the dialog's OK
     * button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog. They live in fields, not in the dialog, so they can be
     * written to the bundle and the dialog refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Views of the control bar, looked up lazily by the setters; onStop and playTrack null some of
     * them so the next call looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the control icons; applyColorScheme replaces both from the toolbar theme or the
     * swatch, and the shuffle and repeat icons use activeColor when their mode is on and
     * inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Switches for the context menu entries; onCreateContextMenu adds an entry and
     * onContextItemSelected acts on it only while the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Item whose track info is being fetched. Non-null while the progress dialog is up; it is
     * saved in the bundle and, when restored, makes onCreate ask for a playlist no older than 0
     * ms.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata came back as the empty sentinel; isNewBadHtml compares
     * against it so the same stream is not queried again straight away. It is saved in the bundle.
     */
    volatile String lastBadHtml;
    private boolean blinkVisible = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Screen rotation captured at the end of onCreate, -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Handler on the thread that creates the activity; lookup callbacks post dialog changes
     * through it so removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the player service; on connect it decides which playlist object the activity
     * and the service will share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() yields the running AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed only now because updateSeekBar needs a non-null service to
            // enable it.
            updateSeekBar();
            // A service that is already paused when the activity connects starts the blinking time
            // display, the same as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Playlist reconciliation: if the service holds a non-empty playlist that isSameAs the
            // local one, the local field switches to the service's object and the adapter is
            // repointed; if the service holds none or an empty one, it receives the local
            // playlist; a different, non-empty service playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // adopt the service's playlist when it is the same one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // An auto-play request is honoured only here, once both playlist and service
                // exist.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons follow the stored preferences rather than the service, because getShuffleMode
            // and getRepeatMode read the preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on disconnect the flag and the cache handle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache is loaded from CACHE_FILENAME each time the cache service connects.
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second progress poll: moves the seek bar and elapsed time to the service position and
     * reschedules itself only while the service reports playing, so the loop ends by itself when
     * playback stops. A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text shared for one item. Without a title it falls back to the uri, or to an
     * empty string. With a title, the present artist, album and year follow in parentheses; for
     * title Song, artist A, no album and year 1999 the text is "Song (A, 1999)". A stream then
     * appends a space and its uri. The result is wrapped in the listening_to format string, and
     * null gives the format with an empty argument.
     */
    private String buildShareText(final AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if ((text == null) || (text.length() <= 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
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
                    text += ")";
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns from the system write-settings screen. If writing is now allowed, the pending
     * request continues to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Answer to the storage permission request. Only the first grant result is checked, since one
     * permission was asked for; an empty array, as when the request is interrupted, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared after each answer, granted or not, so a later answer cannot act
        // on a stale row.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of setting a sound, after write-settings permission. The request code and row
     * are stored first so the asynchronous answer can find them. Without storage permission it
     * shows a rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult; with permission it sets the sound at once and clears the pending
     * state.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the field rather than the parameter; it still holds
                                        // requestCode because it was set at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Audio319142.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    // Any other button, or a cancel, drops the pending request so
                                    // nothing fires later.
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No rationale needed: ask directly with the same code, which
                // onRequestPermissionsResult maps back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the age limit. The answer comes back as a PLAYLIST_LOADED broadcast, which installs the
     * playlist, or as PLAYLIST_NOT_LOADED, which starts an expansion instead.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.LOAD",
                null, this, Audio319142_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is still saved in the
     * bundle; the view is found lazily and re-found after onStop or playTrack clear it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Total time label; the view is looked up on first use and skipped when the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Elapsed time label, looked up lazily; the blinker and the progress poll use the same view
     * through currentTimeView.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Control bar clicks. Play hands the whole playlist to the service and starts at the
     * playlist's current index. Pause and stop only send actions to a known service. Previous and
     * next go to the service only when it is playing this playlist; otherwise they just move the
     * local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starting at the playlist's current index resumes the row the user selected
                    // or moved to with previous/next; index 0 is used only without a playlist.
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else {
                    // No shared playback: the selection moves locally and the whole list redraws
                    // so the highlighted row follows.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio319142.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio319142.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state and then obtains a playlist, either by building it from resources or by asking
     * the playlist manager for one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319142_activity_title);

        // The control bar sits in a ViewStub; NO_ID keeps the inflated root's own id from its
        // layout instead of replacing it, and the stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list must exist in the layout; it is not null-checked before setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme colour is read only once; later it is passed to getAppName for the share
        // fallback text.
        if (themeColor == -1) {
            themeColor = AppThemeHelper.getThemeColor(this);
        }

        boolean isLoading = false;

        // Restores state saved by onSaveInstanceState; a restored lookup item marks that a track
        // info lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_TRACK_INFO_ITEM);
            if (gettingTrackInfoItem != null) {
                isLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play is off for every fresh create; nothing in this method requests it.
        pendingAutoPlay = false;

        // When the manager is not already loading, expandable playlists are loaded from the saved
        // file: after a restart with the track info dialog or a lookup pending the age limit is 0
        // ms, otherwise 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
        if (!Audio319142_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio319142_track_types, R.array.Audio319142_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (showingTrackInfo || isLoading) ? 0L : 86400000L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319142/playlist_799648_57219_319142";
                Playlist.PlaylistExpander tracksExpander = expander.loadResources(this,
                        R.array.Audio319142_track_files,
                        R.array.Audio319142_track_titles,
                        R.array.Audio319142_track_descriptions,
                        R.array.Audio319142_track_types);
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is sent; the flags are recomputed
            // only on a fresh start, because a restart already restored them from the bundle, and
            // the spinner resumes if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319142_track_types, R.array.Audio319142_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio319142_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorScheme to take the icon colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch colour.
        applyColorScheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored preference wins; its default is the OFF name, so valueOf returns a constant
     * whenever preferences are available. The playlist, then the service, then OFF are used only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PLAYER_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_NAME,
                    Playlist.RepeatMode.OFF.name()));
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
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
     * mode with a synchronous commit and shows a toast when a message is given; the options menu
     * passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PLAYER_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PLAYER_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_NAME,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies a shuffle mode. The local playlist is reshuffled when shuffling is turned on; the
     * service's playlist gets the mode too but is reshuffled only when there is no local playlist
     * or hasSameOrder reports a different order from it. The icon, stored preference and optional
     * toast follow as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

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
                boolean reshuffle = ((playlist == null) || !servicePlaylist.hasSameOrder(playlist));
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PLAYER_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_NAME, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on only re-tints the current icon with the active colour; off restores the plain
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat-one uses its own drawable, repeat-all and off share the repeat drawable, and only the
     * tint tells those two apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getColor(this,
                            R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the tint colours and applies them to the control bar. -1 reads the icon colour from the
     * toolbar theme, any other value is used as given. inactiveColor starts equal to the active
     * colour and becomes the theme's accent colour when the toolbar theme attribute is set.
     * Transport buttons and labels take the active colour, the shuffle and repeat indicators the
     * inactive one until their update methods run again.
     */
    private void applyColorScheme(int activeColor) {
        if (activeColor == -1) {
            final int theme = ThemeAttributes.getResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, theme));
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;

        final int theme = ThemeAttributes.getResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, theme),
                    this.activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no swatch colour, so only the content colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorScheme(contentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319142_activity_title);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and repointing it afterwards.
     * The list scrolls back to the row stored by savePlaylistState, and a pending auto-play starts
     * track 0 only if the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319142));
            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Remembers the first fully visible row, or 0 when none is, together with the playback state
     * and current track, in the activity's private preferences; refreshPlaylistView reads back the
     * row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as the one shown here; most
     * service controls and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the method returns true without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean value = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                value = false;
            }
        }
        return value;
    }

    /**
     * Reports telephony unless the manager exists and says the phone type is none; a missing
     * manager counts as a phone.
     */
    private boolean hasTelephony() {
        boolean value = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            value = false;
        }
        return value;
    }

    /**
     * Inflates the options menu; the share item is kept and pinned to the toolbar only when
     * enabled, and the refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can be attached to it; a spinner requested
        // before the menu existed starts now.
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

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu actions. Share prefers the service's now-playing text when the service is
     * prepared, adding the stream uri for streams; otherwise it describes the playlist's current
     * item; an empty result falls back to the app name. Repeat entries act only when a playlist
     * exists. The shuffle entries leave handled false, so those items also go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
            case R.id.share: {
                String messageText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String discoveredTitleText = audioService.getNowPlayingText();
                    if ((discoveredTitleText != null) && (discoveredTitleText.length() > 0)
                            && !discoveredTitleText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, discoveredTitleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    messageText = buildShareText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            default: {
                break;
            }
        }
        // Items not handled here go to the superclass.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds the player and unregisters each receiver, then drops cached view
     * references and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio319142_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in flight as well as a completed one, so the connection is
        // not leaked.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is written on each pause so a restart scrolls back to it.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * On returning to an expandable playlist, an EXPANDED manager status triggers a new expansion
     * and a SAVED status reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showAdsWhenReady();
            PlaylistStatus status = Audio319142_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service, with auto-create, unless bound or already binding, and registers
     * receivers for player state, ringtone results and playlist manager results. Each receiver is
     * registered only while its field is null, and onStop nulls them again after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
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

        if (playlistReceiver == null) {
            // Playlist manager results handled by PlaylistManagerReceiver: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar stays disabled until the service connects and calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * The blinker and any running lookup stop, and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout of the whole screen; onCreate relies on it containing the control bar stub and the
     * list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Plays the row at index. The playlist's current index moves first, and the row's item is
     * taken from the adapter; without an item nothing is sent. The service receives the whole
     * playlist and a play action with the index. If the service is not bound yet, the same intent
     * is used to bind it; otherwise the seek bar refreshes at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar write the service's
                // now-playing text into it.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // true when the cached copy of the given uri exists on disk
    private boolean isFileSaved(String uri) {
        // getFilePath maps the uri to its cache location on disk; false without a cache service or
        // a uri.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // hands the freshly loaded playlist to the service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is replaced only if it matches the local one or is the same
        // playlist as the new one; a playlist of another screen makes it return at the first
        // isSameAs check.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Keeps the service's selection: its current index is used unless it is -1 or
                // points at an item other than the one playing, in which case the playing item is
                // looked up in the new playlist by item, then by uri. If the old index 3 no longer
                // holds the playing item and the new list has it at 5, the new index is 5.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int selectedItem = oldPlaylist.getCurrentIndex();
                    if ((selectedItem == -1)
                            || !AudioItem.areSame(oldPlaylist.getItem(selectedItem),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectedItem = newPlaylist.indexOf(audioItem);
                            if (selectedItem == -1) {
                                selectedItem = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            selectedItem = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(selectedItem)) {
                        newPlaylist.setCurrentIndex(selectedItem);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right playing state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the dialog texts, the lookup item, the last empty stream and the menu flags. The
     * scroll offset is read from the dialog's scroll view only while the dialog is showing;
     * otherwise the last saved value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Builds the two dialogs. The track info dialog keeps its content view in trackInfoView so
     * onPrepareDialog can fill it; OK and cancel both clear showingTrackInfo. Cancelling the
     * progress dialog cancels the running lookup and removes the dialog so it is rebuilt next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();
            }

            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track info dialog from the fields, and starts the lookup when the progress dialog
     * opens, so showDialog for the progress id is what sets a lookup going.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {

                // An empty title shows the no-title string instead of a blank line.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when the value is non-empty and hides all three
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text is not laid out yet;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // The lookup differs by item type: live streams query stream metadata, assets and
            // files read tags from the file.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A stream that returned empty metadata last time is not queried again; its
                    // basic info is shown straight away.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.TrackInfoTaskCallback metadataListener = new TrackInfoTask.TrackInfoTaskCallback() {
                            @Override
                            public void onPreExecute(AudioItem unused) {
                            }

                            @Override
                            public void onPostExecute(AudioItem unused, StreamMetadata metadata) {
                                // The empty sentinel is compared by identity; an empty result
                                // records this stream's uri so the next request for it skips the
                                // query.
                                if (metadata == StreamMetadata.empty()) lastBadHtml = item.uri;
                                new Audio319142_StreamInfoListener(Audio319142.this, item).onResult(metadata);
                            }

                            @Override
                            public void onCancelled(AudioItem unused) {
                            }
                        };
                        StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {

                    gettingTrackInfoItem = item;
                    FileTrackInfoTask.FileTrackInfoTaskCallback trackInfoListener = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
                        @Override
                        public void onPreExecute(AudioItem unused) {
                        }

                        @Override
                        public void onPostExecute(AudioItem unused, FileMetadata info) {
                            // A null result is replaced by empty metadata so the fields below can
                            // be read without null checks.
                            if (info == null) {
                                info = new FileMetadata();
                            }
                            onTrackInfoReady(info.title, info.artist, info.album, info.year);
                        }

                        @Override
                        public void onCancelled(AudioItem unused) {
                        }

                        // Clears the lookup state, then on the handler replaces the progress
                        // dialog with the info dialog; an empty tag title falls back to the item's
                        // title, and the description always comes from the item.
                        public void onTrackInfoReady(final String title, final String artist,
                                final String album, final String year) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset names are relative to the playlist's folder when it has one;
                            // folder "a" and uri "b.mp3" open "a/b.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up, as after the lookup item was cleared: the progress dialog is
                // just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null uri that is not the last one found with empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written: stores the pending
     * request and asks the user to open the system page for this package, whose result comes back
     * through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Builds the event name "audio_event" from the activity type.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a row's context menu. The row position goes in each item's id and the action in its
     * group id; the header is the item's title, or a generic title when the row has no item.
     * Ringtone also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu action from its group id, using the item id as the row position;
     * an invalid position goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case MENU_GROUP_ID_PLAY_AND_RESET: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Resets a row's saved progress to zero. If the row is the track the service is on,
            // the service also seeks to the start. The list redraws only when something changed.
            case MENU_GROUP_ID_STOP_AND_RESET: {

                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_ID_PLAY: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop and pause/resume act only on the track the service is playing from this same
            // playlist; other rows are ignored but the item still counts as handled.
            case MENU_GROUP_ID_STOP: {

                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case MENU_GROUP_ID_PAUSE_OR_RESUME: {

                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Downloads a non-live, downloadable track and asks for auto-play, through the bound
            // cache service or, without one, through a start intent carrying the uri and the
            // auto-play flag.
            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Same as download-and-play but with auto-play off.
            case MENU_GROUP_ID_DOWNLOAD: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            }

            case MENU_GROUP_ID_DELETE_CACHED: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }
            // Deletion goes through the bound cache service when available, otherwise through a
            // delete intent with the uri.
            case MENU_GROUP_ID_DELETE_FROM_CLOUD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }

            // Each sound type first needs permission to write system settings, then storage
            // permission, and both steps carry the same request code so the sound type survives
            // the round trips.
            case MENU_GROUP_ID_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {

                        setAsSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {

                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_ID_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {

                        setAsSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    } else {

                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_ID_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {

                        setAsSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    } else {

                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    }
                }
                handled = true;
                break;
            }

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case MENU_GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            }

            // An item that yields just the bare listening_to text, with an empty argument, is
            // shared with the app name instead.
            case MENU_GROUP_ID_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String messageText = buildShareText(audioItem);
                            if (messageText.equals(getString(R.string.listening_to, ""))) {
                                messageText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(Audio319142.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio319142.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            }
        }
        return handled ? handled : super.onContextItemSelected(item);
    }

    /**
     * Hands one row to SetRingtoneService as a ringtone, notification or alarm sound. It needs
     * mounted external storage, a valid row with an item, a non-live track and, for ringtones,
     * telephony; each failure shows its own toast instead. The service gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio319142.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio319142.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio319142.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio319142.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio319142.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type; any other value throws IllegalArgumentException, so
     * callers pass only the three types used here.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to expand the playlist: a template with the current modes goes
     * into the manager's static slot, and the intent carries the four resource array ids, the save
     * file name and a request to save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319142_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319142/playlist_799648_57219_319142";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319142_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319142_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319142_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319142_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319142_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Without the menu item the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and, when the service is playing this playlist, enables it and syncs
     * its range, position, labels and listener, restarting the once-a-second poll when playback is
     * running; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit that getCurrentPosition reports.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service is playing this
                // playlist; changes made by the code to follow playback are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is put into the manager's static slot before the service is started, because
     * the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.action.SAVE",
                null, this, Audio319142_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio319142_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Two-button dialog with the same listener for both buttons; the listener tells them apart by
     * the which argument, and the cancel listener covers back or outside taps.
     */
    private void showChoiceDialog(String title, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(title).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the info dialog for a stream. On the handler it removes the progress dialog and fills
     * the fields; with real metadata the title gains the current song after a blank line, so item
     * "Radio" and song "Tune" give "Radio", an empty line, then "Tune". The status text shows
     * online when status is non-zero, followed by listener counts and bitrate. Without metadata
     * only title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playingAndMatches = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingAndMatches) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingAndMatches) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is reused so fast repeated taps replace
     * the text instead of queueing toasts.
     */
    private void showToast(String message) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces the local one,
     * takes the stored modes, is reconciled with the service and shown. A missing saved file
     * starts an expansion. An error with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service's playlist is
                // overwritten only when it has none or holds the same playlist as the old local
                // one.
                boolean applyToPlayer = true;
                if ((audioService == null) || ((audioService.getPlaylist()
                        != null) && !audioService.getPlaylist()
                        .isSameAs(playlist))) {
                    applyToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319142_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A playlist just loaded is written back to the save file.
                    savePlaylist();

                    if (applyToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time display starts blinking,
                    // as it does when the service connects.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the result is not saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // spinner is stopped.
                boolean applyToPlayer = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    applyToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319142_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (applyToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps074.Audio319142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    /**
     * Mirrors player broadcasts in the control bar, but only while the service is playing this
     * same playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant; valueOf throws
                    // on other names.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title, the pause button and a visible, reset
                        // time display.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar and time, shows play, stops the blinking and
                        // blanks the title unless it already shows the no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }
                        // Playing resyncs the seek bar, which also restarts the once-a-second
                        // poll, and stops the blinking.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after each state change so the playing row's indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the bar and the elapsed time together.
                        int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no-track string; a non-empty one is
                    // blanked while the service is stopped, unless the title already shows the
                    // no-track string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {

                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if (!"com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)
                        && "com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {

                    // An error message from the player replaces the track title.
                    String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute
         * because doInBackground dereferences it without a check.
         */
        Audio319142 activity;

        /**
         * Returns true when any cache entry was changed, so onPostExecute knows to redraw. The
         * loop checks isCancelled before each item so cancellation in onStop ends it early.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updated;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isSaveEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is the empty item, so no row here
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // The saved flag is cleared when saving is disabled or the cached file
                            // is no longer on disk.
                            if (cacheItem.saved && !(cacheEnabled && activity.isFileSaved(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                updated = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // With auto-download on, queued non-live downloadable items start
                            // downloading; other entries go through the playing-state check
                            // instead.
                            if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }

                            } else {
                                // Entries still marked playing or streaming that are not the
                                // service's current item of this playlist are set to STOPPED.
                                if ((state == CacheItem.CacheItemState.PLAYING)
                                        || (state == CacheItem.CacheItemState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playback runs, or
                        // PAUSED while paused; a stopped service leaves it as it was.
                        if (isCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                    updated = true;
                                }

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {

                    // Without a player service only the saved flags are checked against the
                    // settings and the files on disk.
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        final String uri = audioItem.uri;
                        if (activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).saved
                                && !(cacheEnabled && activity.isFileSaved(uri))) {
                            activity.cacheService.setSaved(uri, false);
                            updated = true;
                        }
                    }
                }
            } else {
                updated = false;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list redraws only for a finished, non-cancelled run that changed something and
            // while the list still exists.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
