/*
 * Drives the real AudioService under Robolectric the way a screen would. bind registers the
 * service's own binder for bindService, catches the instance in the connection and hands it a
 * playlist built from bare file names. send records a startService call and replays every recorded
 * start through the ServiceController with a rising start id. states drains the STATE_CHANGED
 * broadcasts seen so far. The media player shadow reports every track as 1000 ms long and throws
 * for BROKEN, so the end-of-track and error paths run without real audio. bind must run before
 * send, because send uses the controller and service that bind sets.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.E.L.I.lab.dev3939.andapps074.Playlist.RepeatMode;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every action, extra and broadcast name the service uses; a name built from it with
     * a wrong suffix just finds nothing, so extras read back as defaults.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps074.";
    private static final String BROKEN = "http://radio.example.com/broken.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented for each replayed start, so successive startCommand calls get ids 1, 2, 3 and so
     * on across the whole test.
     */
    private int startId;

    /** The host's part: the player knows every track as 1 s long, but cannot open BROKEN. */
    @Before
    public void setUp() {
        // The first argument is the duration (1000 ms), which the repeat test's 1100 ms idle must
        // exceed; the second is Robolectric's preparation delay, 0, so preparing completes as soon
        // as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
    }

    /** Binds as a screen does, with the host mapping the bind to the real service, and hands it the playlist. */
    private Playlist bind(String... files) {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Registering the mapping before bindService makes the shadow deliver the binder that the
        // controller's own instance returned from onBind, not a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), controller.get().onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Dereferencing serviceReference yields the instance the controller created, so
                // direct calls and replayed start commands act on one service.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The shadow posts onServiceConnected to the main looper; without this idle, service is
        // still null on the lines below.
        idle();
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; ++i)
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        // The same array serves as files, titles and descriptions, so each item's title equals its
        // uri.
        Playlist playlist = new Playlist.PlaylistExpander("p", "P").expand(files, files, files, types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    /** Starts the service as a screen does; the host hands the recorded intent to the service. */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 0));
        // getNextStartedService is polled on every pass, so any start recorded while a command is
        // handled is replayed in the same call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            controller.withIntent(i).startCommand(0, ++startId);
        // Lets posted player callbacks, such as prepared and completion, run so their broadcasts
        // exist before the caller asserts.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String name) {
        // Only broadcasts carrying CATEGORY_DEFAULT count; an intent with the same action but no
        // category is ignored.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals(P + "broadcast." + name)
                && i.hasCategory(Intent.CATEGORY_DEFAULT)).collect(Collectors.toList());
    }

    private List<String> states() {
        List<String> states = broadcasts("STATE_CHANGED").stream().map(i -> i.getStringExtra(P + "extra.STATE")).collect(Collectors.toList());
        // Clearing makes each call return only the states since the previous call; a bare states()
        // call just discards the earlier ones.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void playStartsTheTrackAtTheIndex() {
        Playlist playlist = bind("track1.wav", "track2.wav");
        send(service.getPlayAction(), 1);
        // Captured before states() clears the recorded broadcasts, so the loop below still has
        // these intents.
        List<Intent> changes = broadcasts("STATE_CHANGED");
        assertEquals(asList("Preparing", "Playing"), states());
        for (Intent change : changes)
            assertEquals("track2.wav", change.<AudioItem>getParcelableExtra(P + "extra.CURRENT_ITEM").uri);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void controlsPauseResumeSeekMoveAndStop() {
        Playlist playlist = bind("track1.wav", "track2.wav", "track1.wav");
        send(service.getPlayAction(), 0);
        // Discards Preparing and Playing from the first play, so the next assertion sees only the
        // pause and the resume.
        states();
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        assertEquals(asList("Paused", "Playing"), states());

        service.seekTo(500);
        idle();
        // The broadcast list was last cleared by states(), so index 0 is the first position change
        // from this seek.
        assertEquals(500, broadcasts("POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        // Each move, 0→1→2 and then 2→1, yields a Preparing and Playing pair: six states in all.
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());

        send(service.getStopAction(), 0);
        assertEquals(asList("Stopped"), states());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = bind("track1.wav", "track2.wav");
        // Rows are looked up by RepeatMode ordinal, so reordering the enum's constants changes
        // which row each mode is checked against.
        int[][] expected = {{1, 1}, {0, 0}, {1, 0}}; // per mode: index played, then index after the end (OFF: stopped)
        for (RepeatMode mode : RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), expected[mode.ordinal()][0]);
            states();
            // 1100 ms passes the 1000 ms track length set in setUp, so the track ends exactly
            // once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(mode.toString(), mode == RepeatMode.OFF ? asList("Stopped") : asList("Preparing", "Playing"), states());
            assertEquals(expected[mode.ordinal()][1], playlist.getCurrentIndex());
            // Stopping between modes makes the next play begin again from Preparing.
            send(service.getStopAction(), 0);
        }
    }

    @Test
    public void aTrackThePlayerCannotOpenEndsInError() {
        bind("track1.wav", BROKEN);
        send(service.getPlayAction(), 1);
        // The IOException registered in setUp for BROKEN is what makes preparing fail here.
        assertEquals("Unable to play " + BROKEN, broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(asList("Stopped"), states());
        assertTrue(service.isStopped());
    }
}
