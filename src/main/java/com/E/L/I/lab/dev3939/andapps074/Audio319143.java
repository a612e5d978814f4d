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
 * Implements three listener interfaces so that the control buttons (through onClick) and the
 * playlist rows (through onItemClick and the adapter's list-select callback) all report back to
 * this activity.
 */
public class Audio319143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; in this class it is only used by
     * isParentReachable to check the current theme.
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

    /**
     * Swatch color from the toolbar, applied as the background of the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text most recently put into the track title by setTrackTitle. It is saved in the instance
     * state and compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheService is filled in by cacheConnection. While it is null, the download and delete
     * actions start AudioCacheService with an intent instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog; onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text shown by the track info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog can be rebuilt
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; a non-null value
     * is saved under "GettingTrackInfo", and onPrepareDialog uses it to start the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; it is cancelled when the activity is destroyed or when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata query came back as the empty result; isNewBadHtml
     * compares against it so that the same stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist has to come from the playlist manager (load or expand) instead of
     * being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the service connection starts track 0 and then clears the
     * flag.
     */
    private boolean pendingRefresh;
    /**
     * Set when the system asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item; non-null only while the menu has one, and used to show the progress
     * spinner as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag, and the flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is displayed; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after the service connects it may be the very same object as the
     * service's playlist.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the theme color has not been read yet.
     */
    int themeColor = -1;
    /**
     * pendingType and pendingTrackIndex describe a ringtone request that waits on a permission; -1
     * means none. The type 1, 2 or 3 (ringtone, notification, alarm) doubles as the permission
     * request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint, 0xDF alpha over white, used until applyThemeColors replaces it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the handlers that act on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * State of the blinking current-time label; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the main
     * thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must exist after this call, so it has to come first.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio319143_activity_title);

        // The music controls come from a stub inflated with the music_controls layout; if
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayControls toggles their visibility
        // later. Every button uses this activity as listener, and onClick dispatches by view id.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler view must exist in audio_main; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the theme color only once; -1 marks it as unset.
        if (themeColor == -1) {
            themeColor = AppThemeHelper.getThemeColor(this);
        }
        // Records whether an info fetch was in progress before recreation, which lowers the
        // playlist load age below.
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match that method exactly,
        // including "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Clears pendingRefresh on every creation, so the service connection never starts a track
        // because of a flag left over from before.
        pendingRefresh = false;
        // When the manager is neither loading nor expanding, this chooses how to get the playlist.
        // An expandable playlist is loaded with a maximum age of 0 if a track info dialog was
        // showing or being fetched, and otherwise 24 * 3600 * 1000 = 86,400,000 ms, one day.
        if (!Audio319143_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio319143_track_types,
                    R.array.Audio319143_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 3600 * 1000);
            } else {
                // A playlist that is not expandable is built here, from the files, titles,
                // descriptions and types arrays, with the saved shuffle and repeat modes, and is
                // shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as the one used by expandPlaylist.
                expander.id = "Audio319143/playlist_799648_57219_319143";

                expander = expander.loadResources(this,
                        R.array.Audio319143_track_files,
                        R.array.Audio319143_track_titles,
                        R.array.Audio319143_track_descriptions,
                        R.array.Audio319143_track_types
                );
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still working: on a fresh start the expandable flag is recomputed,
            // while after recreation the saved value is kept. During an expansion the spinner is
            // requested, and it is deferred if the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio319143_track_types,
                        R.array.Audio319143_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio319143_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current screen rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // ensure the current theme colors are applied when we start
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate. GettingTrackInfo is written only when a
        // fetch is pending, so its absence after restore means none was running.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing and has its scroll
        // view; otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position, playback state and current index in the activity
        // preferences, which refreshPlaylistView reads later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react here. EXPANDED asks for a new expansion, SAVED reloads
        // the file with a one-day maximum age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showAdsWhenReady();
            PlaylistStatus status = Audio319143_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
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
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and cancels any info fetch, so neither touches the views of a
        // destroyed activity.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            // serviceBindRequested stops a second bind while the first is still waiting for
            // onServiceConnected; onStop clears both flags.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and player type 0.
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        IntentFilter filter;
        // Each receiver field is null after onStop, so all three receivers are registered anew on
        // every start and unregistered in onStop.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the seek bar in line with the service, if it is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist to its file unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio319143_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind is merely requested as well, so a bind that is still pending is
        // released too.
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
        // Drops the cached title and seek bar views; they are looked up again after the next
        // start, and progressUpdater stops posting once seekBar is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color; the controls then keep their background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A titleColor of -1 makes applyThemeColors fall back to the toolbar theme's icon color.
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is taken to be a ServiceBinder, whose serviceReference holds the service
            // object.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Set only here; onServiceDisconnected clears serviceBound but leaves audioService in
            // place.
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the current-time label blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Hands the playlist over. If the service holds no playlist or an empty one, it takes
            // ours with autoplay off. If it holds the same playlist, the activity adopts the
            // service's object instead, so both share the current index and playback state. A
            // different, non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that waited for the connection starts track 0 now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Tints the indicators from the saved modes, now that the service is there as a
            // fallback source.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the next onStart binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as playerConnection. The cache file is requested as soon as the
            // service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio319143_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache handle is dropped together with the connection.
            cacheHandle = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label between visible and invisible; blinkOn holds the state to
            // apply on the next tick.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replay is worked out before the playlist field is replaced, so it compares the
                // service's list with the old playlist. A service without a playlist also counts
                // as replay.
                boolean replay = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes override whatever the loaded playlist carries.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio319143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The current track is carried over to the service before the rows are redrawn
                    // and the playlist is saved back to its file.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (replay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service that plays this playlist makes the time label blink.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but without writing the file, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean replay = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio319143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus; valueOf throws for any
                // other name. Only ERROR_EXPANDING has an effect, stopping the spinner.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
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

    /**
     * Reflects the service's broadcasts in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name. A null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing takes the title from the service, shows the pause button, stops
                    // the blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing calls updateSeekBar, which sets the maximum and starts the
                        // one-second progress polling.
                        updateSeekBar();
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Stopped resets the bar and time, shows play and stops blinking. It
                        // blanks the title unless the title already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so that their playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as getDuration, which updateSeekBar uses as
                    // the bar maximum.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A real text is replaced by
                // "" while the service is stopped and the title is not already no_track; for
                // example "Song" arriving while stopped with title "Other" gives a blank title.
                if (playerMessage == null || playerMessage.length() == 0) {
                    playerMessage = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playerMessage = "";
                        }
                    }
                }
                setTrackTitle(playerMessage);
            } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reconciles the cache entries of every playlist item with the cache settings and the current
     * playback. The activity field must be set before execute, because doInBackground reads the
     * playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio319143 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // changed becomes true whenever an entry is altered, and onPostExecute redraws the
            // rows only then.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = CachePreferences.isSaveEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, isPlayingAudio is false. The
                    // placeholder item then only fills isCurrent, which is never used without
                    // isPlayingAudio.
                    boolean isPlayingAudio = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingAudio
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = activity.playlist.size();
                    // Checks for cancellation before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved flag stays only while saving is enabled and the cached
                                // file exists on disk; otherwise it is cleared.
                                if (cacheItem.saved && !(cachingAllowed && activity.hasSavedFile(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                // A queued entry is downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current track is reset
                                // to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
                                        && (!isPlayingAudio || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (isPlayingAudio && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-flag check is done.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                                    && !(cachingAllowed && activity.hasSavedFile(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean) result;
            // Skips the redraw if the task was cancelled, nothing changed, or the recycler view is
            // gone.
            if (!isCancelled() && wasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the recycler's NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes an always-visible toolbar action with a share icon when
        // shareAsAction is set, and is removed otherwise.
        if (shareAsAction) {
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry of the current modes. Any shuffle mode other than SEQUENTIAL
        // checks "on", and an unknown repeat mode checks "off".
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu options = shuffleMenu.getSubMenu();
            if (options != null) {
                MenuItem item = options.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu options = repeatMenu.getSubMenu();
            if (options != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                }
                MenuItem item = options.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position and playback state first, then asks the manager
                // for a new expansion, which also starts the spinner.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the method's result comes from the
                // base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries do nothing without a playlist and are then passed to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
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
            case R.id.share:
                String text;
                Intent intent;
                text = "";
                // The share text comes from the service's now-playing text while it is prepared,
                // with a stream's uri appended after a space. Otherwise it is the label of the
                // playlist's current item, and if still empty, listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Rows outside the playlist get no menu. The group id encodes the action and the item id
        // carries the row position, and onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // A ringtone entry is offered only on devices with a phone radio.
                if (isCellularDevice()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position that onCreateContextMenu stored in it.
        final int position = item.getItemId();
        boolean handled;

        if (position != AdapterView.INVALID_POSITION) {
            // Every known group ends with handled = true even when its guard skips the action;
            // unknown groups go to the base class.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound needs permission to write system settings; without it
                        // the request is parked in pendingType and pendingTrackIndex while the
                        // user grants it.
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildTrackLabel returns listening_to("") only for an item with
                                // no title and no uri; that case shares the app name instead.
                                String text = buildTrackLabel(audioItem);
                                if (text.equals(getString(R.string.listening_to, ""))) {
                                    text = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog starts the info fetch from it.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Downloads apply only to downloadable items that are not live streams.
                        // Group 11 downloads with autoplay and group 12 without; without a bound
                        // cache service the request goes to AudioCacheService as an intent.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the service plays this playlist
                        // and the row is its current track.
                        boolean isPlayingAudio =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (isPlayingAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingAudio =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (isPlayingAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Resets the row's progress to 0. The current track is also seeked to the
                        // start; for any other row only the cache progress is reset, which needs
                        // the cache service. The rows are redrawn only if something was reset.
                        boolean reset;
                        boolean isPlayingAudio =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (isPlayingAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        } else {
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
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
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
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service and asks for the playlist's current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev: {
                // While the service plays this playlist, previous and next are forwarded to it.
                // Otherwise only the local current index moves and the rows are redrawn, with no
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        // Managed dialogs: this builds each one once, and onPrepareDialog fills it on every
        // showDialog. Id 2 is the track info and id 3 the progress shown while info is fetched.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one. Without a running task the cancel only dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            if (Audio319143.this.trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                dlg = pd;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 2:
                // Id 2 fills the dialog from the trackInfo fields. The title falls back to
                // track_has_no_title, and each other section (heading, divider, text) is hidden
                // when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted, so the saved scroll offset is applied after the new text
                                // has been laid out; trackInfoScrollY is 0 for a freshly fetched
                                // track.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Id 3 starts the fetch for pendingTrack. A null pendingTrack posts a runnable
                // that reports the info as unavailable.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastBadHtml.
                        // Otherwise the dialog opens straight away with empty metadata.
                        boolean queryShoutcast = isNewBadHtml(item.uri);
                        if (queryShoutcast) {
                            pendingTrack = item;
                            final MetadataTask.FetchListener callback = new Audio319143_StreamInfoListener(this, item);
                            StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackInfoTask.TrackInfoTaskCallback() {
                                @Override
                                public void onPreExecute(AudioItem taskItem) {
                                }

                                @Override
                                public void onPostExecute(AudioItem taskItem, StreamMetadata result) {
                                    // An empty result, compared by identity, records the stream's
                                    // uri so that the next request for it skips the query.
                                    if (result == StreamMetadata.empty()) lastBadHtml = item.uri;
                                    callback.onResult(result);
                                }

                                @Override
                                public void onCancelled(AudioItem taskItem) {
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        final InfoCallback callback = new Audio319143_FileInfoCallback(this, item);
                        FileTrackInfoTask.FileTrackInfoTaskCallback taskCallback = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
                            @Override
                            public void onPreExecute(AudioItem taskItem) {
                            }

                            @Override
                            public void onPostExecute(AudioItem taskItem, FileMetadata result) {
                                callback.onTrackInfo(result);
                            }

                            @Override
                            public void onCancelled(AudioItem taskItem) {
                            }
                        };
                        // An asset's path is prefixed with the playlist folder when one is set.
                        // For example folder "music" and uri "a.mp3" give "music/a.mp3", and a
                        // null or empty folder gives "a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(taskCallback);
                            trackInfoTask = task;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                                AssetFileDescriptor afd = Audio319143.this.getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio319143_PlainTrackInfoRunnable(
                                            Audio319143.this, item));
                                }
                            }
                        } else {
                            // Any other item is read as a file from its uri.
                            FileTrackInfoTask task = new FileTrackInfoTask(taskCallback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio319143_UnableToGetInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds a share label. For example title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", and a stream appends " " plus its uri. Without a title the uri is used, or
     * "". The result is always wrapped in listening_to, so a null track gives listening_to("").
     */
    private String buildTrackLabel(AudioItem track) {
        String text = "";

        if (track != null) {
            text = track.title;
            if (text != null && text.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                if (track.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                text = track.uri;
                if (text == null || text.length() == 0)
                    text = "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If the permission is now
        // granted, the parked request continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneOrSound(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the pending types, mapped to ringtone, notification and
        // alarm. The pending request is cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // with the instance state.
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service plays this activity's playlist.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Once the service is prepared, the maximum is set to the duration and a position
                // of -1 is shown as 0:00. While playing, progressUpdater is posted after 1000 ms
                // and then reposts itself each second.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means the title has not been set since the last start or
                    // track change, so it is taken from the service here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Shows pause or play according to the service's playing state.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this activity's, by
     * isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the position once a second and stops reposting as soon as the service stops
            // playing or the seek bar is cleared in onStop.
            int pos = -1;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void playTrackAt(int position) {
        AudioItem item = null;

        if (playlist != null) {
            // The playlist's current index moves even when nothing is played afterwards.
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter; without an adapter or a service nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays by index, with autoplay off and startIndex 0 on the service.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing titleView makes updateSeekBar take the new now-playing text from the
            // service.
            titleView = null;

            // When unbound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTime(String text) {
        // Both time labels are looked up lazily and cached; currentTimeView is also what the
        // blinker toggles.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
             currentTimeView.setText(text);
        }
    }

    private void applyThemeColors(int color) {
        // -1 takes the icon color of the toolbar theme attribute; if that attribute does not
        // resolve, the previous activeColor stays.
        if (color == -1) {
            int colorRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (colorRes != 0) {
                activeColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, colorRes));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts as activeColor and becomes the theme's accent color when the theme
        // resolves.
        inactiveColor = activeColor;
        int colorRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (colorRes != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, colorRes), activeColor);
        }
        // Buttons and times use the active color. Shuffle and repeat start inactive until their
        // indicators are updated for the current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    private void requestRingtoneOrSound(int type, int index) {
        // The request is parked before any dialog, so the permission callbacks know which track
        // and type it was for.
        pendingType = type;
        pendingTrackIndex = index;
        // Writing the sound file needs external storage permission. With a rationale the user
        // confirms first; either way the request code is the type, which
        // onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio319143.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, type 1, 2 or 3 goes straight to the matching
            // RingtoneManager type and the request is cleared.
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setAsRingtoneOrSound(int index, int type) {
        // Requires mounted external storage, a playlist and a valid index. Live streams are
        // refused, and so are ringtones on devices without a phone radio; otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio319143.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio319143.this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (API 23) there is no runtime check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        // OK opens the system write-settings screen for this app with request code 50, and the
        // answer arrives in onActivityResult; cancel or back drops the parked request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private String getRingtoneTypeName(int type) {
        String result = null;
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private boolean isCellularDevice() {
        // A device without a TelephonyManager counts as cellular; only PHONE_TYPE_NONE gives
        // false.
        boolean result = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int type = telephony.getPhoneType();
            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private boolean hasSavedFile(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the cached file
        // exists on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void updatePlayControls(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // otherwise.
        boolean isCurrentPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // The fetch state is cleared at once, while the UI work is posted to the main thread
        // because callers may be fetch callbacks.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before showing the info dialog.
                    Audio319143.this.removeDialog(3);
                    if (result != null && result != StreamMetadata.empty()) {
                        String lf = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after two line
                        // separators.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream statistics text, one line each for status (online when
                        // status is non-zero), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lf
                                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf
                                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lf
                                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lf
                                    + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so that their sections stay hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;
        // Our playlist is shuffled whenever SHUFFLE is chosen. The service's list gets the mode
        // too but is shuffled only when its order differs from ours, so a shared, already shuffled
        // list is not shuffled again.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = (playlist != null ? !serviceList.hasSameOrder(playlist) : true);
                if (differentPlaylist) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist and the REPEAT_MODE preference, which
        // getRepeatMode reads back.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE gets the active tint; SEQUENTIAL or any other mode resets the icon and uses
            // the inactive tint.
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
            // the active tint; OFF and any other mode use the plain icon with the inactive tint.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshPlaylistView () {
        if (recyclerView == null)
            return;
        // The first call creates the adapter, with this activity as all three listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319143));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the top row stored by savePlaylistState, 0 if none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending refresh starts track 0 when the service is stopped, or paused on a different
        // playlist, and is then cleared either way.
        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            boolean sameAsService = playlist.isSameAs(serviceList);
            if (audioService.isStopped()
                || (audioService.isPaused() && !sameAsService)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    private void savePlaylistState () {
        if (layoutManager == null)
            return;
        // The first completely visible row is stored as the scroll position.
        int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible, and is stored as 0.
        topItem = (topItem != RecyclerView.NO_POSITION ? topItem : 0);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", topItem);

                if (playlist != null) {
                    // Playback state and current index are saved next to the scroll position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri gives false, so a stream without a uri is never queried.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void syncPlaylistToService(Playlist list) {
        // Copies the current track and playback state from the service's list into list, then
        // makes list the service's playlist.
        if (audioService == null || list == null)
            return;
        Playlist currentList = audioService.getPlaylist();
        if (currentList != null) {
            // When the service's list differs from this activity's playlist, list must be the same
            // playlist by isSameAs; otherwise the method returns and the service is not touched.
            if (!currentList.isEqualTo(playlist)) {
                if (!currentList.isSameAs(list)) {
                    return;
                }
                int currentTrack = currentList.getCurrentIndex();
                // The service list's index is kept if it still points at the service's current
                // item. Otherwise the item is looked up in list, first by indexOf and then by uri;
                // for example index 3 pointing at X while Y plays finds Y, say at 5. An index that
                // is not valid in list is not applied.
                if (currentTrack == -1
                        || !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentTrack = list.indexOf(item);
                        if (currentTrack == -1) {
                            currentTrack = list.indexOfUri(item.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                if (list.isValidIndex(currentTrack)) {
                    list.setCurrentIndex(currentTrack);
                }
            }
            // The new list takes the service's playback state whenever the service had a list.
            list.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(list);
        audioService.startIndex = 0;
   }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager loads the playlist from its JSON file; the maximum age decides whether the
        // file is recent enough, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent msg = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.LOAD", null, this, Audio319143_PlaylistManager.class);
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319143_playlist.json");
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(msg);
    }

    private void expandPlaylist() {
        // ask the PlaylistManager service to expand and load the playlist
        Intent msg = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319143_PlaylistManager.class);
        // Stores a new playlist, with the same id and the saved modes, as the manager's current
        // playlist before sending the resource array ids for the expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319143/playlist_799648_57219_319143";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319143_PlaylistManager.setCurrentPlaylist(expander.build());
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319143_track_files);
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319143_track_titles);
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319143_track_descriptions);
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319143_track_types);
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319143_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
   }

    private void savePlaylistToFile() {
        // ask the PlaylistManager service to save the playlist
        Intent msg = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319143.PlaylistManager.action.SAVE", null, this, Audio319143_PlaylistManager.class);
        msg.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319143_playlist.json");
        // This activity's playlist becomes the manager's current playlist before the save request
        // goes out.
        Audio319143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The saved name must be a ShuffleMode constant, or valueOf throws. Because the
            // default is SEQUENTIAL, result is null only when the preferences are null, and then
            // the playlist, the service or SEQUENTIAL decide, in that order.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getShuffleMode, with OFF as the default.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, final DialogInterface.OnClickListener actionListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the button argument; back
        // or a tap outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Removes the spinner and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319143_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the current theme passes the helper's
        // "material" check.
        return sHelper.usesTheme(this, "material");
    }
}
