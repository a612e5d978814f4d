/*
 * Audio319140's manager is driven synchronously: send records a start and runs it on a fresh
 * IntentService through handleIntent, so all its broadcasts are in when send returns. A local
 * server acts as the http proxy for /live.pls and can hold its answer until release is counted
 * down, which lets the cancel test catch the manager mid-fetch. broadcasts reduces results to
 * "ACTION STATUS" strings and tracks reduces a playlist to "uri TYPE title". The manager's current
 * playlist is static and outlives one request, which expandRequest and the load test set
 * explicitly. The last two tests exercise Playlist building and navigation directly.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Audio319140's playlist manager, sent the requests its screen sends, with its arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.E.L.I.lab.dev3939.andapps074.";
    private static final String FILE = "Audio319140_playlist.json";
    /**
     * After expansion the stream entry holds the File1 address from the served .pls, where the
     * arrays alone still give the .pls address (see arraysBuildAtOnceWithoutExpanding).
     */
    private static final List<String> EXPANDED = asList("track1.wav ASSET Track One",
            "track2.wav ASSET Track Two", "http://radio.example.com/live STREAM Live Radio",
            "http://radio.example.com/jingle.wav REMOTE Station Jingle");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the server's handler when the .pls request arrives, so the cancel test knows
     * the fetch has begun.
     */
    private final CountDownLatch fetching = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because it is set on the test thread and read on the server's handler thread.
     */
    private volatile boolean holdResponse;
    private HttpServer server;

    @Before
    public void serveTheStreamsPlaylist() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.pls", exchange -> {
            fetching.countDown();
            try {
                // Waits at most 10 s, so a test that never releases is only slowed; stopServer
                // also counts release down.
                if (holdResponse) release.await(10, SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=http://radio.example.com/live\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The arrays name the stream's own host; the local server answers for it as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releasing before stopping frees a handler that is still waiting, instead of leaving it
        // to its 10 s timeout.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String action) {
        return new Intent(P + "Audio319140.PlaylistManager.action." + action, null, app,
                Audio319140_PlaylistManager.class);
    }

    /** As Audio319140.expandPlaylist: hands the manager a shell, then asks it to expand and save. */
    private Intent expandRequest() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        // The expand fills this shell, so its id is set before the shell is handed over.
        shell.id = "Audio319140/playlist_799648_57219_319140";
        // The request carries only resource ids and file options; the shell goes to the manager
        // through this static setter.
        Audio319140_PlaylistManager.setCurrentPlaylist(shell.build());
        // Extra names use "PlaylistManager.extra." without the Audio319140 segment, unlike the
        // action names.
        String x = P + "PlaylistManager.extra.";
        return request("EXPAND").putExtra(x + "FILES_RES_ID", R.array.Audio319140_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio319140_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio319140_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio319140_track_types)
                .putExtra(x + "FILENAME", FILE).putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadRequest(String filename, long maxAge) {
        return request("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", filename)
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager as the screen does and hands the recorded intent to it. */
    private void send(Intent intent) {
        app.startService(intent);
        // A new manager instance is built for each request with the recorded intent, and
        // handleIntent runs on the test thread.
        Robolectric.buildIntentService(Audio319140_PlaylistManager.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    /** @return the manager's broadcasts since the last call, as "ACTION STATUS" */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // For example, an action ending in "PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED"; a missing STATUS extra prints as "null".
            sent.add(i.getAction().replaceAll(".*PlaylistManager\\.broadcast\\.", "") + " "
                    + i.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); ++i) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.uri + " " + item.type + " " + item.title);
        }
        return tracks;
    }

    @Test
    public void expandFetchesTheStreamsPlaylistAndSaves() {
        List<String> statuses = new ArrayList<>();
        // The listener appends each value as it is written, so the list records the order of
        // status changes during the single send below.
        app.getSharedPreferences(P + "Audio319140.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener((prefs, key) -> statuses.add(prefs.getString(key, "")));

        send(expandRequest());

        assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
        assertEquals(asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(EXPANDED, tracks(Audio319140_PlaylistManager.getCurrentPlaylist()));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndUnnamed() throws Exception {
        send(expandRequest());
        broadcasts();
        // Clearing the static playlist means the tracks checked after the load can only have come
        // from the saved file.
        Audio319140_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is one day, far older than the file just saved, so it counts as fresh.
        send(loadRequest(FILE, 86400000L));
        assertEquals(asList("PLAYLIST_LOADED null"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Audio319140_PlaylistManager.getStatus(app));
        assertEquals(EXPANDED, tracks(Audio319140_PlaylistManager.getCurrentPlaylist()));

        // Sleeping 20 ms makes the file older than the 10 ms limit of the next load, hence STALE.
        Thread.sleep(20);
        send(loadRequest(FILE, 10L));
        // A file that was never saved gives NOT_FOUND, and an empty name gives ERROR with
        // ERROR_LOADING.
        send(loadRequest("Audio319140_other.json", 86400000L));
        send(loadRequest("", 86400000L));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"),
                broadcasts());
    }

    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception {
        // Makes the server hold its answer after counting down fetching.
        holdResponse = true;
        Intent expand = expandRequest();
        IntentServiceController<Audio319140_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio319140_PlaylistManager.class, expand).create();
        // onHandleIntent runs on its own thread because it blocks in the held fetch, leaving the
        // test thread free to deliver the cancel.
        Thread worker = new Thread(() -> manager.get().onHandleIntent(expand));
        worker.start();
        // Waiting here ensures the cancel lands while the expand is in flight rather than before
        // it starts.
        assertTrue(fetching.await(10, SECONDS));

        app.startService(request("CANCEL"));
        // The cancel goes through onStartCommand on the same instance the worker is using, with
        // start id 2.
        manager.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Released only after the cancel is delivered, so the fetch returns to a manager that has
        // already been cancelled.
        release.countDown();
        worker.join(10000);

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319140_PlaylistManager.getStatus(app));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), broadcasts());
    }

    @Test
    public void cancelBeforeExpandIsReportedOnce() {
        // Two other managers, whose static setters and status readers have different names, are
        // each sent a cancel before an expand; each must report exactly one cancellation
        // broadcast.
        Playlist shell = new Playlist.PlaylistExpander(app).build();
        Audio319061_PlaylistManager.setCurrentPlaylist(shell);
        Audio319061_PlaylistManager first = Robolectric.buildIntentService(Audio319061_PlaylistManager.class).create().get();
        first.onStartCommand(new Intent(P + "Audio319061.PlaylistManager.action.CANCEL"), 0, 1);
        first.onHandleIntent(new Intent(P + "Audio319061.PlaylistManager.action.EXPAND"));
        Audio319142_PlaylistManager.setPlaylist(shell);
        Audio319142_PlaylistManager second = Robolectric.buildIntentService(Audio319142_PlaylistManager.class).create().get();
        second.onStartCommand(new Intent(P + "Audio319142.PlaylistManager.action.CANCEL"), 0, 1);
        second.onHandleIntent(new Intent(P + "Audio319142.PlaylistManager.action.EXPAND"));

        assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319061_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319142_PlaylistManager.getStatus(app));
    }

    @Test
    public void arraysBuildAtOnceWithoutExpanding() {
        Playlist playlist = new Playlist.PlaylistExpander(app).loadResources(app, R.array.Audio319140_track_files,
                R.array.Audio319140_track_titles, R.array.Audio319140_track_descriptions,
                R.array.Audio319140_track_types).build();

        assertEquals(asList("track1.wav ASSET Track One", "track2.wav ASSET Track Two",
                "http://radio.example.com/live.pls STREAM Live Radio",
                "http://radio.example.com/jingle.wav REMOTE Station Jingle"), tracks(playlist));
        assertEquals("A short tone in E", playlist.getItem(1).description);
        assertTrue(Playlist.isExpandable(app, R.array.Audio319140_track_types, R.array.Audio319140_track_files));
        // Titles as files: no remote playlist file among them, so nothing to expand.
        assertFalse(Playlist.isExpandable(app, R.array.Audio319140_track_types, R.array.Audio319140_track_titles));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = new Playlist.PlaylistExpander(app).loadResources(app, R.array.Audio319140_track_files,
                R.array.Audio319140_track_titles, R.array.Audio319140_track_descriptions,
                R.array.Audio319140_track_types).build();
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.END_OF_TRACK;

        int last = playlist.size() - 1;
        playlist.setCurrentIndex(last);
        // With repeat off, an end-of-track advance from the last index returns false, and previous
        // from index 0 returns false and keeps the index.
        assertFalse(playlist.advance(ended));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only at the end of a track: END_OF_TRACK keeps index 0, while MANUAL
        // moves on to 1.
        assertTrue(playlist.advance(ended));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(last);
        // ALL_TRACKS wraps both ways: from the last index to 0, and back from 0 to the last.
        assertTrue(playlist.advance(ended));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Seeded with last because the current index is still last when shuffle runs; each advance
        // must then reach a new index until all have been played.
        Set<Integer> played = new HashSet<>(asList(last));
        while (playlist.advance(ended)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(playlist.size(), played.size());
    }
}
