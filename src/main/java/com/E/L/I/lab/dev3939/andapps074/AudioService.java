/*
 * Service that owns at most one MediaPlayer at a time and a PlaybackState that goes from Stopped
 * to Preparing to Playing, between Playing and Paused, and back to Stopped. Commands arrive
 * through onStartCommand. playTrack opens a track, and prepareAsync hands control to onPrepared,
 * onCompletion or onError. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it. The playlist decides which index comes next; the service only
 * follows getCurrentIndex after advance or previous returns true.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.E.L.I.lab.dev3939.andapps074.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps074.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps074.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, one MediaPlayer per track. Screens bind it
 * (action audio.action.START) to read its state and drive it with the intents whose actions it
 * names (getPlayAction() ...); every change goes out as a broadcast of category DEFAULT.
 * Next, previous and the end of a track follow the playlist's shuffle and repeat rules.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Track index PLAY starts at when its intent names none. */
    public int startIndex;
    /** Set by the screens as they hand over a playlist; none turns it on, and nothing plays on its own. */
    private boolean autoPlay;
    /**
     * Shared with the screens by reference; its current index, repeat and shuffle modes and
     * playbackState are read and written here.
     */
    private Playlist playlist;
    /**
     * Null while stopped and between release and the next playTrack; calls on it are guarded by
     * isPrepared or by the state checks in onStartCommand.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the data source is the uri itself rather than an asset or a cached file; it is
     * reset at the start of each playTrack.
     */
    private boolean streaming;
    /** PlayerType ordinal of the last command, echoed in STATE_CHANGED */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A command without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", playerType);

        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.extra.TRACK_INDEX", startIndex);
            if (playlist != null && playlist.isValidIndex(index)) {
                // If the track is the same and paused, the open player resumes. If it is the same
                // while Preparing or Playing, nothing happens. Any other track, or the same one
                // when stopped, is opened anew. Example: PLAY for the index already playing does
                // nothing, so the track does not restart.
                boolean sameTrack = AudioItem.areSame(currentItem, playlist.getItem(index));
                if (sameTrack && state == PlaybackState.Paused) {
                    playlist.setCurrentIndex(index);
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else if (!sameTrack || state == PlaybackState.Stopped) {
                    playTrack(index);
                }
            }
        } else if (action.equals(getPauseAction())) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // getCurrentIndex is read right after a true result, so advance must have moved the
            // playlist's index by then; a false result leaves playback as it is.
            if (playlist != null && playlist.advance(AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means the service is not restarted with a null intent after its process
        // is killed, so onStartCommand only sees real commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released, but no STATE_CHANGED broadcast is sent.
        release();
    }

    public String getPlayAction() {
        return "com.E.L.I.lab.dev3939.andapps074.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.E.L.I.lab.dev3939.andapps074.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.E.L.I.lab.dev3939.andapps074.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.E.L.I.lab.dev3939.andapps074.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.E.L.I.lab.dev3939.andapps074.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track playing goes on; the new playlist's tracks play from the next command on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return true while the player has the track open: playing or paused */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** @return true if the current track is played from the network rather than a local file */
    public boolean isStreaming() {
        return streaming;
    }

    /** @return the track last played, or null before the first */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the current track's title (its uri when it has none); "" before the first */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // Example: a title of "" falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** @return the position in milliseconds; -1 when no track is open */
    public int getCurrentPosition() {
        // The player is queried only while a track is open, since it is null or unprepared
        // otherwise.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** @return the track's length in milliseconds; -1 when no track is open */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /** The new position goes out as POSITION_CHANGED once the player has moved. */
    public void seekTo(int position) {
        if (isPrepared())
            mediaPlayer.seekTo(position);
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Opens the track at index with a new player and prepares it; it starts once prepared.
     * Assets are read from the playlist's folder, a downloaded copy in the cache folder is played
     * from there, anything else is streamed from its uri.
     */
    private void playTrack(int index) {
        // The previous player is released first, so at most one player exists.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED goes out before the source is opened, so screens hear of the new track
        // even if opening it then fails.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder the uri itself is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                // The offset and length are needed because an asset descriptor points into the app
                // package, not at a file of its own.
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A new AudioCacheMap is made only to compute the path; its entries are not
                // consulted, only whether the file exists.
                File cached = new File(new AudioCacheMap().getFileName(currentItem.uri));
                // Example: a REMOTE item with a downloaded copy plays the file and streaming stays
                // false, while a STREAM item always plays from its uri.
                streaming = currentItem.type.isLiveStream() || !cached.exists();
                mediaPlayer.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            // Until onPrepared moves the state to Playing, isPrepared is false and position,
            // duration and seek requests are ignored.
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.E.L.I.lab.dev3939.andapps074.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source, including a missing asset, ends in Stopped with an
            // ERROR broadcast naming the track.
            fail();
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Stops, then tells the screens which track could not be played. */
    private void fail() {
        // getNowPlayingText is read after stop, which keeps currentItem, so the message still
        // names the track that failed.
        stop();
        sendBroadcast(broadcast("ERROR").putExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    /** The playlist carries the state too, so the screens' rows show it. */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null)
            playlist.playbackState = state;
        // Receivers get the current item and the last PLAYER_TYPE along with each state.
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE", state.name())
                .putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PLAYER_TYPE", playerType)
                .putExtra("com.E.L.I.lab.dev3939.andapps074.extra.CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The player reports prepared only after prepareAsync, so this is where playback actually
        // begins.
        player.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS wraps after the last; otherwise the end stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.advance(AdvanceReason.END_OF_TRACK))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    /** Returning true keeps the player from also reporting the track as completed. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // The position is read back from the player, so it shows where the seek actually landed.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.E.L.I.lab.dev3939.andapps074.extra.SEEK_POSITION",
                player.getCurrentPosition()));
    }
}
