/*
 * An Android screen that lists an audio playlist, drives playback through a bound AudioService,
 * and offers per-track actions: ringtone, notification and alarm sounds, sharing, track info and
 * cache downloads. onCreate builds the list straight from resource arrays, or asks the
 * Audio318442_PlaylistManager service to load or expand it; the finished list reaches
 * PlaylistManagerReceiver, which hands it to the audio service and the adapter. onStart binds the
 * audio service and registers three broadcast receivers, and onStop unbinds and unregisters them,
 * so playback feedback only updates the screen between those calls. The playlist, audioService and
 * a shared preferences file holding the shuffle and repeat modes are the state that the click
 * handlers, menus, receivers and service callbacks all read and change.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls. It also receives row clicks
 * (onItemClick) and context-menu requests (onCreateContextMenu) from the PlaylistAdapter it
 * installs in refreshList.
 */
public class Audio318442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {
    /**
     * These bundle keys are written in onSaveInstanceState and read back in onCreate. They let the
     * track info dialog, a pending info lookup, the status text and the refresh menu state survive
     * the activity being recreated.
     */
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String START_PROGRESS_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";
    private static boolean sFirstRun = true;
    /**
     * One helper is shared by every instance of this activity. In the shown code it is used only
     * by isParentReachable to test the theme.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy. Almost every playback path
     * checks it for null first, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Set only through cacheConnection. When it is null, the download and delete actions fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache reconciliation pass. onStop cancels it, and the pass checks isCancelled
     * between rows.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what dialog 2 displays. fillTrackInfo
     * or the saved bundle fills them, and onPrepareDialog reads them, so they persist across
     * rotation even though the dialog view does not.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the track whose info is being fetched while progress dialog 3 is up. If it is non-null
     * when state is saved, onCreate treats the restore as mid-lookup and loads the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The info task currently running. Cancelling dialog 3 or destroying the activity cancels it
     * with interruption allowed.
     */
    TrackInfoTask loadTask;
    /**
     * The URI of the last stream whose metadata fetch returned empty. It is written from the
     * task's completion callback and read on the UI side; volatile makes each write visible to
     * other threads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no theme colour has been chosen yet. onCreate fills it from AppThemeHelper, and the
     * share fallbacks pass it to getAppName.
     */
    int themeColor = -1;
    /**
     * pendingType and pendingPosition remember which sound action (1 ringtone, 2 notification, 3
     * alarm) and which row wait on a permission. -1 means nothing is pending. The type also serves
     * as the permission request code, so onRequestPermissionsResult can branch on it.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * normalColor and accentColor are the default control colours until applyThemeColors replaces
     * them with the toolbar theme's icon and accent colours.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding is raised just before bindService, so onStart and playTrackAt do not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAsAction = false;
    /**
     * Flipped on every blink tick. The tick applies the current value first, so the time label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed without a Looper argument, so it posts to the thread that created the activity.
     * The task callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Captured from the default display's rotation in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Reconciles the activity's playlist with whatever the service already holds as soon as the
     * binding completes. It also refreshes the seek bar, the blinker and both mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder. The service instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the elapsed time flash immediately, matching
            // what the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // If the service has no playlist or an empty one, this activity's list is installed
            // with autoplay off. If the service already holds a list that isSameAs this one, the
            // activity adopts the service's instance so both sides and the adapter share one
            // object. Any other non-empty service list is left alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // A refresh requested before the service was reachable starts track 0 here, once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored preference modes, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, its reference is kept and it is asked to load the
     * activity's cache data file. On disconnect the cache handle is dropped along with the bound
     * flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.requestLoad("Audio318442_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioCacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * The blinker runs on Paused and stops on Preparing, Stopped, Playing and onDestroy. Each stop
     * is followed by forcing the label visible, so a stop mid-blink cannot leave it hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and elapsed-time label in step with the service. It reposts itself every
     * 1000 ms only while the service reports playing, so pausing or stopping ends the loop after
     * one more tick. A position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the non-empty artist, album and year are
     * appended in brackets, separated by commas. For example, title Song with artist A and year
     * 1999 but no album gives "Song (A, 1999)". Album and year alone give "Song (Album, 1999)".
     * Streams also get a space and their URI. Without a title, the URI alone is used, or an empty
     * string. A null item also yields an empty string. The result is then formatted into the
     * listening_to resource.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String s = "";

        if (item != null) {
            s = item.title;
            if ((s != null) && (s.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }

                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            s = s + album;
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                s = s + year;
                            }
                        }
                    }

                    s = s + ")";
                }

                // A stream titled Radio with no tags becomes "Radio " followed by its URI. A
                // stream without a title takes the other branch and gets its URI only once.
                if (item.isStream()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }

                    s = s + item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    s = item.uri;
                }
                else {
                    s = "";
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Runs the chosen sound action at once if storage write permission is granted and clears the
     * pending pair. Otherwise it asks for the permission, after a rationale dialog when Android
     * suggests one. The type is the request code, and onRequestPermissionsResult later finishes
     * the job using pendingPosition. A granted permission with a type other than 1 to 3 does
     * nothing beyond clearing the pending state.
     */
    private void ensureStoragePermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pendingType field, which still holds the
                                // type passed to this method unless something reset it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio318442.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale abandons the action, so a
                                // later permission result cannot act on a stale row.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON and passes the given
     * maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(final long age) {
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.LOAD", null, this, Audio318442_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio318442_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a track and optional stream metadata. The metadata counts only
     * when it is not null and not the shared StreamMetadata.empty() instance, compared by
     * reference. It then adds the song title two line separators below the track title and builds
     * a five-line block: status, current and unique listeners, peak, max and bitrate. Artist,
     * album and year are always cleared, so those sections stay hidden, and the description comes
     * from the item.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item immediately. The UI steps are then posted: remove progress
     * dialog 3, fill the fields, reset the description scroll to the top and show dialog 2.
     * removeDialog comes first so the spinner is gone before the info appears.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        loadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unexpected mode repaint the shuffle icon in the accent colour. SHUFFLE
     * keeps the current drawable and switches it to the normal colour, which is what distinguishes
     * on from off visually.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, to the service's list and to the indicator,
     * then stores it under PLAYLIST_MODE. A toast appears only for a non-empty message, so the
     * menu paths pass null and stay silent while the indicator click announces the change.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when hasSameOrder reports it as a different
            // list from the activity's. The activity's list was already shuffled above, so this
            // avoids shuffling one list twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // The same file holds PLAYLIST_MODE and REPEAT_MODE and is read back by getShuffleMode and
        // getRepeatMode. commit writes synchronously before returning.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the normal colour, so the icon shape tells the two
     * on-states apart.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's list, then to the
     * indicator and preferences. The service is told directly rather than through its playlist
     * object, unlike shuffle.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current index in this
     * activity's own preferences. NO_POSITION, for example an empty list, is saved as 0.
     * refreshList reads listIndex back to restore the scroll. It runs from onPause and before a
     * manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences is private to this activity, unlike the shared file that holds the
            // playback modes.
            final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a list that isSameAs the activity's. Transport
     * buttons, the seek bar and broadcast handling all use this test to decide whether the
     * service's state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both buttons share one listener, which distinguishes them by the which argument. Back or
     * outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows a rationale, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult checks canWriteSettings on return and, if the pending pair is
     * intact, continues to the storage permission step.
     */
    private void ensureWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void prepareServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service's list matches the
        // activity's by isEqualTo, the new list is installed without remapping the current track.
        // From PlaylistManagerReceiver, playlist is already the same object as newPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service list that is a different playlist altogether is not replaced.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Finds the service's current track in the new list, trying the stored index,
                    // then the item, then its URI. For example, if the service sits on index 3 but
                    // its current item now appears at index 5 of the reloaded list, 5 becomes the
                    // new current index. An index that stays -1 or is out of range leaves the new
                    // list's selection unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's Playing or Paused state over, so rows drawn from the new
                // list show the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast and only replaces its text, so quick successive messages update one toast
     * instead of queueing several. Null or empty text shows nothing.
     */
    private void showToast(final String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause appears only when playback is running and the
     * service holds this screen's list; any other state shows play. The buttons are looked up
     * lazily because the control bar comes from a ViewStub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URI that differs from the last URI whose metadata came back
     * empty. A null URI returns false, and a repeat of the last failed URI returns false so the
     * fetch is skipped.
     */
    private boolean isNewBadHtml(final String html) {
        boolean b = false;

        if ((html != null) && (!html.equals(lastBadHtml))) {
            b = true;
        }

        return b;
    }

    /**
     * Installs a PlaylistAdapter on first use, otherwise swaps the list into the existing one. It
     * then scrolls to the row stored by savePlaybackState, or row 0 if none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio318442));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or is paused on
            // a different list. Either way the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and holding another
                // list).
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reports a phone radio unless the TelephonyManager says PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having one. The ringtone menu entry and ringtone setting are
     * gated on this.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A textColor of -1 means take the normal colour from the toolbar theme's icon colour; any
     * other value is used as is. The accent colour defaults to the normal colour and is replaced
     * by the theme's accent when a toolbar theme exists. Transport controls and time labels get
     * the normal colour; the shuffle and repeat indicators get the accent.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, themeId));
            }
        }
        else {
            normalColor = textColor;
        }

        accentColor = normalColor;
        final int colorId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, colorId), normalColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTitle = (TextView) findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(normalColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name. valueOf throws IllegalArgumentException for a
     * stored name matching no constant. The fallback to the playlist, the service or OFF is
     * reached only when getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String ringtoneTypeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }

    /**
     * Looks the seek bar up again on every call, since onStop nulls it. The bar is enabled only
     * while the service holds this list. When the service is prepared, the bar's maximum is the
     * duration, labels show position and duration (0:00 for -1), and the one-second updater starts
     * if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when trackTitleText is null, which playTrackAt and
                    // onStop arrange. This makes a freshly started track pick up the service's
                    // now-playing text.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags are acted on. The service seeks only if it holds this
                        // list, but the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean b = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b = Settings.System.canWrite(this);
        }

        return b;
    }

    /**
     * Passes the list through the manager's static setCurrentPlaylist before starting the SAVE
     * intent, so the service finds it there. The PLAYLIST_SAVED broadcast that may follow is
     * ignored by the receiver.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.SAVE", null, this, Audio318442_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio318442_playlist.json");
        Audio318442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the row is valid, the item is
     * not a live stream, and a ringtone is not being set on a device without phone service. Each
     * failure shows its own toast. Passing every check starts SetRingtoneService with the item,
     * the list's folder and the RingtoneManager type; its outcome returns as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        final String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String s) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    /**
     * Shows the refresh spinner as the menu item's action view. If the menu is not built yet, it
     * sets startProgressWhenReady so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for before the menu existed will not
     * appear after this.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Keeps the text in statusText even when the view is missing, so onSaveInstanceState can
     * persist it and the Stopped handling can compare against it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Places an empty list carrying the fixed id and the stored modes in the manager's static
     * slot, then asks the PlaylistManager to EXPAND it from the four resource arrays and save the
     * result. The application context keeps the intent independent of this activity. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio318442_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio318442/playlist_799648_57219_318442";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio318442_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318442_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318442_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318442_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318442_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio318442_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Moves the list's selection, then has the service play that row through a started-service
     * intent carrying TRACK_INDEX. The adapter must already be installed, since the item comes
     * from it, and nothing happens without a bound service. trackTitleText is cleared so the next
     * updateSeekBar rewrites the title. An unbound activity binds here; a bound one refreshes the
     * seek bar at once.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String s) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(s);
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row, and onContextItemSelected
     * reads both back. Track info (group 6) needs a real item, and the ringtone entry also needs
     * phone service. Each entry appears only when its allowed flag is set.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio318442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        // Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission.
        // Only a granted setting with an intact pending pair continues; a refusal drops the
        // pending action.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    ensureStoragePermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands the activity's list to the service and plays
     * its current index, or 0 without a list. Pause and stop go straight to the service.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", index);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, previous and next are sent to it. Otherwise
                // only the selection inside the activity's list moves, and the rows are redrawn to
                // show it.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF, each step with its own toast.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Routes context actions by group id, with the item id as the row. Every recognised group
     * reports handled even when its guard fails. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Storage permission is asked for only after write-settings access exists;
                        // otherwise the settings screen is visited first and onActivityResult
                        // resumes the chain.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        }
                        else {
                            ensureWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        }
                        else {
                            ensureWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        }
                        else {
                            ensureWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                // An empty track description still yields the bare listening_to
                                // text. That result is detected by comparing against the same
                                // resource with an empty argument, and the app name is
                                // substituted.
                                if (text.equals(getString(R.string.listening_to, ""))) {
                                    text = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup
                            // for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        // Download (11) and add-to-cache (12) are the same request with autoplay
                        // true or false. When the cache service is not bound, the request goes out
                        // as a DOWNLOAD intent instead.
                        if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // add to cache
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14: // play
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // resume
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; otherwise they are ignored.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset
                    // Reset rewinds the current track in the service and zeroes its cached
                    // progress. For other rows only the cache progress is zeroed, which needs the
                    // cache service. Rows are redrawn only when something was reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        else {
                            reset = false;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the control bar, button listeners and the list view, restores any saved dialog and
     * status state, then decides where the playlist comes from. It finishes by fixing the volume
     * stream, showing the content ad, recording the rotation and applying default colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio318442_activity_title);
        final ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root instead of taking
            // one from the stub.
            musicViewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden instead.
            final View controlBarLayout = musicViewStub.inflate();
            if (controlBarLayout == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // Button lookups happen after the stub is inflated, because the controls exist only then.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the theme colour as not yet chosen.
        if (themeColor == -1) {
            themeColor = AppThemeHelper.getThemeColor(this);
        }

        boolean preparingTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            // A saved pending item means a lookup was interrupted by recreation; it becomes the
            // preparingTrack signal below.
            preparingTrack = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file.
        // Otherwise the list is built directly from the resource arrays and shown at once.
        if (!Audio318442_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio318442_track_types, R.array.Audio318442_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day. A max age of 0 is passed instead
                // when restoring with the info dialog open or a lookup pending.
                final long MILLISECONDS_PER_DAY = 60 * 60 * 24 * 1000;
                long maxAgeMilliseconds = (!showingTrackInfo && !preparingTrack) ? MILLISECONDS_PER_DAY : 0;
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio318442/playlist_799648_57219_318442";
                final Playlist.PlaylistExpander builder = expander.loadResources(this, R.array.Audio318442_track_files, R.array.Audio318442_track_titles, R.array.Audio318442_track_descriptions, R.array.Audio318442_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // A load is already running. On a fresh start only the flags are derived; on a restore
            // they came from the bundle. The spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio318442_track_types, R.array.Audio318442_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio318442_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display currentDisplay = windowManager.getDefaultDisplay();
        if (currentDisplay != null) {
            lastRotation = currentDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view; both OK and cancel clear showingTrackInfo so it is not
     * restored after rotation. Dialog 3 is the indeterminate progress dialog; cancelling it
     * cancels a running task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * The share item stays only when shareAsAction is set, and is then pinned to the toolbar. The
     * refresh item is kept only for expandable lists, and a spinner requested earlier is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = super.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blinker and cancels any info task so neither keeps working against a destroyed
     * activity. The service reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressBlinker.stop();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Menu actions. Refresh saves the scroll position first, then expands. Repeat items take
     * effect only with a playlist loaded. Anything left unhandled falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                // Share text comes from the service when it is prepared: its now-playing text
                // (unless it is the no-track text), plus the URI for a stream. Otherwise it is
                // built from the activity's selected track. Empty text becomes the listening_to
                // message with the app name.
                if ((audioService != null) && (audioService.isPrepared())) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                        final String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            nowPlayingText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isStream()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + track.uri;
                        }
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Saving the scroll position and playback state here means it is captured whenever the
        // screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections (title aside) is hidden when its text is empty and
     * shown with its text otherwise. The description scroll position is reapplied in a posted
     * runnable so it lands after layout. For dialog 3, the matching metadata task is started for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }

                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }

                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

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
                }
            }
        }
        else {
            if (id == 3) {
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    // Live streams fetch stream metadata, unless this URI was the last one that
                    // came back empty; in that case the info dialog opens at once with empty
                    // metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            final TrackInfoTask.TrackInfoTaskCallback listener = new TrackInfoTask.TrackInfoTaskCallback() {
                                @Override
                                public final void onPreExecute(final AudioItem item) {
                                }

                                @Override
                                public final void onPostExecute(final AudioItem item, final StreamMetadata info) {
                                    if (info == StreamMetadata.empty()) {
                                        // Remembering the failed URL makes the next request for
                                        // the same stream skip the fetch.
                                        lastBadHtml = pendingItem.uri;
                                    }
                                    // The fetch result is passed on through TrackInfoFetchListener
                                    // with the activity and the pending item.
                                    new TrackInfoFetchListener(Audio318442.this, pendingItem).onResult(info);
                                }

                                @Override
                                public final void onCancelled(final AudioItem item) {
                                }
                            };
                            final StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(listener);
                            loadTask = metadataTask;
                            metadataTask.execute(pendingItem.uri);
                        }
                        else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = pendingItem;
                        final FileTrackInfoTask.FileTrackInfoTaskCallback listener = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
                            @Override
                            public final void onPreExecute(final AudioItem item) {
                            }

                            @Override
                            public final void onPostExecute(final AudioItem item, final FileMetadata info) {
                                // The tags read from the file fill the artist, album and year.
                                new TrackInfoCallback(Audio318442.this, pendingItem).onTrackInfo(info);
                            }

                            @Override
                            public final void onCancelled(final AudioItem item) {
                            }
                        };
                        // Bundled asset tracks are read through an asset file descriptor; other
                        // tracks hand their URI to FileTrackInfoTask.
                        if (pendingItem.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                final String url = pendingItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed, so folder sounds and URI a.mp3
                                // open sounds/a.mp3.
                                final String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(pendingItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            loadTask = fileTask;
                            fileTask.execute(pendingItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after a restore that lost it, the spinner
                    // is removed in a posted runnable rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. Unexpected repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                MenuItem shuffleItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = sm.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleItem = sm.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItem = sm.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = sm.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = sm.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = sm.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by ensureStoragePermission. Only a
        // granted first result applies the action to pendingPosition. The pending pair is cleared
        // in every case, including codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react to a restart. EXPANDED status runs a new expansion, and
        // SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.showAdsWhenReady();
            final PlaylistStatus playlistStatus = Audio318442_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(60 * 60 * 24 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true here when the framework retains state for a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll offset is read from the live view only while the info dialog is
     * showing; otherwise the bundle gets no scroll value and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_BUNDLE_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless a binding already exists or is pending. Receivers for
        // playback, ringtone and playlist manager broadcasts are registered only when not already
        // held, and the seek bar is then brought up to date.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, and
     * releases the binding and all three receivers that onStart created. The cached title and seek
     * bar views are dropped so the next updateSeekBar finds them again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio318442_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a binding still in progress too, so onStart can bind afresh.
        if (serviceBound || serviceBinding) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background colour of -1 means none was provided, so only the text and icon colours are
        // applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED install the new list with the
     * stored modes, hand it to the service and refresh the screen. NOT_LOADED starts an expansion.
     * An ERROR with status ERROR_EXPANDING hides the spinner. SAVED and other statuses change
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. It is true when the service holds no list or the list being
                // replaced.
                final boolean sameAsService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio318442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    prepareServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back through the manager, and only a
                    // service that was showing the old list is switched to the new object.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service already paused on this list makes the time label flash at once,
                    // just as onServiceConnected does.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sameAsService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio318442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    prepareServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.E.L.I.lab.dev3939.andapps074.Audio318442.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this screen's list, so broadcasts
     * about another list leave the controls alone. STATE_CHANGED needs a STATE extra naming a
     * PlaybackState constant, since valueOf maps it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, the pause button and a steady 0:00.
                        // Stopped resets the bar and shows play. Playing restarts the seek
                        // updates. Paused shows play and starts the blinking time label.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeText != null)) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((progressBlinker != null) && (currentTimeText != null)) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already reads the no-track
                            // text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeText != null)) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so per-row state follows the service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int playbackPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    }
                }
                else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no-track message. Non-empty text is
                    // suppressed while the service is stopped, unless the title already reads
                    // no-track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)
                        && "com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * A background pass that brings each playlist row's cache entry in line with the cache
     * preferences and the service's playback. It returns whether any entry changed, and the rows
     * are redrawn only in that case. The loop tests isCancelled each step, so the cancel in onStop
     * cuts it short.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio318442 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean keepCached = CachePreferences.isSaveEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in for its
                    // current item in the matches test below.
                    final AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean currentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved entry keeps its flag only when keeping cached files is
                                // enabled and the file at the cache's path exists; otherwise the
                                // flag is cleared.
                                if (cacheItem.saved) {
                                    final boolean keepItem = keepCached
                                            && (activity.audioCacheService != null && url != null && url.length() > 0)
                                            && (new File(activity.audioCacheService.getFilePath(url))).exists();
                                    if (!keepItem) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheItemState currentCacheStatus = cacheItem.state;
                                // With auto-download on, queued entries for downloadable non-live
                                // tracks are requested without autoplay. Entries marked playing or
                                // streaming that are not the service's current track are set to
                                // STOPPED.
                                if (autoDownload && (currentCacheStatus == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((currentCacheStatus == CacheItem.CacheItemState.PLAYING) || (currentCacheStatus == CacheItem.CacheItemState.STREAMING)) {
                                    if (!sameAsService || !currentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused.
                            if (sameAsService && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the saved flags are checked, and rows missing
                    // from the cache are skipped.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (!activity.audioCacheService.contains(url)) {
                                continue;
                            }
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved) {
                                final boolean keepItem = keepCached
                                        && (activity.audioCacheService != null && url != null && url.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(url))).exists();
                                if (!keepItem) {
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the boolean from doInBackground. Rows are redrawn only for
            // a pass that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if ((!isCancelled() && changed)
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
