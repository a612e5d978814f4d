/*
 * Runs every test once for each activity the manifest declares, found by a regex over the manifest
 * text. Before each test, the matching manager's static playlist is cleared by reflection, a new
 * Host is made and the screen is launched; the test waits until the list shows four rows. Tests
 * drive the screen through clicks, menu items, the seek bar's listener and row context menus, then
 * call host.run to let service starts, broadcasts and server replies settle. They check service
 * state, the manager's broadcasts, saved files and dialogs. host is closed after every test so
 * that the proxy settings and the server end.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of each playlist screen the manifest declares, each from its launcher start, with the host playing its part. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final String name;
    private final Class<? extends Activity> type;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService service;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        // Matches only android:name values that begin with "." and directly follow "<activity"; an
        // activity declared with a full class name, or with another attribute first, is not
        // tested.
        Matcher activity = Pattern.compile("<activity\\s+android:name=\"\\.(\\w+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        while (activity.find())
            screens.add(new Object[] {activity.group(1)});
        return screens;
    }

    public PlaylistScreenTest(String name) throws Exception {
        this.name = name;
        // The manifest name is resolved under the app package; if no such Activity class exists,
        // the test fails to construct.
        this.type = Class.forName(Host.P + name).asSubclass(Activity.class);
    }

    @Before
    public void start() throws Exception {
        // Each screen X has a manager class X_PlaylistManager; its static setPlaylist or
        // setCurrentPlaylist is called with null so a playlist left by an earlier test is not
        // reused.
        Class<?> manager = Class.forName(Host.P + name + "_PlaylistManager");
        for (java.lang.reflect.Method m : manager.getMethods())
            if (m.getName().matches("set(Current)?Playlist"))
                m.invoke(null, (Object) null);
        host = new Host();
        controller = host.start(type);
        screen = controller.get();
        // Host's constructor already created AudioService, so the cached instance comes back and
        // the null intent is never used.
        service = host.service(AudioService.class, null);
        // Four rows, one for each entry in the track arrays.
        host.run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    @After
    public void stop() {
        host.close();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run(() -> true);
    }

    /** The manager's broadcasts since the last call, once there are at least count of them. */
    private List<String> managerBroadcasts(int count) {
        List<String> names = new ArrayList<>();
        host.run(() -> {
            names.clear();
            // names is rebuilt from a copy of the recorded broadcasts each round, so it always
            // holds the complete current list.
            for (Intent i : new ArrayList<>(shadowOf(host.app).getBroadcastIntents()))
                if (i.getAction().startsWith(Host.P + name + ".PlaylistManager.broadcast."))
                    names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            // Reaching count satisfies run's condition, but run still waits until the app is
            // quiet.
            return names.size() >= count;
        });
        shadowOf(host.app).clearBroadcastIntents();
        return names;
    }

    @Test
    public void playlistComesThroughItsManagerAndRefreshExpandsItAgain() {
        // On a first start no saved file exists, so loading fails, and the screen expands and then
        // saves.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(3));
        assertEquals(Host.STATION, service.getPlaylist().getUri(stream()));
        assertTrue(new File(host.app.getFilesDir(), name + "_playlist.json").isFile());

        controller.pause().stop().destroy();
        // Destroying the screen makes the manager save the playlist again.
        assertEquals(asList("PLAYLIST_SAVED"), managerBroadcasts(1));
        screen = host.start(type).get();
        // A restart loads the file saved before and then saves again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts(2));
        assertEquals(4, list().getAdapter().getItemCount());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(2));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run(() -> service.isPlaying());
        assertEquals(service.getPlaylist().getItem(1).uri, service.getCurrentItem().uri);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        // "1:00" is Host's 60000 ms track duration.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true), at progress 30000, which the
        // service takes as 30 s, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run(() -> true);
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(() -> true);
        assertTrue(service.isStopped());
    }

    @Test
    public void pausedTimeStopsBlinkingWhenTheScreenCloses() {
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        int shown = time.getVisibility();
        // Three 500 ms steps with the visibility unchanged show that nothing keeps toggling the
        // time view after destroy.
        for (int tick = 0; tick < 3; ++tick) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(shown, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndPersist() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        host.run(() -> true);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After a destroy and relaunch the service must still report both modes.
        controller.pause().stop().destroy();
        screen = host.start(type).get();
        host.run(() -> list().getAdapter().getItemCount() == 4);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** Opens the row's context menu, as a long press does, and gives the entry with that title; null if there is none. */
    private MenuItem entry(int position, int title) {
        list().scrollToPosition(position);
        // Scrolling only takes effect after layout, and the idle lets the row bind so its view
        // holder is not null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        // createContextMenu asks the row's listeners to fill this menu, as a long press would.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
                entry = menu.getItem(i);
        return entry;
    }

    /** Picks the row's context-menu entry with that title. */
    private void pick(int position, int title) {
        screen.onContextItemSelected(entry(position, title));
        host.run(() -> true);
    }

    /** Picks the row's track-info entry: dialog 3, then dialog 2 with what was read. */
    private String trackInfo(int position) {
        pick(position, R.string.audio_context_menu_track_info);
        // Waits for a dialog whose layout has title_text, that is, the one with the lookup's
        // result.
        host.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Returned as "title|status text" so callers can check either side.
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    private int stream() {
        // Returns the first live-stream item; the loop has no bound, so it assumes the playlist
        // contains one.
        for (int i = 0; ; ++i)
            if (service.getPlaylist().getItem(i).type.isLiveStream())
                return i;
    }

    @Test
    public void trackInfoShowsWhatWasRead() {
        String stream = trackInfo(stream());
        assertTrue(stream, stream.contains("Song of the Hour"));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
        // Dialog 2 is removed so the next lookup builds and shows a fresh one.
        screen.removeDialog(2);
        String asset = trackInfo(0);
        assertTrue(asset, asset.startsWith(service.getPlaylist().getItem(0).title + "|"));
    }

    @Test
    public void trackInfoLookupGoesOnAfterRotation() {
        // The lookup starts, and the screen is recreated before its result can arrive.
        screen.onContextItemSelected(entry(0, R.string.audio_context_menu_track_info));
        screen = controller.recreate().get();
        // The framework shows the lookup's dialog again as the new screen is restored; Robolectric keeps no managed dialogs, so the test does.
        screen.showDialog(3);
        host.run(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && list().getAdapter() != null);
        assertEquals(service.getPlaylist().getItem(0).title,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void downloadFromTheContextMenuCachesTheTrackAndDeleteRemovesIt() throws Exception {
        // With external storage mounted, the download has somewhere to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int jingle = service.getPlaylist().size() - 1;
        // The path the cache map gives for the jingle's uri; the download is complete once the
        // file there has JINGLE's length.
        File file = new File(new AudioCacheMap().getFileName(service.getPlaylist().getUri(jingle)));
        pick(jingle, R.string.audio_context_menu_download);
        host.run(() -> file.isFile() && file.length() == Host.JINGLE.length());
        assertEquals(Host.JINGLE, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        pick(jingle, R.string.audio_context_menu_delete_download);
        host.run(() -> !file.exists());
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsTheCurrentTrack() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run(() -> service.isPlaying());
        // Row 0 is not the current track, so its menu offers none of the controls for the current
        // track.
        for (int title : new int[] {R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_play_from_start})
            assertNull(entry(0, title));
        pick(1, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        // Moving to 30 s first shows that play-from-start really resets the position to 0.
        service.seekTo(30000);
        pick(1, R.string.audio_context_menu_play_from_start);
        assertEquals(0, service.getCurrentPosition());
        pick(1, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
        pick(0, R.string.audio_context_menu_play);
        host.run(() -> service.isPlaying());
        assertEquals(service.getPlaylist().getItem(0).uri, service.getCurrentItem().uri);
    }
}
