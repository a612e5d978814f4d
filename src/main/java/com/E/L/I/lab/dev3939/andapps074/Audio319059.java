/*
 * Shows one playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. On start the activity binds
 * AudioService and registers receivers for its state broadcasts and for the playlist manager's
 * load, expand and save results. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio319059_PlaylistManager, and every loaded list is handed to the
 * service through replacePlaylist. Per-row context menus reach the cache service, track info
 * dialogs and a ringtone setter that first walks through the write-settings and storage permission
 * steps. Shuffle and repeat choices persist in a shared preferences file that both the controls
 * and the options menu read back.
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
 * Audio activity that lists a playlist and controls its playback through AudioService.
 */
public class Audio319059 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.AudioListSelectListener {
    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether this activity
     * uses the material theme.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it from AppThemeHelper; it is later passed to
     * AppThemeHelper.getAppName to build the fallback share text.
     */
    int themeColor = -1;

    /**
     * Holds the swatch colour from onToolbarSwatchReady, which also paints it as the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Which sound type waits for permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * The same value doubles as the runtime permission request code, so onRequestPermissionsResult
     * can map the code back to a sound type.
     */
    private int pendingType = -1;

    /**
     * Playlist index of the row waiting for permission, or -1; it is read when the grant arrives
     * and cleared on every cancel or result.
     */
    private int pendingIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect; almost every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; context menu actions fall back to start intents for
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused afterwards, so a new message replaces the text of the
     * toast already on screen rather than queuing another one.
     */
    private Toast toast = null;

    /**
     * Recomputed by applyToolbarColor; activeColor tints the controls and the indicators for
     * enabled modes, and inactiveColor tints indicators whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; fillTrackInfo writes them,
     * onPrepareDialog shows them, and they round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while progress dialog 3 is up and is
     * saved as a Parcelable so a recreated activity can resume the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned StreamMetadata.empty();
     * differsFromLastBadHtml uses it so that stream is not fetched again, and it survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still in progress is
     * also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection; it turns false, and cacheStatus is dropped, when that
     * service disconnects.
     */
    private boolean cacheBound;

    /**
     * Each flag both adds its context menu entry and is checked again when that entry is selected,
     * so an entry cannot act while its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * A request to play track 0 once both the playlist and the service exist; onServiceConnected
     * or refreshAdapter consumes it and resets it, and onCreate clears it.
     */
    private boolean pendingAutoStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Bound to the playlist through PlaylistAdapter; several handlers read back its adapter to
     * redraw rows after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the share item and pins it to the toolbar.
     */
    private boolean showShareAction = false;
    /**
     * The menu's refresh item, which is null before the menu exists or when no refresh action is
     * wanted; showRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist can be expanded; it keeps the refresh entry in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager must expand; it selects the
     * load and expand path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be swapped for the service's own instance when both describe
     * the same list, so that both sides share one current index and state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheStatus;

    /**
     * The view fields are found lazily by id; onStop clears seekBar and trackTitleView so that
     * they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * The visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * A running cache status task, cancelled and dropped in onStop.
     */
    private CacheStatusTask statusTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The three receivers are registered in onStart and unregistered in onStop, where each is
     * nulled; null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity, so it posts to the activity's thread; the track info code uses it
     * to switch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Writes the elapsed time label, finding it once by id; it does nothing when the layout has no
     * such view.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Writes the total duration label the same way, finding it once and skipping a missing view.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the label alternates
            // between shown and hidden; while the label has not been looked up, ticks do nothing
            // and the flag stays put.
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
     * Polls the service position once a second while playback runs; updateSeekBar starts the chain
     * after it finds the service playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // getCurrentPosition reports -1 when it has no position; that value still goes
                    // to the seek bar, but the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Reposts itself only while the service is playing, so the chain ends by
                    // itself on pause or stop and needs a fresh updateSeekBar to start again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Called to deliver information about the service when it is bound
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // Rebinding to a paused service resumes the blinking time label that pause normally
            // starts.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // service is ready
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that is the same list, the
                // activity adopts the service's instance and points the adapter at it; if the
                // service holds nothing, it receives the activity's list; a different list already
                // in the service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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

