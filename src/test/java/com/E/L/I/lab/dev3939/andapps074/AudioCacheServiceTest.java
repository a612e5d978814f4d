/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server. Robolectric
 * records startService calls instead of running them, so host() stands in for the system. It
 * creates each service once, feeds it the recorded intents with rising start ids and idles the
 * main looper until a condition holds. The tests check state through the service's public methods
 * and through its broadcasts, filtered by action. The server's answer depends on the request path,
 * so each test picks its case by file name.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState.CANCELLED;
import static com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState.DOWNLOADED;
import static com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState.DOWNLOADING;
import static com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState.ERROR;
import static com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState.NONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.E.L.I.lab.dev3939.andapps074.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action and extra name the service uses.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps074.";
    /**
     * The bytes the server sends; tests compare the cached file against them.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so later starts reach the same instance; removing an entry
     * makes the next start build a new one.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Counted down once, by a test or tearDown; until then slow responses stay open after their
     * first bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Rising ids passed to startCommand, never reused within a test.
     */
    private int startId;

    /** Serves AUDIO as audio/mpeg; *.html as text/html, missing* as 404, slow* holds the rest until released. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Length 0 makes the server use chunked encoding, so a slow response can send more
            // later; other paths declare exactly AUDIO.length bytes. Missing paths still send the
            // body, but with 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 0 : AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            out.flush();
            try {
                // Once released, a slow response sends AUDIO again, 16 bytes in all; after 10 s
                // without release it ends after the first 8.
                if (slow && release.await(10, TimeUnit.SECONDS))
                    out.write(AUDIO);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A thread pool keeps a held slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any held slow response before stopping with no delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the cache service as the screens do. */
    private void send(String action, String extra, String value) {
        // An explicit component and an action, so the recorded intent names the service class that
        // host() builds.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
    }

    /** Plays the host: hands each recorded service start to the running (or a new) real service and runs the main looper, until done holds. */
    private void host(BooleanSupplier done) throws Exception {
        // Ten-second deadline shared by all passes of one call.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Checked before each pass, so a condition that never holds fails the test instead of
            // hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                ServiceController<?> c = running.get(name);
                if (c == null)
                    running.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                // Calls onStartCommand directly with flags 0, as the system would for a first
                // delivery.
                c.withIntent(i).startCommand(0, ++startId);
            }
            // Runs whatever the service's other threads have posted to the main thread, including
            // the work behind its broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives worker threads time between checks.
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    private CacheItemState status(String uri) {
        // Before the first start there is no service instance, which counts as NONE.
        return running.containsKey(AudioCacheService.class.getName()) ? cache().getStatus(uri) : NONE;
    }

    private List<Intent> broadcasts(String action) {
        // Copied first: a service's worker thread may send one meanwhile.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
    }

    private String download(String name) throws Exception {
        String uri = url(name);
        send("DOWNLOAD", "FROM_URI", uri);
        // Returns only once the service reports DOWNLOADED.
        host(() -> status(uri) == DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolderOnce() throws Exception {
        String uri = download("a.mp3");
        File file = new File(cache().getFilePath(uri));
        assertEquals(cache().getCacheDirPath(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts("AudioCache.broadcast.STATUS_CHANGE").stream()
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList()));
        assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADED").size());

        send("DOWNLOAD", "FROM_URI", uri);
        // A second DOWNLOAD of a cached uri must answer ALREADY_IN_CACHE, exactly once.
        host(() -> broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").size() == 1);
    }

    @Test
    public void rejectedContentTypeAndMissingTrackEndInError() throws Exception {
        for (String name : asList("page.html", "missing.mp3")) {
            String uri = url(name);
            send("DOWNLOAD", "FROM_URI", uri);
            host(() -> status(uri) == ERROR);
            Intent error = broadcasts("AudioCache.broadcast.ERROR").get(0);
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            // A failed download leaves no file behind.
            assertFalse(new File(cache().getFilePath(uri)).exists());
            // Cleared so get(0) in the next pass finds that pass's error.
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // Waits until the file exists, so the cancel hits a download in progress rather than a
        // queued one.
        host(() -> status(uri) == DOWNLOADING && new File(cache().getFilePath(uri)).exists());
        cache().cancelDownload(uri);
        host(() -> status(uri) == CANCELLED);
        // Letting the held response finish checks that late bytes neither keep the file nor change
        // the CANCELLED status.
        release.countDown();
        host(() -> !new File(cache().getFilePath(uri)).exists());
        // Lets the downloader's worker finish all it has queued, then delivers what it sent.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        // An always-true condition makes exactly one pass, handing on any starts and posts the
        // idling produced.
        host(() -> true);
        assertEquals(CANCELLED, status(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("a.mp3");
        File file = new File(cache().getFilePath(uri));
        send("DELETE", "FROM_URI", uri);
        host(() -> broadcasts("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));

        // The service may be gone before the delete finishes.
        uri = download("b.mp3");
        File second = new File(cache().getFilePath(uri));
        cache().delete(uri);
        // Destroyed right after delete and before host runs any posted work, so the delete has to
        // finish without this instance.
        running.remove(AudioCacheService.class.getName()).destroy();
        host(() -> !second.exists());
        // Two DELETED broadcasts in all: one from the first delete and one from this.
        host(() -> broadcasts("AudioCache.broadcast.DELETED").size() == 2);
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() throws Exception {
        String uri = download("a.mp3");
        String path = cache().getFilePath(uri);
        // Writes the cache's entries to the named file, which a later load reads back.
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        host(() -> broadcasts("AudioCache.broadcast.SAVED").size() == 1);
        running.remove(AudioCacheService.class.getName()).destroy();

        // Starts a new instance, since the old one was removed, so the entries can only come from
        // the saved file.
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        host(() -> broadcasts("AudioCache.broadcast.LOADED").size() == 1);
        assertTrue(cache().isCached(uri));
        // The loaded entry points at the same file the first instance wrote.
        assertEquals(path, cache().getFilePath(uri));
    }
}
