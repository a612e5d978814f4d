/*
 * Drives a playlist screen. It binds to AudioService for playback and reacts to its broadcasts. It
 * asks Audio318446_PlaylistManager, through started-service intents, to load, expand and save the
 * playlist, and shows the tracks in a RecyclerView through PlaylistAdapter. The activity keeps its
 * own Playlist; once the service connects, it either hands that playlist over or adopts the
 * service's instance when isSameAs reports a match, and most UI updates then check
 * isPlayingCurrentPlaylist so playback of another playlist is ignored. Shuffle and repeat modes
 * are persisted in preferences and read back on each query, while receivers and the service
 * binding live from onStart to onStop.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.Manifest;
import android.app.Activity;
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

import com.E.L.I.lab.dev3939.andapps074.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps074.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps074.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps074.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as both PlaylistAdapter listeners,
 * so row clicks and context menus built for rows come back into onItemClick and
 * onCreateContextMenu here.
 */
public class Audio318446 extends AndromoActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.AudioListSelectListener {

    /** Text description of the currently playing item. */
    private String statusText;
    /** Color for the Toolbar background. */
    private int toolbarColor;
    /** Indicates whether the audio service is bound. */
    private boolean serviceBound;
    /** Reference to the Audio service. */
    private AudioService audioService;
    /** Reference to the AudioCache service. */
    private AudioCacheService audioCacheService;
    /** Task that updates caching status. */
    private CacheStatusTask cacheStatusTask;
    /** Dynamic broadcast receiver for various broadcasts from audio service. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Dynamic broadcast receiver for "set as ringtone" broadcasts from service. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Dynamic broadcast receiver for PlaylistManager broadcasts. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** View used in track info dialog. */
    private View trackInfoView;
    /** Title of the track info. */
    String trackInfoTitle;
    /** Album of the track info. */
    String trackInfoAlbum;
    /** Artist of the track info. */
    String trackInfoArtist;
    /** Year of the track info. */
    String trackInfoYear;
    /** Last known bad stream address. Used to prevent loading it again. */
    volatile String lastBadHtml;
    /** Indicates that the playlist is expandable. */
    private boolean playlistExpandable;
    /** Indicates that the playlist needs to be refreshed when ready. */
    private boolean needsPlaylistRefresh;
    /** Indicates that the Activity is retaining a non-configuration instance. */
    private boolean retainingInstance;
    /** LayoutManager used with the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** Playlist loaded into the RecyclerView. */
    private Playlist playlist;
    /** Handle for binding the Cache Service. */
    private CacheHandle cacheServiceBinding;