                // Autostart waits for this callback when the playlist was ready before the service
                // connected.
                if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }

            // Indicators are refreshed last so they reflect the mode stored in preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it asks the cache service to load its state from Audio319059_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio319059_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Builds the share text for one item from its title plus whatever of artist, album and year
     * are non-empty, with a stream URI appended. For title "Song", artist "A", no album and year
     * "1999", the text becomes "Song (A, 1999)"; for a stream it becomes "Song (A, 1999) "
     * followed by the URI.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        // Every path goes through the listening_to format; a null item yields that format with an
        // empty description, which the share handler detects.
        return getString(R.string.listening_to, description);
    }

    /**
     * Binds the playlist to the list and restores the last scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319059));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first fully visible row that savePreferences stored under listIndex in
            // this activity's private preferences, defaulting to the top.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int firstVisibleItem = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // Autostart begins track 0 only when the service is stopped, or paused on a different
            // list, so playback already running is not interrupted; the flag is cleared either
            // way.
            if (pendingAutoStart && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }

                pendingAutoStart = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file that setRepeatMode writes, defaulting
     * to OFF. valueOf never returns null and throws IllegalArgumentException for a stored name
     * that is not a constant, so the fallback to the playlist or service is reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences shared = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);

        if (shared != null) {
            result = Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode for the shuffle mode under the PLAYLIST_MODE key, defaulting to
     * SEQUENTIAL, with the same valueOf behaviour.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences shared = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);

        if (shared != null) {
            result = Playlist.ShuffleMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Save the list position and the playback state of the playlist.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, and that case is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Playback state and current index are written next to the scroll
                        // position; commit writes synchronously before this method returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs the activity's one; the transport,
     * seek bar and broadcast handlers key off this.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, then hands the playlist to the service and sends its play action with the
     * index in the TRACK_INDEX extra. The item is checked through the adapter, so nothing is sent
     * for an index the adapter cannot resolve or while the service is null, though the playlist's
     * current index has still moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar take the title from
                // the service's now-playing text.
                trackTitleView = null;

                // Without a bound service the same play intent is also used to bind; when already
                // bound, the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) the write-settings permission is granted at install, so the check only
        // runs on newer systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the request, then explains why write-settings access is needed. OK opens the
     * system settings screen with request code 50 and onActivityResult continues from there;
     * Cancel, any other button or dismissing the dialog clears the pending request.
     */
    private void ensureWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        // user cancelled
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's own package.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(message, onClick, onCancel);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device that offers no TelephonyManager counts as having telephony; only a reported
        // phone type of NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step for setting a sound. With storage already granted the sound is set at
     * once and the pending request cleared. Otherwise it shows a rationale dialog when the system
     * asks for one, or requests the permission directly; the request code is the sound type, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a type. Types other than 1 to 3 do
     * nothing on the granted path.
     */
    private void ensureStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type recorded on entry, so it serves as
                                // the request code here.
                                ActivityCompat.requestPermissions(Audio319059.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionDialog(message, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps the menu type to the RingtoneManager sound type that setAsSound expects.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Sends the selected track to SetRingtoneService with its folder and sound type. Refusals are
     * reported by toast: no external storage, no playlist, an invalid index, a live stream, or a
     * ringtone on a device without telephony. Success and errors come back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for types other than the three RingtoneManager
                        // ones, and every caller here passes one of them.
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes taps from the transport buttons and mode indicators. Play hands the playlist to the
     * service and asks it to play the playlist's current index; pause and stop forward the
     * matching service actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio319059.this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();

                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio319059.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio319059.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio319059.this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio319059.this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast confirming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                String message = "";

                switch (mode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * Called when an item of the list is selected.
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index means no valid row and is ignored.
        if (index >= 0) {
            playTrackAt(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when a context menu for one of the items for the list is created.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The menu group id encodes the action and the item id encodes the playlist index;
        // onContextItemSelected decodes both. Track info (group 6) is offered only when the item
        // exists, and each sound or share entry only when its flag is set.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is pointless without telephony, so it is hidden on such devices.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the index of the track in the playlist
        int index = item.getItemId();

        // Starts true for every recognised group, so a handled group consumes the selection even
        // when its guard skips the work.
        boolean result;

        if (index != -1) {
            result = true;

            // Groups 1 to 3 first ensure write-settings access and then storage access; each step
            // remembers the type and index so the request can continue after a system screen or
            // dialog.
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);

                            if (audio != null) {
                                String title = describeItem(audio);

                                // An item with neither title nor URI yields just the bare
                                // listening_to text, and the app name is used in its place.
                                if (title.equals(getString(R.string.listening_to, ""))) {
                                    title = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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

                case 6: // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            track.type.isLiveStream();

                            trackInfoItem = track;
                            // showDialog(3) reaches onPrepareDialog, which starts the metadata
                            // fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);

                        if (audio != null) {
                            // Downloads apply only to downloadable items that are not live
                            // streams. The bound cache service is called directly; otherwise a
                            // DOWNLOAD intent with the URI and autoplay flag starts
                            // AudioCacheService.
                            if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                boolean autoPlay = true;

                                if (cacheService != null) {
                                    cacheService.download(audio.uri, false, autoPlay);
                                } else {
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audio.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);

                        if (audio != null) {
                            if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                boolean autoPlay = false;

                                if (cacheService != null) {
                                    cacheService.download(audio.uri, false, autoPlay);
                                } else {
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audio.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // stop download
                    // Cancelling needs the bound cache service, so it has no effect before the
                    // service connects.
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(index);

                        if (audio != null) {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;

                case 19: // delete downloaded file
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);

                        if (audio != null) {
                            if (cacheService != null) {
                                // Deletion uses the bound cache service when present, otherwise it
                                // sends a DELETE intent to AudioCacheService.
                                cacheService.delete(audio.uri);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14: // play
                {
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: // play cached
                {
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing, so they cannot interrupt other playback.
                        if (isSame && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio319059.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                        if (isSame && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio319059.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // rewind to start
                    if (audioService != null && playlist != null) {
                        boolean reset;

                        // Rewind seeks the service to 0 when the row is the playing track, and
                        // resets the stored progress in the cache service; a row that is not
                        // playing only has its cached progress reset. The rows are redrawn only
                        // when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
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

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding once per start: serviceBinding blocks a second bind before the connection
        // callback arrives, and onStop undoes it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribes to state, position, track, now-playing text and error broadcasts;
        // AudioServiceReceiver acts on them only while the service plays this playlist.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of load, expand and save requests sent to the playlist manager arrive through
        // this receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar in line with a service that may already be bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out when leaving, unless the manager is already saving
        // it.
        if (playlistExpandable && !Audio319059_PlaylistManager.isSaving(this)) {
            savePlaylistService();
        }

        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // View references are dropped so they are looked up afresh after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and cancels any metadata fetch still running.
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The manager receives the playlist object through its static setCurrentPlaylist while the
     * intent carries only the file name, so the static must be set before the service is started.
     */
    private void savePlaylistService() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.SAVE", null, this, Audio319059_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319059_playlist.json");
        Audio319059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.LOAD", null, this, Audio319059_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319059_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Autostart is decided against the old playlist before it is replaced, so it holds
            // only when the service has no list or already plays this same one.
            if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStart;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        autoStart = true;
                    } else {
                        // The service is playing a different playlist
                        autoStart = false;
                    }
                } else {
                    // No service to hand the playlist to
                    autoStart = false;
                }

                // Modes come from preferences and override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio319059_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the list with its current track kept, the rows are
                    // rebound, and the list is saved back to its file.
                    replacePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylistService();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Rebinding to paused playback of this list restores the blinking time label.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is expanded from its resources.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving, since the expand request already asks
                // the manager to save; the refresh spinner is hidden at the end.
                boolean autoStart;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        autoStart = true;
                    } else {
                        // The service is playing a different playlist
                        autoStart = false;
                    }
                } else {
                    // No service to hand the playlist to
                    autoStart = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio319059_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws when the status name is not a PlaylistStatus constant; of the
                    // statuses, only ERROR_EXPANDING hides the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the service on a background thread and returns whether
     * anything changed. Its activity field must be assigned before execute, since doInBackground
     * dereferences it at once; onPostExecute redraws the rows when the result is true.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio319059 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean saveEnabled = CachePreferences.isSaveEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;

                    if (isSameList) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // With a different list in the service, currentTrack is AudioItem.empty();
                        // every later use of isCurrentTrack is paired with isSameList, so its
                        // value does not matter then.
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    updated = false;

                    // The loop checks isCancelled before each item, so cancelling in onStop stops
                    // the scan partway.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry keeps its cached flag only while saving is enabled
                                // and the cached file exists on disk. Either condition failing
                                // clears it.
                                if (cacheItem.saved && !(saveEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;

                                // Queued entries start downloading only when auto-download is
                                // enabled, and never for live streams or items that are not
                                // downloadable.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isSameList || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The entry for the service's current track then takes its status from
                            // the service: STREAMING or PLAYING while playing, PAUSED when paused;
                            // a stopped track keeps its entry's status.
                            if (isSameList && isCurrentTrack) {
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
                    }
                } else {
                    // Without the service, only the saved flags are reconciled.
                    int count = activity.playlist.size();

                    updated = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                                    && !(saveEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                updated = true;
                            }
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
        protected final void onPostExecute(Object updated) {
            Boolean isUpdated = (Boolean) updated;

            // doInBackground always returns a non-null Boolean, so the unboxing comparison here
            // can proceed; a cancelled task redraws nothing.
            if (!isCancelled() && isUpdated == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // playback of another list does not disturb these controls.
            if (isServicePlayingPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(event)) {
                    String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be present and name a PlaybackState constant; otherwise
                    // valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A stop blanks the title unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing shows the new now-playing text and rewinds the seek bar and
                        // elapsed time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        // Playing refreshes the whole seek bar, which also restarts the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();

                            break;

                    }

                    // Rows are redrawn after every state change so each row shows the current
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(event)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                    String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. Otherwise, while the service is stopped and the
                    // title is not no_track, the text is replaced with an empty string, so a
                    // stopped player shows no stale title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED"
                        .equals(event)) {
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(event)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blink timer runs only while paused; the state handlers stop it on play, prepare and
     * stop.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also leaves the label visible, whatever phase the blink was in; it does nothing
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the seek bar and elapsed label to zero, finding the seek bar if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * With no menu yet, the spinner request is remembered and shown once onCreateOptionsMenu sets
     * refreshItem.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any deferred request for it.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on every pause.
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319059_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent can be navigated to only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the toolbar title, then inflates the music controls and wires each control's clicks
        // to onClick.
        setToolbarTitle(R.string.Audio319059_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls stub is inflated here; if inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated root keep the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, while the field still holds -1.
        if (themeColor == -1) {
            themeColor = AppThemeHelper.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        // restore state after rotation
        if (savedInstanceState != null) {
            // whether track info dialog is shown
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // the track we're getting info for
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch counts as pending when an item was saved or the info dialog was showing.
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // what the TextView should display
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // whether to start refresh progress after creating the action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoStart = false;

        // When the manager is not busy loading, an expandable playlist is loaded from its saved
        // file; otherwise the playlist is built at once from the resource arrays and bound to the
        // list.
        if (!Audio319059_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319059_track_types, R.array.Audio319059_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; a saved list older than a day is expanded again
                loadPlaylistService(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319059/playlist_799648_57219_319059";
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audio319059_track_files, R.array.Audio319059_track_titles, R.array.Audio319059_track_descriptions, R.array.Audio319059_track_types);
                // Modes from preferences override the resource defaults in the built list.
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // While a load is already running, only a fresh start recomputes expandability; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio319059_track_types, R.array.Audio319059_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still in progress shows the refresh spinner again.
            if (Audio319059_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set the volume slider
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the colours come from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to an expandable list, an EXPANDED status triggers a fresh expansion and
        // a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.showAdsWhenReady();
            PlaylistStatus status = Audio319059_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the progress dialog shown
     * while metadata is fetched. Both dialogs are managed, so onPrepareDialog fills them before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag so it is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * The same click listener serves OK and Cancel, so each caller's listener switches on the
     * button it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Fills the info dialog fields. With metadata other than StreamMetadata.empty(), a non-empty
     * song title is appended after a blank line; for title "Radio" and song "Tune" the result is
     * "Radio", two line separators, then "Tune". A non-zero status counts as online, and the
     * listener counts and bitrate follow one per line. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        String newline = System.getProperty("line.separator");

        // Empty metadata is recognised by comparing references with StreamMetadata.empty().
        if (result != null && result != StreamMetadata.empty()) {
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String isOnline;

            if (result.status != 0) {
                isOnline = getString(R.string.metadata_status_online);
            } else {
                isOnline = getString(R.string.metadata_status_offline);
            }

            trackInfoShoutcast = isOnline + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item at once, then on the handler's thread swaps progress dialog 3 for
     * info dialog 2 with the description scrolled to the top.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream details and description) shows its heading,
        // divider and text only when its string is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text instead of a blank
                        // line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);

                View lineDivider = trackInfoView.findViewById(R.id.artist_line);

                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);

                lineDivider = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);

                lineDivider = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);

                lineDivider = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);

                lineDivider = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the metadata fetch for the item awaiting info; with no item, dialog 3 is
            // simply removed.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose previous fetch came back empty is not fetched again; its info
                    // is shown at once with empty metadata.
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoTask.TrackInfoTaskCallback listener = new TrackInfoTask.TrackInfoTaskCallback() {
                            @Override
                            public final void onPreExecute(AudioItem taskItem) {
                            }

                            @Override
                            public final void onPostExecute(AudioItem taskItem, StreamMetadata result) {
                                // Recording an empty result under lastBadHtml keeps later requests
                                // for the same stream off the network.
                                if (result == StreamMetadata.empty()) lastBadHtml = item.uri;
                                new TrackFetchListener(Audio319059.this, item).onResult(result);
                            }

                            @Override
                            public final void onCancelled(AudioItem taskItem) {
                            }
                        };

                        StreamTrackInfoTask downloadShoutcastMetadata = new StreamTrackInfoTask(listener);
                        trackInfoTask = downloadShoutcastMetadata;
                        downloadShoutcastMetadata.execute(item.uri);
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    FileTrackInfoTask.FileTrackInfoTaskCallback listener = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
                        @Override
                        public final void onPreExecute(AudioItem taskItem) {
                        }

                        @Override
                        public final void onPostExecute(AudioItem taskItem, FileMetadata result) {
                            new TrackInfoCallback.ForAudio319059(Audio319059.this, item).onTrackInfo(result);
                        }

                        @Override
                        public final void onCancelled(AudioItem taskItem) {
                        }
                    };

                    // Assets are read through a file descriptor; a non-empty playlist folder
                    // prefixes the path, so folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask downloadAudioMetadata = new AssetTrackInfoTask(listener);
                        trackInfoTask = downloadAudioMetadata;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            downloadAudioMetadata.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        fillTrackInfo(item, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read by URI.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept and pinned to the toolbar only when showShareAction is set, and
        // removed otherwise.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists; a spinner request made earlier
        // is honoured now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes before the menu
        // opens.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();

            if (subMenu != null) {
                int itemId;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(itemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();

            if (subMenu != null) {
                int itemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean result = false;

        switch (itemId) {
            // Share text prefers the prepared service's now-playing text, plus the URI for a
            // stream. Without a prepared service it describes the playlist's current item, and if
            // nothing results it falls back to the app name.
            case R.id.share:
                String title = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isStream()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppThemeHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                result = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position, then re-expands the playlist and shows the
                // spinner.
                savePreferences();
                expandPlaylist();
                eventName();

                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio319059.this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;

            // The shuffle entries leave result false, so the final line also passes them to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries apply only when a playlist exists and then consume the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

        }

        // Items not handled here go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so the recreated activity can restart it through dialog 3.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // whether track info dialog is shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, and only while the info dialog is
        // showing.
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

        // whether to show ActionView with progress or ImageView
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // what the TextView should display
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining this instance; onPause clears the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Empty or null messages are skipped; others reuse the single toast.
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

    /**
     * Sets the mode on both playlists and reshuffles the activity's list when shuffling. The
     * service's list is reshuffled only when its order differs from the activity's one. The mode
     * is stored under PLAYLIST_MODE, which getShuffleMode reads back, and a non-empty message is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistChanged;

                if (playlist != null) {
                    playlistChanged = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    playlistChanged = true;
                }

                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences shared = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);

        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();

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
        if (audioService != null) {
            // The service takes the repeat mode through its setter while the activity's playlist
            // field is set directly; both are updated so they stay in step.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences shared = getSharedPreferences("com.E.L.I.lab.dev3939.andapps074.AudioActivity", MODE_PRIVATE);

        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();

            if (editor != null) {
                // Stored under REPEAT_MODE in the file getRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Hands the new playlist to the service, keeping the current track selected.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        // A service list that is not equal to the activity's list and is a different list is left
        // alone with nothing handed over. When it is the same list, the service's current track is
        // located in the new list, first by its index, then by item, then by URI, and selected
        // there; for example, a track at index 3 in the old list that sits at index 5 in the new
        // one becomes index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The manager receives a template playlist through its static setter plus the resource ids
        // of files, titles, descriptions and types in the intent, and is asked to save once
        // expanded; the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio319059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319059_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio319059/playlist_799648_57219_319059";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        Audio319059_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319059_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319059_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319059_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319059_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio319059_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by ensureStoragePermission; a grant sets
        // the sound for pendingIndex, and the pending request is cleared whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants the write settings permission
        if (requestCode == 50) {
            // Code 50 is the write-settings screen opened by ensureWriteSettingsPermission; with
            // access granted the request continues to the storage step, otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    ensureStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyToolbarColor(int baseColor) {
        // -1 means the icon colour of the toolbar theme becomes the active colour; any other value
        // is used as given.
        if (baseColor == -1) {
            int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                activeColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, toolbarThemeResId));
            }
        } else {
            activeColor = baseColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            // The inactive colour starts as the active one and is replaced by the toolbar theme's
            // accent colour when that theme exists.
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, toolbarThemeResId), activeColor);
        }

        // Play, pause, previous, next and both time labels take the active colour, while the two
        // mode indicators start in the inactive colour until updateModeIndicators recolours them.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged; the text colour still goes to
        // applyToolbarColor, where -1 falls back to the theme colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    private void setTrackTitle(String status) {
        // The text is recorded even when the title view is missing, so it is saved and restored
        // across recreation.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void updateSeekBar() {
        // The seek bar is found again on each call, since onStop clears it; it is enabled only
        // while the service plays this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                // For a prepared track the maximum becomes the duration in the service's units,
                // the title is filled when the title view is not yet cached, and the updater chain
                // starts if playback is running.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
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

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the elapsed
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // The button pair follows the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both indicators follow the modes stored in preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle keeps the current drawable and only switches to the active colour.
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

                // All-tracks repeat shows the plain repeat icon in the active colour; one-track
                // repeat uses the single-track icon instead.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * False when the cache service is not bound or the URI is null or empty; otherwise it checks
     * that the cache service's file path for the URI exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean differsFromLastBadHtml(String uri) {
        // A null URI counts as not differing, so no fetch starts for it.
        return uri != null && !uri.equals(lastBadHtml);

    }

}
