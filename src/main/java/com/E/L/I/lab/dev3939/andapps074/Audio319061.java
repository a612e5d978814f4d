/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives its playback through a
 * bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio319061_PlaylistManager; those results arrive as broadcasts and are
 * installed into the shared playlist field, and AudioService reports state, position and titles
 * the same way. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so the UI follows the service only between those two calls. Shuffle and
 * repeat modes live in shared preferences, and context-menu actions start ringtone, cache and
 * track-info work once any needed permission steps are done.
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
 * Implements View.OnClickListener for the transport and indicator buttons and both PlaylistAdapter
 * callbacks, which is why refreshPlaylistView passes this activity to the adapter twice, once for
 * row taps and once for context menus.
 */
public class Audio319061 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener
{
    private static boolean sessionActive = true;

    /**
     * Static, so every instance shares it; here it only answers whether the "material" theme is in
     * use, in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch color is not -1; it then becomes
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * The last text handed to setTrackTitle. It is saved as "StatusText" and shown again in
     * onCreate, and the Stopped and title-change branches compare it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; onServiceDisconnected
     * resets only serviceBound, so every use in this class checks this field for null rather than
     * relying on the flag.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart registers a new receiver only when this is null,
     * and onStop unregisters it and nulls it, so registrations and unregistrations stay paired
     * across repeated start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Both cache fields are written only by cacheServiceConnection; context actions fall back to
     * starting AudioCacheService with an intent when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop rule as
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop rule; it is the only
     * path by which loaded or expanded playlists reach this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop, so a pass over the cache never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored by a posted scrollTo in onPrepareDialog;
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are written by showTrackInfo and read by onPrepareDialog; they
     * round-trip through the instance-state bundle so the dialog can be refilled after recreation.
     * A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before showDialog(3), cleared on success, error or
     * cancel. It is saved as "GettingTrackInfo", and restoring it makes onCreate request the saved
     * playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch in progress, cancelled by the progress dialog's cancel listener and by onDestroy;
     * cleared in every completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed; isNewHtml compares against it so the
     * same stream is not fetched again after a failure. Declared volatile so a write on one thread
     * is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding; it decides whether onStop saves the playlist
     * file and whether onRestart reloads or re-expands it. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null when the menu does not exist yet or the item was removed;
     * showRefreshAction and hideRefreshAction only touch it when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu applies it, and hide clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true whenever the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be open; its OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when both are the
     * same list (onServiceConnected) or by the PlaylistManager's current playlist when a load or
     * expand finishes.
     */
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    /**
     * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Cached so updatePlayPauseButtons can switch which of the two is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet read; onCreate fills it from AppThemeHelper, and the share paths pass it
     * when asking for the app name.
     */
    int themeColor = -1;

    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and its playlist index, held
     * while permission dialogs or the settings screen are open; -1 means none, and each outcome
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each new message is set on the same Toast instead of
     * creating another.
     */
    private Toast toast = null;