    /**
     * Returns the "listening to" text for an item.
     * @param item item to describe
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" and adds the address for streams; for example title
        // "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title the
        // address alone is used, and with neither the text stays empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // text from played song
                text = title;

                // add artist and/or album
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, and present parts are joined with ", " in the fixed order artist,
                // album, year; an item with only an album and year gives " (Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String artistText = " (";
                    if (hasArtist) {
                        artistText += artist;
                        if (hasAlbum) {
                            artistText += ", " + album;
                        }
                        if (hasYear) {
                            artistText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistText += album;
                        if (hasYear) {
                            artistText += ", " + year;
                        }
                    } else if (hasYear) {
                        artistText += year;
                    }
                    text += artistText + ")";
                }

                // add URL only if item is a stream
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in R.string.listening_to even when empty, which is why the share
        // handler compares the result with getString(R.string.listening_to, "") to detect an item
        // that had nothing to describe.
        return getString(R.string.listening_to, text);
    }

    /**
     * Initiates or re-initiates the check for storage permission.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        // Stores the request before anything else, because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult all read pendingRequestCode and
        // pendingTrackIndex later instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first; OK then
            // issues the real request with the stored code, while Cancel, any other button or a
            // back-press clears both pending fields so no later callback replays the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so the which argument is
                        // what tells OK apart from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio318446.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface anInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes straight to the system, and the answer
                // arrives in onRequestPermissionsResult, which uses pendingTrackIndex as the track
                // to set.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already held: the request code maps directly to a RingtoneManager type; a
            // code outside the three storage codes sets nothing but still clears the pending
            // state.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use, so onActivityResult, which only resumes when both fields are not
            // -1, cannot repeat this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Keeps the request so it can resume after the system settings screen returns;
        // onActivityResult matches REQUEST_WRITE_SETTINGS (50) and then calls
        // checkStoragePermissionThenSet with these stored values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings entry for one named package;
                        // the name is written out here, so it has to match the app's package for
                        // the toggle to apply to this app.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps074"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface anInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Initiates asynchronous task to load generated playlist.
     * @param maxAge maximum age of file (or zero if any age is allowed)
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist; the outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
        // and the second one leads to expandPlaylist.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.LOAD", null,
                this, Audio318446_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio318446_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Initiates expanding the playlist from the bundled track resources.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent, then builds an empty playlist shell
        // carrying the id, load mode, persisted shuffle and repeat modes and this class name.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio318446_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio318446/playlist_799648_57219_318446";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The shell is stored through setCurrentPlaylist before the service starts;
        // PlaylistManagerReceiver later reads the finished list back with getCurrentPlaylist.
        Audio318446_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array resources are parallel lists of files, titles, descriptions and types;
        // onCreate passes the same four arrays to loadResources when the playlist is not
        // expandable.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio318446_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio318446_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio318446_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio318446_track_types);
        // Same file name as loadPlaylist and savePlaylist, so with SAVE_AFTER_EXPANDING set the
        // expanded list is what the next load reads back.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio318446_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
        // ERROR_EXPANDING, calls hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Shows the track info dialog for an item.
     * @param item track whose info is shown
     * @param info stream metadata, if any
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Drops the task and item references first, so the progress dialog's cancel listener finds
        // no task to cancel once results are in; the dialog work is posted to handler, which
        // belongs to the main thread because it is created while the activity is constructed.
        clearTrackInfoTask();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next showDialog for this id runs
                    // onCreateDialog again and starts from a fresh progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison with StreamMetadata.empty() is by reference, so only that
                    // shared empty instance, or null, takes the plain branch.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A current song title is placed under the item title after a blank line,
                        // such as "Radio" + separator + separator + "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the text then has five lines: status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so that onPrepareDialog hides their
                    // headings and divider lines for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; only a restored instance state brings back
                    // another scroll offset.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the track info
                    // views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info task and the item it was started for.
     */
    void clearTrackInfoTask() {
        // Only forgets the references; the task itself is not cancelled here, so a running task
        // can still deliver its result.
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Indicates whether the address differs from the last bad one.
     * @param html the address to check
     * @return true if there is new HTML to parse, false otherwise
     */
    private boolean hasNewHtml(String html) {
        // A null address counts as not new; lastBadHtml is set when a stream lookup returns empty
        // metadata, so asking again for that same address skips the network task and shows the
        // dialog without stream details.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows a dialog with a message and OK/Cancel options.
     * @param message the message to show
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener dismissListener) {
        // Both buttons share clickListener, and the cancel listener covers back-press or touching
        // outside; between them, every way of leaving the dialog reaches one of the two listeners.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(dismissListener)
                .create().show();
    }

    /**
     * Shows a short toast, reusing the same Toast instance.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; the single Toast is reused, so quick successive
        // toggles replace the visible text instead of queuing several toasts.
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
     * Applies the mode to the service, the local playlist and the indicator, then persists it;
     * persisting matters because getRepeatMode reads preferences before it looks at the playlist
     * or service.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name and read back with valueOf, so renaming a
                // RepeatMode constant would make existing stored values throw on read.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call, for instance on the
                // next tap of the repeat button, already sees this value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while ALL_TRACKS and OFF use the plain repeat
     * drawable and differ only in tint: defaultIconColor for the two repeating modes,
     * activeIconColor for OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so ALL_TRACKS ends
                    // tinted with defaultIconColor in SRC_IN mode.
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable the button already shows;
     * SEQUENTIAL, and any other mode, resets the drawable and uses activeIconColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen; the order itself is kept when
     * switching back to SEQUENTIAL.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no local playlist or hasSameOrder
            // reports that its order differs from the local one; when they already share an order,
            // the single shuffle above is kept for both.
            if (shuffleMode == ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE as the enum name, which getShuffleMode reads with
                // ShuffleMode.valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the repeat mode stored in preferences, or the one of the playlist or service.
     */
    private RepeatMode getRepeatMode() {
        // With preferences available the stored name, or OFF by default, decides the mode; valueOf
        // never yields null and throws on an unknown name, so the playlist and service fallbacks
        // run only when getSharedPreferences returns null.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode stored in preferences, or the one of the playlist or service.
     */
    private ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing is
        // stored.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the play/pause button based on whether the music is playing.
     * @param isPlaying true if the music is playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of some other playlist counts as not playing here, so this screen shows Play
        // until its own playlist is the one in the service; exactly one of the two buttons ends
        // visible.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        // set play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // set pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the statusText, seekBar and totalTime fields based on current state.
     */
    private void updateSeekBar() {
        // Looks the seek bar up again on each call, because onStop drops the cached reference; the
        // bar is enabled only while the service holds this screen's playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration and progress is the current position in
                    // the same units, so TimeFormatter formats both consistently.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only while trackTitleView is null; playTrack and onStop
                    // reset that reference, so the title refreshes once after a track change or a
                    // restart.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTrackTime = audioService.getCurrentPosition();
                    // The service reports -1 when no position is known; the bar then shows the
                    // start and the label reads 0:00.
                    if (currentTrackTime != -1) {
                        seekBar.setProgress(currentTrackTime);
                        setCurrentTime(TimeFormatter.format(currentTrackTime));  // update text view
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");  // update text view
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");  // update text view
                    }
                    // Polling continues through progressUpdater only while the service is playing;
                    // a paused or stopped player leaves the time frozen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; a drag seeks the service only while this
                // playlist is playing, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Finishes by syncing the play/pause buttons with the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the time views. This runs once per second.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the bar and the time label, then reschedules itself a second later while the
        // service still plays, so the chain stops on its own after a pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTrackTime = audioService.getCurrentPosition();
                    if (currentTrackTime != -1) {
                        seekBar.setProgress(currentTrackTime);
                        setCurrentTime(TimeFormatter.format(currentTrackTime));  // update text view
                    } else {
                        // A -1 position reaches setProgress unchanged; the SeekBar clamps it to
                        // its minimum of 0.
                        seekBar.setProgress(currentTrackTime);
                        setCurrentTime("0:00");  // update text view
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the track title.
     * @param value track title
     */
    private void setTrackTitle(String value) {
        // statusText is updated even when the view is missing, because onSaveInstanceState stores
        // it and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare against it.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Sets the total time.
     * @param value total time
     */
    private void setTotalTime(String value) {
        // Looked up once and then cached; unlike trackTitleView, nothing in onStop clears this
        // reference.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Sets the current time.
     * @param value current time
     */
    private void setCurrentTime(String value) {
        // The cached currentTimeView is also the view the blink timer toggles, so it has to be
        // found here before blinking shows anything.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Plays the track at the specified index.
     */
    private void playTrack(int index) {
        // Moves the local cursor first, so the list and a later Play tap agree on the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and used here without a null check; an index outside the
        // adapter's range yields whatever getItem returns for it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // prepare the player
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra(PLAYLIST_ENTRY_INDEX, index);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title.
            trackTitleView = null; // reset stale track title view
            // When the service is not yet bound, the same intent also binds it;
            // serviceStartRequested keeps onStart from binding a second time, and
            // onServiceConnected later refreshes the seek bar.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // item whose track info is being loaded
    AudioItem gettingTrackItem;

    // background audio track task
    TrackInfoTask trackInfoTask;

    // scroll position of audio Track Info dialog
    int trackInfoScrollY;

    // listener and bitrate text of track info
    String trackInfoShoutcast;

    // description of track info
    String trackInfoDescription;

    /** Dialog used to indicate long-running operations. */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Dialog used to show information about an audio track. */
    static final int DIALOG_TRACK_INFO = 2;

    /** Returns the event name to use for analytics events. */
    private static String getAnalyticsEventName() {
        // Lower-cases "Audio" and appends _EVENT, giving "audio_event".
        return "Audio".toLowerCase() + _EVENT;
    }

    private static final String _EVENT = "_event";

    /**
     * Found lazily in onCreate or updatePlayPauseButtons and kept for the activity's lifetime.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // track pending request and its track
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the chosen track. A value of -1 in either pending field means no
     * request is waiting.
     */
    private int pendingTrackIndex = -1;

    // current player type
    private PlayerType playerType = PlayerType.STREAM;

    // toast message and layout
    private Toast toast = null;

    // default and active icon colors
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Both colors start equal, so indicators and buttons look the same until applyToolbarTheme
     * derives separate default and accent colors from the theme or toolbar swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;

    // indicates whether the audioServiceConnection has requested service start
    private boolean serviceStartRequested = false;

    // indicates the AudioCacheService is bound
    private boolean cacheServiceBound = false;

    // indicates whether ringtone, notification, alarm and share are allowed
    private boolean ringtoneAllowed = false;
    /**
     * These flags start false; onCreateContextMenu adds the matching entries and
     * onContextItemSelected acts on them only while a flag is true.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    // indicates whether the share action is shown in the options menu
    private boolean shareMenuAllowed = false;
    /**
     * Set in showTrackInfo and cleared by the dialog's OK or cancel; it survives rotation through
     * the saved state and also makes onCreate load a saved playlist of any age.
     */
    boolean showingTrackInfo;
    /**
     * 0xffffffff is -1 as an int, so the accentColor == -1 check in onCreate is true and the field
     * is replaced by the app's theme color.
     */
    int accentColor = 0xffffffff;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // indicates that the current time view is shown on the next blink
    private boolean blinkVisible = false;

    // blinks the current time view
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Flips the current-time label between visible and invisible on each tick; the blink timer
        // is started on Paused and stopped, with the label forced visible, on Preparing, Playing
        // and Stopped.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after use, so the next tick shows the opposite visibility of this one.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Handler for lifecycle updates. */
    private final Handler handler = new Handler();

    @Override
    public void onClick(View v) {
        // Routes every transport and indicator button by view id; a tap before the service
        // connects does nothing for play, pause and stop.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts at the playlist's
                    // current index, or 0 without a playlist, so a row chosen through prev/next
                    // while idle is the one that plays.
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(PLAYLIST_ENTRY_INDEX, index);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist implies audioService is non-null; in that case the
                // service moves to the previous track, otherwise only the local cursor moves and
                // the list is redrawn to highlight the new current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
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
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local playlist advances with AdvanceReason.MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches between the two
                // states and shows a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // starting from the persisted mode.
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
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, int position) {
        // Each entry's item id carries the list position and its group id carries the action;
        // onContextItemSelected decodes both. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since setAsRingtone refuses
            // TYPE_RINGTONE on devices without telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled;
        // The item id is the playlist index written by onCreateContextMenu; an id of -1 goes
        // straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Ringtone, notification and alarm share one chain: the system
                        // write-settings permission first, then storage permission, then
                        // setAsRingtone.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_WRITE_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_WRITE_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // When the item produced only the bare prefix, meaning no title
                                // and no address, the app name is shared instead; for example
                                // listening_to with "" becomes listening_to with the app name.
                                String postText = nowPlayingText.equals(getString(R.string.listening_to, ""))
                                        ? getString(R.string.listening_to, AppThemeHelper.getAppName(this, accentColor))
                                        : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null) {
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads gettingTrackItem
                            // to decide which lookup task to start.
                            gettingTrackItem = itemInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CACHE_TRACK_NOW:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are cached; with the
                        // cache service bound the call is direct, otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts it.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_CACHE_TRACK_LATER:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same checks as caching now, but the intent fallback sends AUTOPLAY false
                        // and the direct call passes false for its last argument.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_CACHING_TRACK:
                    // Cancelling needs a bound cache service; unlike download and delete there is
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_STREAM:
                    // Both the stream and download-and-stream entries simply play the track.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_DOWNLOAD_AND_STREAM:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE_TRACK:
                    // Pause and stop act only when this playlist is the service's and the chosen
                    // row is its current track, so a menu on another row does not affect playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case GROUP_RESET_TRACK:
                    // On the current track the service is rewound to 0 and its cached progress
                    // cleared; on another row only the cached progress is reset, which needs the
                    // cache service, and the list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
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
                    break;
                case GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when the cache service is bound,
                            // otherwise through a DELETE intent carrying the address.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps074.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass answer at once; every known group above
                    // reports the event handled even when its flag or state made it do nothing.
                    return super.onContextItemSelected(item);
            }
            isHandled = true;
        } else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio318446_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The Up target is reachable only when activityHelper reports the "material" theme.
        return activityHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty and does not call super, so any leave-hint handling in the base activity is skipped
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int themePrimaryColor, int themeSecondaryColor) {
        // -1 means no primary swatch color; the music controls then keep their layout background.
        if (themePrimaryColor != -1) {
            toolbarColor = themePrimaryColor;

            // update music controls background
            LinearLayout sliderLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (sliderLayout != null) {
                sliderLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The secondary color goes on to applyToolbarTheme, which treats -1 as "use the toolbar
        // theme's icon color".
        applyToolbarTheme(themeSecondaryColor);
    }

    /**
     * Runs once from onCreate with -1 and again when the toolbar swatch is ready; play, pause,
     * prev, next and the text use defaultIconColor, and the shuffle and repeat indicators use
     * activeIconColor.
     */
    private void applyToolbarTheme(int swatchSecondaryColor) {

        // get main default icon color
        if (swatchSecondaryColor == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar_theme attribute is unresolved, and the previous
            // defaultIconColor is kept.
            if (themeResId != 0) {
                defaultIconColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemeById(this, themeResId));
            }
        } else {
            defaultIconColor = swatchSecondaryColor;
        }

        // get main default active icon color
        activeIconColor = defaultIconColor;
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeIconColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeById(this, themeResId), defaultIconColor);
        }

        // set play icon color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // set pause icon color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // set track title color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        // set current time  color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        // set previous icon color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // set next icon color
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // set shuffle indicator icon color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The shuffle control is an ImageButton, which extends ImageView, so this cast and the
        // indicator updates both work; updateShuffleIndicator and updateRepeatIndicator later
        // overwrite these tints by mode.
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // set repeat indicator icon color
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // set total time color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Set in onCreate and dereferenced without null checks in playTrack, the receivers and
     * onClick, so those paths depend on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Extra key under which play intents carry the chosen playlist index.
     */
    private static final String PLAYLIST_ENTRY_INDEX = "com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX";

    private static final String EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE";

    /**
     * Activity-result code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // permission request codes for WRITE_EXTERNAL_STORAGE permission
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * These codes serve both as permission request codes and as pendingRequestCode values, and the
     * switches in checkStoragePermissionThenSet and onRequestPermissionsResult key on them.
     */
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position goes elsewhere, to
     * the activity's own getPreferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps074.AudioActivity";

    private static ActivityHelper activityHelper = new ActivityHelper();
    private static boolean sQuietHelper = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Indicates that the refresh progress should start once the menu item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set, and it survives rotation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Non-null only while the refresh item is in the menu; showRefreshProgress falls back to the
     * startProgressWhenReady flag when it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Key used when storing the list position in the SharedPreferences.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action a context entry stands for, while each
     * entry's item id holds the track position.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_TRACK_NOW = 11;
    private static final int GROUP_CACHE_TRACK_LATER = 12;
    private static final int GROUP_CANCEL_CACHING_TRACK = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_DOWNLOAD_AND_STREAM = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Bound from onStart or playTrack; onStop unbinds, and onServiceDisconnected only clears
     * serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get a reference to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // update the view
            updateSeekBar();

            // Rebinding to a paused service restarts the time blink that the Paused broadcast
            // would otherwise have started.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // track playlist in service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives the local playlist without autoplay; a service playing
                // the same playlist, by isSameAs, is adopted so the activity and service share one
                // instance; a different non-empty playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // transfer the current playlist to the service (ignore startIndex)
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // playlist is now bound to service playlist--current track will be played
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // set adapter to reflect changes in cache status
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A flagged refresh starts the first track once the service exists, then the flag
                // is cleared so it happens only once.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get a reference to the cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // get the latest caching status
            audioCacheService.requestLoad("Audio318446_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Losing the connection also drops the binding handle, so it has to be bound anew.
            cacheServiceBinding = null;
        }
    };

    /**
     * Hands a newly loaded playlist to the service, keeping its current track.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; when the service has no
        // playlist, newPlaylist is installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // check for matching servicePlaylist
            if (servicePlaylist != null) {
                // The service's playlist is replaced only if it equals the activity's playlist or
                // isSameAs the new one; when the service plays something unrelated this returns
                // early and leaves it alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item still matches the service's current
                    // item; otherwise looks that current item up in newPlaylist, first by identity
                    // and then by address. Example: service index -1 with a current item whose
                    // address sits at position 5 of newPlaylist gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so the adapter can mark
                // the playing row correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts; registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaying is taken before the local playlist is replaced, so it asks whether the
            // service had no playlist or was following the old local one.
            if ("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // check if the service follows the playlist
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // get the current repeat a shuffle modes so they can be applied to loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistLoaded = Audio318446_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the adapter is built, so the list is set up
                    // against a playlist whose current index already follows the service.
                    updateServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    // make sure the proper shuffle and repeat indicators are visible
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // update the saved playlist
                    savePlaylist();

                    // A service that was following the old playlist is switched to the loaded one,
                    // keeping playback tied to what the list shows.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update UI
                    updateSeekBar();
                    // Once the seek bar is refreshed, a paused service playing this playlist
                    // restarts the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is rebuilt from the bundled track resources.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // check if the service follows the playlist
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // get the current repeat a shuffle modes so they can be applied to expanded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistExpanded = Audio318446_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    // make sure the proper shuffle and repeat indicators are visible
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // hide the refresh progress
                hideRefreshProgress();
            } else if (!"com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        // hide the refresh progress
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The central guard for UI updates: true only when both sides exist and the service holds a
     * playlist that isSameAs the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on devices
        // without a phone radio, disables the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     */
    private void showRefreshProgress() {
        // Swaps the refresh item for a progress layout; if the menu is not built yet the flag
        // defers it to onCreateOptionsMenu, and onSaveInstanceState keeps the flag across
        // rotation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a pending spinner is not shown later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the list position and the playlist state in the activity preferences.
     */
    private void saveListPosition() {
        // Saves the first fully visible row; NO_POSITION, such as with an empty list, is stored as
        // 0, and setupPlaylistAdapter scrolls back to this row.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences is this activity's own file, separate from the
            // SHARED_PREFERENCES_NAME file that holds the modes.
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, position);
                    if (playlist != null) {
                        // Also records the playback state name and current index; playbackState
                        // must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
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
     * Updates the playlist adapter.
     */
    private void setupPlaylistAdapter() {
        // The first call creates the adapter and later calls only swap its playlist, so the
        // RecyclerView keeps a single adapter instance.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed for several roles, being a Context and implementing both
                // PlaylistAdapter listener interfaces.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio318446));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position saved by saveListPosition, or the top when none was
            // saved.
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isServiceSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another playlist;
                // for example a service paused on this same playlist does not restart from track
                // 0.
                if (audioService.isStopped() || audioService.isPaused() && !isServiceSamePlaylist) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Initiates asynchronous task to save generated playlist.
     */
    private void savePlaylist() {
        // The activity's playlist is placed in the manager through setCurrentPlaylist before the
        // SAVE intent starts, and the file name matches the one loadPlaylist reads.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.action.SAVE", null,
                this, Audio318446_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.PlaylistManager.extra.FILENAME", "Audio318446_playlist.json");
        Audio318446_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Indicates whether the cached file of an item exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache service and a non-empty address, then checks that the file exists at
        // the path the cache service assigns to that address.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing is shown when the sound was set
            } else if ("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Gives the display name for a type; anything other than the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows a toast, and success hands item, folder and type
     * to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // make sure external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // make sure we have the playlist
            if (playlist != null) {

                // get the playlist item and make sure it's valid
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with the
                    // type name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        // set the item as the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this screen's playlist, so playback
         * started elsewhere does not disturb this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // ignore intents if playlist is not playing
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                    // The STATE extra must carry a PlaybackState name; valueOf throws for a
                    // missing or unknown value.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button ahead of playback and
                        // resets the bar and label to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets time and buttons and blanks the title, unless the title
                        // already reads the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the new duration and
                            // restarts the once-per-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the blink; only Preparing, Stopped and Playing stop it
                        // again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so row indicators follow the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps074.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string; while stopped, any real text is
                    // replaced by "" unless the title already reads no-track, matching the Stopped
                    // branch above.
                    if (newStatusText == null || newStatusText.length() == 0) {
                        newStatusText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newStatusText = "";
                            }
                        }
                    }
                    setTrackTitle(newStatusText);
                } else if (!"com.E.L.I.lab.dev3939.andapps074.broadcast.TRACK_CHANGED".equals(action)
                        && "com.E.L.I.lab.dev3939.andapps074.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system settings screen, the permission is checked again; if granted,
        // the stored request continues to the storage step, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super still runs for every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set up in super.onCreate, so views are looked up only after it returns.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio318446_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All transport and indicator buttons report to onClick.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // A fixed-size list with a vertical LinearLayoutManager; layoutManager is what
        // saveListPosition and setupPlaylistAdapter use.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppThemeHelper.getThemeColor(this);
        }

        // restore the track info state
        boolean trackInfoPending;
        // Restores the track info dialog's content, the last failed stream address and the
        // progress flags that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Pending means a metadata lookup was under way or the dialog was open when the state
            // was saved.
            trackInfoPending = gettingTrackItem != null || wasShowingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Reset on each creation, so a refresh flag never carries over from an earlier instance.
        needsPlaylistRefresh = false;

        // load or build the playlist
        if (!Audio318446_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio318446_track_types,
                    R.array.Audio318446_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; with the track info dialog open or pending, 0 accepts a
                // saved playlist of any age.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the bundled arrays, with the
                // same id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio318446/playlist_799648_57219_318446";
                Playlist.PlaylistExpander tracksBuilder = builder.loadResources(this, R.array.Audio318446_track_files,
                        R.array.Audio318446_track_titles,
                        R.array.Audio318446_track_descriptions,
                        R.array.Audio318446_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // With the manager already busy, a fresh launch still works out the expandable flags,
            // and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio318446_track_types,
                        R.array.Audio318446_track_files);
            }
            if (Audio318446_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // The first tint comes from the toolbar theme; onToolbarSwatchReady may tint again later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog
        // runs on every showDialog and refreshes the content.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not reopened
                        // after rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog; with no task running, the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its icon when shareMenuAllowed is set,
        // and removed otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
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
        // The refresh item is kept only when the playlist is expandable, and a spinner deferred by
        // showRefreshProgress starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink, cancels any metadata lookup and drops the service reference; the
        // unbinding itself already happened in onStop.
        super.onDestroy();
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so setupPlaylistAdapter returns to it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are reported unhandled and passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.share: {
                // With a prepared service the text comes from the service's now-playing text,
                // unless it is empty or no-track, plus the stream address; otherwise it comes from
                // the local current item through getNowPlayingText.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        // For example now-playing text "Song" on a stream gives listening_to with
                        // "Song", then a space, then the item's address.
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name.
                String postText = text.length() == 0
                        ? getString(R.string.listening_to, AppThemeHelper.getAppName(this, accentColor))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Both shuffle items change the mode but return false, so the superclass still
                // receives the selection.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on each pause; retainingInstance is cleared here and set
        // again only if onRetainCustomNonConfigurationInstance runs afterwards.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info views on each showing; each section below is shown with its heading
        // and divider only when its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                // stream status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                // description, restoring the scroll position
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView has
                        // measured content to scroll through.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item kind: stream metadata for live streams, an asset descriptor
            // for bundled assets, and a file task for other addresses.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose address failed before goes straight to the dialog with
                    // the empty metadata instance.
                    if (hasNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(new TrackInfoTask.TrackInfoTaskCallback() {
                            @Override
                            public void onPreExecute(AudioItem audioItem) {
                            }

                            @Override
                            public void onPostExecute(AudioItem audioItem, StreamMetadata metadata) {
                                // An empty result records the address as bad, so the next request
                                // for it skips the network.
                                if (metadata == StreamMetadata.empty()) lastBadHtml = item.uri;
                                new Audio318446_StreamInfoListener(Audio318446.this, item).onResult(metadata);
                            }

                            @Override
                            public void onCancelled(AudioItem audioItem) {
                            }
                        });
                        // Kept in trackInfoTask so that cancelling the progress dialog or
                        // onDestroy can cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.gettingTrackItem = item;
                    FileTrackInfoTask.FileTrackInfoTaskCallback listener = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
                        @Override
                        public void onPreExecute(AudioItem audioItem) {
                        }

                        @Override
                        public void onPostExecute(AudioItem audioItem, FileMetadata trackInfo) {
                            new Audio318446_FileInfoCallback(Audio318446.this, item).onTrackInfo(trackInfo);
                        }

                        @Override
                        public void onCancelled(AudioItem audioItem) {
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and address "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the address alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset fails to open, the lookup state is cleared and the
                            // dialog is still shown, with no metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask urlTask = new FileTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the persisted shuffle and repeat modes before each
        // display, so the menu matches the indicator icons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Any repeat mode outside the three known ones checks the off item.
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request was interrupted, which counts as denied; the
        // track comes from pendingTrackIndex, stored when the request began.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex supplies the track index that was stored when the
                    // request started.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared on every result, granted, denied or unknown.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed: EXPANDED status expands again, SAVED reloads
        // files up to a day old, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showAdsWhenReady();
            PlaylistStatus status = Audio318446_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes under the same keys onCreate reads; the dialog's scroll offset is read from the
        // live view only while it is showing.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        // The player type is read from preferences on each start.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bind the audio service
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding, so playTrack does not bind again and onStop unbinds
            // even if the connection has not yet arrived.
            serviceStartRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so each start registers exactly one.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps074.Audio318446.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service has not connected yet the seek bar is disabled here, and
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio318446_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            // Unbinds when binding was only requested as well, so a connection still in flight is
            // released.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        // Cached views are dropped so the next start looks them up again and the title is
        // rewritten.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Updates the caching state of the playlist items in the background.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * All activity state is read through this field, so it must be set before the task runs.
         */
        Audio318446 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed: saved entries whose file is gone are marked
            // unsaved, queued ones are downloaded when auto-download is on, and playing or
            // streaming marks move to the item the service is actually playing.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheReadable = CachePreferences.isSaveEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one; isCurrent is acted on below only together with
                    // isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for every item, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // mark missing cached files as not downloaded
                                if (cacheItem.saved && !(cacheReadable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its mark
                            // unchanged.
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-file check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).saved
                                    && !(cacheReadable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed here; the list is redrawn only when the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
