/*
 * The constructor sets the player's duration, starts the local station server, points the http
 * proxy properties at it and creates AudioService, all before any screen exists. Any bind
 * therefore reaches that one instance, kept in running. service caches one controller per class
 * name, so recorded starts and binds share instances. run is the loop everything waits on: it
 * replays recorded starts, idles the main looper and ends only after a run of quiet rounds with
 * its condition true. close must be called after each use, or later code keeps sending http
 * through the stopped server's port.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the host's part for the app under Robolectric, and no more: it starts a screen as the
 * launcher does, hands each service start the app records to the real declared service, maps a
 * bind to the real service's binder, and lets Robolectric's MediaPlayer know every track (one
 * minute long). The radio station that the track arrays name (radio.example.com) is a server on
 * 127.0.0.1, reached through the http proxy setting: it serves the station's .pls playlist, its
 * Shoutcast status page and its jingle.
 */
final class Host implements AutoCloseable {

    /**
     * Same package prefix the app's intent and extra names use.
     */
    static final String P = "com.E.L.I.lab.dev3939.andapps074.";
    static final String STATION = "http://radio.example.com/live";
    /** The bytes of the station's jingle, a track that can be downloaded. */
    static final String JINGLE = "RIFF jingle bytes";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, which is what a recorded intent's ComponentName gives, so run can find
     * the controller for each start.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final HttpServer radio;
    private int startId;

    Host() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Port 0 lets the system pick a free port; it is read back for the proxy setting below.
        radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radio.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path ending in .pls gets a one-entry playlist naming STATION; the screen test
            // expects its title and a bitrate of 128 to be read from the /7.html body; any other
            // path yields null and a 404.
            String body = path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=1\nFile1=" + STATION + "\n"
                    : path.equals("/7.html") ? "<html><body>5,1,9,100,4,128,Song of the Hour</body></html>"
                    : path.equals("/jingle.wav") ? JINGLE : null;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/plain");
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body (0 would mean chunked), so the 404
            // is sent with an empty response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        radio.start();
        // The app's URLs name the station's own host; as the proxy, the local server receives them
        // with their full URI, and only the path is matched.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(radio.getAddress().getPort()));
        Intent bind = new Intent(app, AudioService.class);
        // Creating the service here means its binder is mapped before any screen calls
        // bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class, bind).onBind(bind));
    }

    @Override
    public void close() {
        radio.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the screen from its launcher entry, then runs the app until it is quiet. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        // If several entries match, the last one wins; if none do, launch stays null and the
        // assertion below fails.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                launch = new Intent(launcher).setClassName(app, info.activityInfo.name);
            }
        }
        assertTrue(screen.getName() + " has no launcher entry", launch != null);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        // A condition that is always true means run waits only for the app to go quiet.
        run(() -> true);
        return controller;
    }

    /** The running instance of a service, created with the intent when it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type, Intent intent) {
        ServiceController<?> c = running.get(type.getName());
        if (c == null) {
            // create() runs onCreate once; later calls reuse this controller and ignore their
            // intent.
            running.put(type.getName(), c = Robolectric.buildService(type, intent).create());
        }
        return (T) c.get();
    }

    /** Hands each recorded service start to its service and runs the main looper, until done holds and all is quiet. */
    void run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Stops only when 20 consecutive rounds were quiet and done holds; done is checked each
        // round, so it may turn true while counting.
        while (quiet < 20 || !done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            boolean busy = false;
            // The update clause runs after each handled intent, so busy is true whenever at least
            // one start was replayed.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.get(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
            }
            // Work still queued on the main looper also counts as busy, even before this round's
            // idle runs it.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                // The short sleep gives other threads, such as the local server's handler, time to
                // progress between rounds; 20 rounds take at least 100 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