    /**
     * Tints for the controls, recomputed by applyThemeColors; the shuffle and repeat indicators
     * use inactiveColor when their mode is off and activeColor when on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set once the connection arrives; serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * pending. onStop resets both after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both adding the matching context-menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Keeps the share item in the options menu and pins it to the toolbar; when false the item is
     * removed.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Decides the next blink phase: each tick shows the time view when true, hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the thread that builds the activity, so runnables posted to
     * it from task callbacks run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's and redraws the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder carrying a reference to the service
            // instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Runs only after audioService is assigned, since updateSeekBar disables the bar when
            // the service is null.
            updateSeekBar();

            // Start the "blink" animation that shows the current track is paused.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A paused track is shown by blinking the current-time text.
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconciles the two playlists: if the service already holds a non-empty list that
            // isSameAs ours, the activity adopts the service's instance; if the service list is
            // null or empty, ours is handed over. A non-empty but different service list is left
            // alone, so isPlayingPlaylist stays false.
            if(playlist != null && audioService != null)
            {
                // Grab the current playlist from service, if it is different.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's object means the activity and service then work on
                    // one Playlist instance, so index and state changes are shared.
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has nothing to play, so it is given this activity's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was available starts from the first track
                // now.
                if(refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators come from the preferences, which setShuffleMode and setRepeatMode keep in
            // step with the playlists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag resets; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it asks the service to load this activity's
     * cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio319061_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A disconnect also drops cacheHandle together with the flag.
            cacheHandle = null;
        }
    };

    /**
     * Drives the paused-state blink of the current-time view. Every place that stops the timer
     * also forces the view VISIBLE, since the timer may stop during a hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed while the service reports
     * playing; the chain ends once playback stops or the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the text then
                    // falls back to "0:00".
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If still playing, update the progress bar again in a second.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Registered nowhere in this class; its handler has no body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates; every event is dropped unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore all events if the current playlist is not active.
            if(!isPlayingPlaylist())
                return;

            // valueOf needs the STATE extra to be an exact PlaybackState name; a null or unknown
            // value throws.
            if("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action))
            {
                String currentState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(currentState))
				{
    		        // Preparing: show the new title and the pause button, stop any blink, and zero
    		        // the seek bar and time.
    		        case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

    		        // The seek bar reference is nulled in onStop, so it is looked up again before
    		        // resetting it.
    		        case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Remove blinking
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears a real track title after a stop but keeps the "no track" text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

    		            break;

					case Playing:
                        // updateSeekBar re-reads duration and position and restarts the
                        // progressUpdater chain.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

						// Turn blinking off
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

    		        case Paused:
                        // progressUpdater stops rescheduling itself once the service is no longer
                        // playing, so only the blink is started here.
                        updatePlayPauseButtons(false);

                        // Set up the "blink" animation
                        if(blinkTimer != null)
                            blinkTimer.start();

                        break;

                    default:
                        break;
				}

                // Every state change redraws all rows so the adapter can show the new state of
                // each track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Position in the same units the seek bar's max was set from (the service's
                    // duration).
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the "no track" string; otherwise, while the service
                // is stopped, any title other than "no track" is blanked.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // If the audio service is stopped, clear the title
                    // unless it is just the default "No track."
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
		}
    }

    /**
     * Installs playlists produced by Audio319061_PlaylistManager and drives the refresh progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // forceReplace below is computed from the old playlist field before it is overwritten.
            // Cases: no service gives false; service with no playlist gives true; service playlist
            // isSameAs ours gives true; any other service playlist gives false, so an unrelated
            // list being played is not replaced.
            if("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist was loaded.
                boolean forceReplace = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // Remember the current repeat and shuffle mode so it can be reapplied
                // after the new Playlist is installed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes come from preferences and are reapplied to the incoming list so a
                // reload never changes the user's choices.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means nothing to install, and the whole branch is skipped.
                Playlist incomingPlaylist = Audio319061_PlaylistManager.getCurrentPlaylist();
                if(incomingPlaylist != null)
                {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Preserve the currently playing track in the new loaded playlist.
                    replacePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Starts a SAVE of the freshly loaded playlist through the PlaylistManager.
                    savePlaylistToFile();

                    // audioService is non-null whenever forceReplace is true, since a null service
                    // makes it false.
                    if(forceReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Re-enables or disables the seek bar for the newly installed list and
                    // refreshes times and buttons.
                    updateSeekBar();

                    // Set up the "blink" animation that shows the current track is paused.
                    if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist could not be loaded. Expand it to recreate it.
                expandPlaylist();
            }
            else if("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist was expanded.
                boolean forceReplace = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // Remember the current repeat and shuffle mode so it can be reapplied
                // after the new Playlist is installed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same installation steps as PLAYLIST_LOADED, except no save is started here:
                // expandPlaylist already asks the manager to save after expanding.
                Playlist incomingPlaylist = Audio319061_PlaylistManager.getCurrentPlaylist();
                if(incomingPlaylist != null)
                {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Preserve the currently playing track in the new expanded playlist.
                    replacePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(forceReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh progress never stays on
                // after an expand.
                hideRefreshAction();
            }
            else if("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved. Nothing to do.
            }
            else if("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // has an effect, hiding the refresh progress.
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            // Expand failed.
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService results; both outcomes are currently ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set. Nothing to do.
            }
            else if("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Title reported with the "Audio" type for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio319061_activity_title);
    }

    /**
     * Builds the share text for one item. Examples: title "Song", artist "A", year "1999", no
     * album gives "Song (A, 1999)"; for a stream, " " and the uri are appended. No title but a uri
     * gives just the uri, and neither gives "". The result is wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
		if(item != null)
		{
            if(item.title != null && item.title.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                // Each part counts only when non-null and non-empty, so a blank artist does not
                // leave a stray comma.
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                text = item.title;
                if(hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if(hasArtist)
                    {
                        text += trackArtist;
                        if(hasAlbum)
                            text += ", " + trackAlbum;

                        if(hasYear)
                            text += ", " + trackYear;
                    }
                    else if(hasAlbum)
                    {
                        text += trackAlbum;
                        if(hasYear)
                            text += ", " + trackYear;
                    }
                    else if(hasYear)
                    {
                        text += trackYear;
                    }

                    text += ")";
                }

                // The stream uri is only appended in the titled branch; an untitled item already
                // shows its uri alone.
                if(item.isStream())
                {
                    if(text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0)
                text = item.uri;
		}

        // With an empty text this yields the bare listening_to string, which the context-menu
        // share compares against to substitute the app name.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only under the "material" theme.
        return activityHelper.usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Records the request, then takes one of three paths: show a rationale dialog whose OK button
     * requests WRITE_EXTERNAL_STORAGE; request it directly, with the answer arriving in
     * onRequestPermissionsResult under the same code; or, if already granted, set the sound at
     * once and clear the pending request.
     */
    private void ensureStorageAccess(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(Audio319061.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted. Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio319061.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the request is made once the user agrees.
                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog gives this one listener to both the OK and Cancel buttons, so
                // the switch on which tells them apart.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission result comes back to onRequestPermissionsResult
                                // with this code, where it is mapped back to the sound type.
                                ActivityCompat.requestPermissions(Audio319061.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch(requestCode)
            {
                // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm; any other
                // code does nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The work is done, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Order matters: controls are inflated and wired first, then the list, then saved state is
     * restored, and only then is the playlist obtained, since the load path depends on the
     * restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319061_activity_title);

        // The music controls come from a ViewStub; with inflated id NO_ID the inflated layout
        // keeps its own id.
        ViewStub musicView = (ViewStub)findViewById(R.id.music_controls);
        if(musicView != null)
        {
            musicView.setLayoutResource(R.layout.music_controls);
            musicView.setInflatedId(View.NO_ID);
            View inflated = musicView.inflate();
            if(inflated == null)
            {
                musicView.setVisibility(View.GONE);
            }
        }

        // Cached so updatePlayPauseButtons can toggle visibility without another lookup.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        // One variable is reused for the previous, next, shuffle and repeat buttons; all of them
        // route to onClick(View).
        ImageButton indicator = (ImageButton)findViewById(R.id.prev);

        if(indicator != null)
            indicator.setOnClickListener(this);

        indicator = (ImageButton)findViewById(R.id.next);
        if(indicator != null)
            indicator.setOnClickListener(this);

        indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
            indicator.setOnClickListener(this);

        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(indicator != null)
            indicator.setOnClickListener(this);

        // The adapter is attached later by refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; later code treats -1 as "unknown".
        if(themeColor == -1)
            themeColor = AppThemeHelper.getThemeColor(this);

        // Also set when a track-info fetch was pending, so the playlist load below asks for a file
        // of any age (max age 0) instead of one day old.
        boolean restoredShowingTrackInfo = false;
        if(savedInstanceState != null)
        {
            // Keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
            // exactly as spelled.
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                restoredShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back after recreation.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh activity never starts with a pending refresh.
        refreshPending = false;
        // If the manager is already loading, this activity does not start another load and waits
        // for the LOADED or EXPANDED broadcast instead.
        if(!Audio319061_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319061_track_types, R.array.Audio319061_track_files);
            if(playlistExpandable)
            {
                // Load the saved playlist; a refresh expands it again.
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 x 60 x 60 x 1000); 0 is passed while track info is
                // showing or pending.
                loadPlaylistService((showingTrackInfo || restoredShowingTrackInfo)? 0L: 86400000L);
            }
            else
            {
                // The playlist needs no expansion, so build it directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander id and className identify this activity's playlist to the Playlist
                // code.
                expander.id = "Audio319061/playlist_799648_57219_319061";

                // The four arrays must line up by index: files, titles, descriptions and types.
                expander = expander.loadResources(this, R.array.Audio319061_track_files, R.array.Audio319061_track_titles, R.array.Audio319061_track_descriptions, R.array.Audio319061_track_types);

                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                // Built synchronously, so the list is shown right away without waiting for the
                // manager.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the expandable and refresh flags already came from the bundle; only
            // a fresh start recomputes them.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio319061_track_types, R.array.Audio319061_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expand is running, show the progress, or defer it until the menu exists.
            if(Audio319061_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, which leaves displayRotation at -1.
        if(display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        // -1 means no swatch color; the bar keeps its background and only the text color is
        // applied.
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Picks activeColor from the given color, or from the toolbar theme's icon color when -1 is
     * passed; if the theme attribute resolves to 0, activeColor keeps its last value.
     * inactiveColor is the theme's accent color with activeColor as fallback, or equals
     * activeColor when there is no toolbar theme, so then on and off indicators look alike.
     */
    private void applyThemeColors(int newBodyTextColor)
    {
        if(newBodyTextColor == -1)
        {
            // No color was given, so read it from the toolbar theme if there is one.
            int suggestedColorThemeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(suggestedColorThemeResourceId != 0)
                activeColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, suggestedColorThemeResourceId));
        }
        else
            activeColor = newBodyTextColor;

        inactiveColor = activeColor;
        // Looked up again because the first lookup only happens on the -1 path.
        int suggestedColorThemeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(suggestedColorThemeResourceId != 0)
        {
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, suggestedColorThemeResourceId), activeColor);
        }

        // Transport buttons and time texts use activeColor; shuffle and repeat start with
        // inactiveColor until their update methods pick a color for the current mode.
        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if(button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(activeColor);

        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(activeColor);

        button = (ImageView)findViewById(R.id.prev);
        if(button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if(button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Before Android M (API 23) the write-settings permission is granted at install time, so the
     * answer is true; from M on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneRadio()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Keeps the request pending and asks the user to allow system-settings writes; OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes from
     * there.
     */
    private void requestWriteSettingsAndSave(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, final int which)
            {
                switch(which)
                {
                    // The same listener serves both buttons (see showConfirmDialog), so NEGATIVE
                    // and unknown buttons drop the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen that grants the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must be this app's own for the settings screen
                        // to show its toggle.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 come from ensureStorageAccess; pendingTrackIndex still holds the index stored
     * before the request. A cancelled request has empty grantResults and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Do the work now.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Do the work now.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Do the work now.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            // Other codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, granted or not, so a stale index is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen; the permission is checked directly
     * instead of trusting resultCode, and on success the storage step follows with the stored
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // Both values must still be set; a request dropped meanwhile is not resumed.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStorageAccess(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share item is kept and pinned to the toolbar only when shareMenuEnabled; the refresh
     * item is kept only when needRefreshAction, and a progress request that arrived earlier is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu frameworkMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, frameworkMenu);

        if(shareMenuEnabled)
        {
            MenuItem shareItem = frameworkMenu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            frameworkMenu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            refreshMenuItem = frameworkMenu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            // refreshMenuItem goes null along with the item, so show and hide calls become no-ops.
            refreshMenuItem = null;
            frameworkMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, frameworkMenu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current modes.
     * Shuffle: SEQUENTIAL checks "off", anything else "on". Repeat: OFF, ONE_TRACK and ALL_TRACKS
     * check off, single and all; unknown values check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu frameworkMenu)
    {
        MenuItem shuffleMenuItem = frameworkMenu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if(menuItem != null) menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = frameworkMenu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int resourceId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case OFF: resourceId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: resourceId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resourceId = R.id.repeat_mode_all; break;
                    default: resourceId = R.id.repeat_mode_off; break;
                }

                MenuItem menuItem = subMenu.findItem(resourceId);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(frameworkMenu);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog while info is
     * fetched. The activity creates each once and reuses it, with onPrepareDialog run before every
     * showing; removeDialog(3) drops the cached one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            // Track info dialog.
            case 2:
            {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio319061.this);

                builder.setTitle(R.string.audio_context_menu_track_info);

                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Just turn off the "showing" flag.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Just turn off the "showing" flag.
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            // Progress dialog shown while getting the track info.
            case 3:
            {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the cached dialog so
                // the next request builds a fresh one.
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            // The task's onCancelled callback clears the same fields.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2 this fills the dialog from the track-info fields; for id 3 it starts the fetch, so
     * each showDialog(3) launches a new task for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            // The dialog is only refilled while showingTrackInfo is set and the view exists.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(view != null)
                {
                    // An item with no title still shows the "no title" text.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }

                // Each section below is a heading, a divider line and a text; all three are shown
                // for a non-empty value and all set GONE otherwise.
                View categoryHeading = null;
                View line = null;

                categoryHeading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(view != null)
                        view.setVisibility(View.GONE);
                }

                categoryHeading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(view != null)
                        view.setVisibility(View.GONE);
                }

                categoryHeading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(view != null)
                        view.setVisibility(View.GONE);
                }

                // trackInfoShoutcast holds the status and listener lines built by showTrackInfo
                // from stream metadata.
                categoryHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(view != null)
                        view.setVisibility(View.GONE);
                }

                categoryHeading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // This must be done asynchronously, after the layout.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(categoryHeading != null)
                        categoryHeading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // A final local copy so the callbacks below keep the item after the field is cleared.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null)
            {
                // Live streams are fetched only if their uri is not the last one that failed;
                // otherwise the dialog opens at once with just title and description.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.TrackInfoTaskCallback responseHandler = new TrackInfoTask.TrackInfoTaskCallback()
                        {
                            public void onPreExecute(AudioItem unused)
                            {
                            }

                            // The failure check uses ==, so only the exact instance from
                            // StreamMetadata.empty() counts as failed.
                            public void onPostExecute(AudioItem unused, StreamMetadata metadata)
                            {
                                // The task reports a failed fetch as the empty metadata.
                                if (metadata == StreamMetadata.empty())
                                {
                                    getTrackInfoError(null);
                                }
                                else
                                {
                                    // Successful metadata goes to
                                    // TrackInfoFetchListener.ForAudio319061 with this activity and
                                    // the item.
                                    new TrackInfoFetchListener.ForAudio319061(Audio319061.this, item).onResult(metadata);
                                }
                            }

                            public void getTrackInfoError(String description)
                            {
                                // Recording the uri makes the next request for this stream skip
                                // the fetch.
                                lastBadHtml = item.uri;
                                // Even on failure the dialog opens with the item's own title and
                                // description.
                                showTrackInfo(item, StreamMetadata.empty());
                            }

                            // The progress dialog is closed by its own cancel listener, so only
                            // the fields are cleared here.
                            public void onCancelled(AudioItem unused)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }
                        };

                        StreamTrackInfoTask task = new StreamTrackInfoTask(responseHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // The stream page already failed once.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = item;
                    // Callbacks for file and asset metadata; unlike the stream path, a failure
                    // here only closes the progress dialog and shows no info.
                    FileTrackInfoTask.FileTrackInfoTaskCallback responseHandler = new FileTrackInfoTask.FileTrackInfoTaskCallback()
                    {
                        public void onPreExecute(AudioItem unused)
                        {
                        }

                        public void onPostExecute(AudioItem unused, FileMetadata metadata)
                        {
                            // The task reports a file it cannot read as null.
                            if (metadata == null)
                            {
                                getTrackInfoError(null);
                            }
                            else
                            {
                                // Metadata that could be read goes to
                                // TrackInfoCallback.ForAudio319061 with this activity and the
                                // item.
                                new TrackInfoCallback.ForAudio319061(Audio319061.this, item).onTrackInfo(metadata);
                            }
                        }

                        public void getTrackInfoError(String description)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Dialog removal is posted to uiHandler so it runs on the handler's
                            // thread whatever thread calls back.
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        public void onCancelled(AudioItem unused)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    if(item.isAsset())
                    {
                        // The track is stored in the assets.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(responseHandler);
                        trackInfoTask = task;
                        try
                        {
                            // Assets are opened relative to the playlist folder; folder "music"
                            // and uri "a.mp3" give "music/a.mp3", and a null or empty folder
                            // leaves the uri as is.
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            // openFd throws IOException when the asset cannot be opened, which
                            // lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch(IOException e)
                        {
                            // An unreadable asset still gets the basic info dialog, built from the
                            // item alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // The track is stored in storage or on a remote server.
                        FileTrackInfoTask task = new FileTrackInfoTask(responseHandler);
                        // Local files and remote uris both go through FileTrackInfoTask, with the
                        // uri as its only parameter.
                        trackInfoTask = task;
                        // Local files and remote uris both go through this task with the uri as
                        // its only parameter.
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if(uiHandler != null)
            {
                // Nothing to show; just close the progress dialog.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ends a fetch and opens the track-info dialog for the item. Fields are filled and dialog 2
     * shown inside a runnable posted to uiHandler, after dialog 3 is removed.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // Without usable metadata only the item title is shown and the status section
                    // is blanked.
                    if(metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line, e.g. "Station", separator, separator, "Song".
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status 0 reads as offline and any other value as online; the listener
                        // counts and bitrate follow, one per line.
                        trackInfoShoutcast = ((metadata.status == 0)? getString(R.string.metadata_status_offline): getString(R.string.metadata_status_online)) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new item always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; with no recorded failure, any
     * non-null uri is new.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = false;
        if(html != null)
        {
            if(html.equals(lastBadHtml) == false)
            {
                // The new HTML is different than the last bad HTML.
                result = true;
            }
        }

        return result;
    }

    /**
     * Handled items set result; when it stays false the superclass also gets the item. The shuffle
     * cases change the mode but still return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch(item.getItemId())
        {
            // Only shows a notice that there is no current track.
            case R.id.goto_current_track:
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                // Set the shuffle mode to sequential.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                // Set the shuffle mode to shuffled.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Repeat items act only with a playlist; otherwise result stays false and the
            // superclass handles them.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    // Set the repeat mode to stop after the last track.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    // Set the repeat mode to repeat the playlist.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    // Set the repeat mode to repeat the current track.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                // Saving first keeps the list position and current track for the reload after
                // expanding.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Share text priority: the service's now-playing text when prepared (ignoring "no
            // track"), plus the stream uri for a stream; otherwise the playlist's current item via
            // describeItem; if still empty, "listening to" with the app name.
            case R.id.share:
                String text = "";
                if(audioService != null && audioService.isPrepared())
                {
                    String serviceText = audioService.getNowPlayingText();
                    if(serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, serviceText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isStream())
                    {
                        if(text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                result = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio319061.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        // The superclass is consulted only when this method did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the service, registers the three receivers and refreshes the seek bar; onStop undoes
     * the first two.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if(!serviceBound && !serviceBindRequested)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null, Audio319061.this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the first connection arrives audioService is null, so this disables the bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

	@Override
	protected void onPause()
	{
        super.onPause();
        // Saves the list position and current track every time the activity leaves the foreground.
        savePlaybackState();
		retainingInstance = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; reset at the
        // next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, which onCreate uses to reopen the load with max
        // age 0.
        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read fresh only while the dialog is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

        // Lets onCreate put the last title back after recreation.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart in order: save the playlist, stop the cache pass, unbind, unregister the
     * receivers, drop cached views and hide refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless the PlaylistManager is saving it already.
        if(Audio319061.this.playlistExpandable && !Audio319061_PlaylistManager.isSaving(Audio319061.this))
        {
            savePlaylistToFile();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or still connecting; serviceBindRequested is reset too so
        // onStart can bind again.
        if(serviceBound || serviceBindRequested)
        {
            // unbindService runs only when a bind was made or is pending, which keeps it paired
            // with bindService.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady; onRestart shows the progress again if it re-expands.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the blink stops its callbacks from touching the time view after destruction.
        blinkTimer.stop();

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Cleared so nothing is saved or resumed for a fetch that will not finish.
        pendingTrackInfoItem = null;
        audioService = null;
    }

	@Override
	public final void onItemClick(int cursorPosition)
    {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(cursorPosition >= 0)
        {
			// The position is valid. Play that track.
			playTrackAt(cursorPosition);

            getEventName();
            getActivityTitleForAnalytics();
		}
	}

    /**
     * Each entry uses its group id as the action and its item id as the playlist position, which
     * is how onContextItemSelected recovers the position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                // Group 6 (track info) is offered only when the item exists; the other entries
                // still use the position.
                menu.setHeaderTitle(item.title);

                // Group 6: track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtones are only offered on devices that have a phone radio.
            if(ringtoneAllowed && hasPhoneRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if(notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if(alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if(shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	public void onClick(View v)
    {
		// Play hands the playlist to the service and starts the current index (0 without a
		// playlist). Previous and next send service actions only while this playlist is the one
		// playing; otherwise they just move the local selection and redraw.
		if(v == null) return;

		int viewId = v.getId();
		if(viewId == R.id.play)
        {
			if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio319061.this, audioService.getClass());
                // The index is the playlist's current index, which the previous and next buttons
                // move while nothing of this list is playing.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex(): 0));
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if(viewId == R.id.pause)
        {
			if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio319061.this, audioService.getClass());
                startService(intent);
			}
		}
		else if(viewId == R.id.stop)
        {
			if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio319061.this, audioService.getClass());
                startService(intent);
			}
		}
		else if(viewId == R.id.prev)
        {
            if(isPlayingPlaylist())
            {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio319061.this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
            {
                // Only the selection moves; nothing starts playing.
                playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio319061.this, audioService.getClass());
                startService(intent);
			}
			else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if(viewId == R.id.indicator_repeat)
        {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode)
            {
				case OFF:
					{
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					}

				case ONE_TRACK:
					{
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					}

				case ALL_TRACKS:
					{
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					}

                default:
                    break;
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // The item id carries the playlist position set in onCreateContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if(position != -1)
        {
            switch(item.getGroupId())
            {
                // Set as ringtone.
                case 1:
                {
                    // Setting a sound needs write-settings permission first; without it the
                    // settings screen is opened and onActivityResult continues into
                    // ensureStorageAccess with the same code and position.
                    if(ringtoneAllowed)
                    {
                        if(canWriteSettings())
                            ensureStorageAccess(1, position);
                        else
                            requestWriteSettingsAndSave(1, position);
                    }
                    break;
                }

                // Set as notification sound.
                case 2:
                {
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                            ensureStorageAccess(2, position);
                        else
                            requestWriteSettingsAndSave(2, position);
                    }
                    break;
                }

                // Set as alarm sound.
                case 3:
                {
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                            ensureStorageAccess(3, position);
                        else
                            requestWriteSettingsAndSave(3, position);
                    }
                    break;
                }

                // Share.
                case 4:
                {
                    if(shareAllowed)
                    {
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                // An item with neither title nor uri produces the bare "listening
                                // to" text, which is replaced by one naming the app.
                                String text = describeItem(audioItem);
                                if(text.equals(getString(R.string.listening_to, "")))
                                    text = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                // Track info.
                case 6:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // Show getting track info dialog.
                            pendingTrackInfoItem = audioItem;
                            // Showing dialog 3 runs onPrepareDialog(3), which starts the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download and play.
                case 11:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items; the bound cache service is used when
                        // connected, otherwise an intent starts AudioCacheService. Group 11 asks
                        // for playback afterwards (AUTOPLAY true), group 12 does not.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Download.
                case 12:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel download.
                case 13:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                // Play.
                case 14:
                // Groups 14 and 15 both play the selected track.
                case 15:
                {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause the current track.
                case 16:
                {
                    // Pause and stop apply only when this playlist is the service's and the
                    // position is its current track.
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio319061.this, audioService.getClass()));
                    }
                    break;
                }

                // Stop the current track.
                case 17:
                {
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio319061.this, audioService.getClass()));
                    }
                    break;
                }

                // Rewind to the start.
                case 18:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean changed;
                        // For the playing track, seek to 0 and reset its stored progress; for any
                        // other track only the stored cache progress is reset, which needs the
                        // bound cache service.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);

                            changed = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                            changed = false;

                        // Rows are redrawn only when a reset happened.
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete from the cache.
                case 19:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(cacheService != null)
                                cacheService.delete(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups return the superclass's answer directly, skipping the result =
                // true below.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports true, even when its guard skipped the work.
            result = true;
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, a
        // SAVED status reloads a file up to 24 hours old, and other statuses do nothing.
        if(playlistExpandable)
        {
            AdManager.showAdsWhenReady();

            PlaylistStatus status = Audio319061_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone. On success the item, its folder and the type go to
     * SetRingtoneService; each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex): null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent setRingtoneIntent = new Intent(Audio319061.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio319061.this.startService(setRingtoneIntent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(Audio319061.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Selects the position in the playlist, then plays it only when the adapter has an item there
     * and the service reference exists; otherwise only the selection changes.
     */
    private void playTrackAt(int cursorPosition)
    {
        if(playlist != null)
            playlist.setCurrentIndex(cursorPosition);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, so the position is an adapter row.
        AudioItem selectedAudio = (adapter != null)? adapter.getItem(cursorPosition): null;
        if(selectedAudio != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio319061.this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", cursorPosition);
            startService(intent);
            // Nulling the cached title view makes updateSeekBar set the title from the service's
            // now-playing text.
            trackTitleView = null;

            // With a service reference but no binding, the play intent also binds, and
            // onServiceConnected then redraws the controls.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the playing track selected. If the service
     * list differs from ours and is not the same list as the new one, it returns without handing
     * over. Otherwise the service's current index is kept when it still points at the playing
     * item; else the item is searched by identity, then by uri.
     */
    private void replacePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {

                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the currently playing track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but item 3 is no longer the playing item, so
                    // indexOf finds it at, say, 5 and 5 is selected.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index of -1 or out of range leaves the new playlist's own selection.
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new list takes over the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sends a SAVE to the PlaylistManager for the playlist JSON file.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.SAVE", null, Audio319061.this, Audio319061_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319061_playlist.json");
        // The playlist is placed in the manager's static slot before the service is started.
        Audio319061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to load the saved file; the receiver handles the LOADED and
     * NOT_LOADED outcomes.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.LOAD", null, Audio319061.this, Audio319061_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319061_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the four resource arrays and save it
     * after expanding, then shows the refresh progress; the result comes back as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist()
    {
        // Uses the application context, so the request is not tied to this activity instance.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319061.PlaylistManager.action.EXPAND", null, Audio319061.this.getApplicationContext(), Audio319061_PlaylistManager.class);

        // The expander gets the same id, load mode, modes and class name as the direct build in
        // onCreate, but no resources; the arrays travel as intent extras instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319061/playlist_799648_57219_319061";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio319061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319061_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319061_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319061_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319061_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319061_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF; the fallback to the
     * playlist or service runs only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Use preferences to figure out which repeat mode to use.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf needs a valid RepeatMode name; any other stored string throws.
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if(result == null)
        {
            if(playlist != null)
                result = playlist.repeatMode;
            else if(audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, persists it,
     * then shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads PLAYLIST_MODE from the shared audio preferences, defaulting to SEQUENTIAL; valueOf
     * throws for a name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Use preferences to figure out which shuffle mode to use.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if(result == null)
        {
            if(playlist != null)
                result = playlist.shuffleMode;
            else if(audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Sets the shuffle mode on both playlists, persists it, and shows the message if there is one.
     * Turning shuffle on reshuffles the local list, and the service's list only when its order
     * differs from the local one or there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Regenerate the shuffle list for the new playlist.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle;
                if(playlist != null)
                {
                    // Skipping the reshuffle when the orders already match keeps the service's
                    // list in the same order as the one shown.
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                else
                    reshuffle = true;

                if(reshuffle)
                {
                    // Regenerate the shuffle list for the service playlist.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Stores the first fully visible row (0 if none) and the playlist's state and current index in
     * this activity's private preferences; refreshPlaylistView scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    // Save the playlist position.
                    editor.putInt("listIndex", listIndex);

                    // Save the playback state.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity; most controls and
     * broadcast handling depend on this.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * SHUFFLE keeps the current icon and uses activeColor; SEQUENTIAL and any other value reset to
     * the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newState)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            switch(newState)
            {
                case SEQUENTIAL:
                    // Sequential mode.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Shuffled mode.
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Sequential mode is the default selection.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in activeColor; OFF
     * and any other value show the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newState)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            switch(newState)
            {
                case OFF:
                    // Repeat off.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Repeat the current track.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // Repeat the playlist.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Repeat off is the default selection.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the one Toast is created once and updated.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(Audio319061.this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards gives it the new playlist, restores the
     * saved scroll row, then handles a pending refresh.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView != null)
        {
            // Create the adapter for the playlist, or give the existing one the new playlist.
            if(recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio319061.this, this, this, playlist, R.layout.audio_list_row_audio319061);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the last position the list was scrolled to, or 0 (the top).
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                // The row saved by savePlaybackState, or 0 for the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if(refreshPending && playlist != null && audioService != null)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                // The refresh starts track 0 only if the service is stopped, or paused on a
                // different playlist; a matching paused list is left alone.
                if(audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrackAt(0);

                refreshPending = false;
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the player's current track; returns whether any record changed so onPostExecute can
     * redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Audio319061 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemChanged = false;
            if(activity.playlist != null && activity.cacheService != null)
            {
                boolean saveAudio = CachePreferences.isSaveEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentItem only has effect together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i)
                    {
                        // Checked per item, so a cancelled pass returns what it has changed so
                        // far.
                        if(isCancelled()) return Boolean.valueOf(itemChanged);

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved record stays saved only while saving is enabled and its
                                // file exists; otherwise the flag is cleared.
                                if(cacheItem.saved)
                                {
                                    // A saved item is only kept as saved while saving is on and its file exists.
                                    boolean havefile = false;
                                    if(saveAudio && activity.cacheService != null && uri != null && uri.length() > 0)
                                    {
                                        File file = new File(activity.cacheService.getFilePath(uri));
                                        if(file.exists())
                                            havefile = true;
                                    }

                                    if(!havefile)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        itemChanged = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued downloadable, non-live items are started when
                                // auto-download is enabled.
                                if(autoDownload && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if(state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is not the current track
                                    // of the active list is reset to STOPPED.
                                    if(!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        // Marked as playing or streaming, but it is not current.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The current track takes the player's state; a stopped player leaves
                            // its record unchanged.
                            if(isCurrentPlaylist && isCurrentItem)
                            {
                                // Mark the current item with the player's state.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        itemChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        itemChanged = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved-file check runs.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i)
                    {
                        if(isCancelled()) return Boolean.valueOf(itemChanged);

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.saved)
                                {
                                    boolean havefile = false;
                                    if(saveAudio && activity.cacheService != null && uri != null && uri.length() > 0)
                                    {
                                        File file = new File(activity.cacheService.getFilePath(uri));
                                        if(file.exists())
                                            havefile = true;
                                    }

                                    if(!havefile)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(itemChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so the adapter can be touched here.
            boolean itemChanged = ((Boolean)result).booleanValue();

            if(!isCancelled())
            {
                if(itemChanged)
                {
                    if(activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The same listener is given to OK and Cancel, so it must switch on which; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio319061.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onPositiveClick);
        builder.setNegativeButton(android.R.string.cancel, onPositiveClick);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Also records the text in statusText so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(String text)
    {
        // Remember this so that it can be recreated when changing orientation.
        statusText = text;
        // Lookups are cached; onStop or playTrackAt null the field to force a new lookup.
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * With the menu present the refresh item shows a progress view; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        // Shows the refresh progress once the menu item exists.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh item and cancels any deferred request.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only while playing and this playlist
     * is the service's.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Only show the pause button if we are playing from this list.
        playing = playing && isPlayingPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-finds the seek bar on every call and keeps it disabled unless this playlist is active in
     * the service. When the player is prepared it sets max and times and restarts progress
     * polling, installs the drag listener, and sets the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Only enable the seek bar while this playlist is playing in the audio service.
            if(audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            // SeekBar clamps progress to its current max, so the duration is set before the
            // position.
            if(audioService.isPrepared())
            {
                // Must set max first, then set the progress.
                seekBar.setMax(audioService.getDuration());
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if(currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows "0:00" as the total.
                int duration = audioService.getDuration();
                if(duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                if(audioService.isPlaying())
                {
                    // If still playing, update the progress bar again in a second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek; the service is sought only while this playlist is
                    // active, but the time text follows the thumb either way.
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Set the correct play/pause button based on whether the player is playing or paused.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
