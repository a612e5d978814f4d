/*
 * Runs the three track-info tasks end to end and checks the metadata they hand to their callbacks.
 * Stream tasks talk to a local HttpServer started by serve, which can answer both a status page
 * and an ICY stream; the file and asset tasks read tags primed into ShadowMediaMetadataRetriever.
 * Every callback writes its metadata into the shared result field. finish waits for the background
 * work, then runs the main looper so that onPostExecute has set result before it is read.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** The track-info tasks Audio319140 runs for its dialog 3, each with the callback it passes. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Set by serve and stopped after each test, so each test has its own server.
     */
    private HttpServer server;
    /**
     * Written by the callbacks' onPostExecute on the main looper and read by finish.
     */
    private Object result;

    /** A stream server on 127.0.0.1; the status page only when statusPage is given. */
    private String serve(String statusPage) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (statusPage != null) {
            // The task is given only the /live URL, yet the status test reads this page, so the
            // task finds /7.html from that address.
            server.createContext("/7.html", exchange -> {
                byte[] body = statusPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.createContext("/live", exchange -> {
            // The metadata interval header is sent only when the client asks for it with
            // Icy-MetaData set to 1.
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("icy-br", "64");
            if (icy) exchange.getResponseHeaders().add("icy-metaint", "8");
            exchange.sendResponseHeaders(200, 0);
            byte[] meta = new byte[32];
            byte[] title = "StreamTitle='Band - Tune';".getBytes("UTF-8");
            System.arraycopy(title, 0, meta, 0, title.length);
            // With an interval of 8, the body is 8 audio bytes, then a length byte of 2 (2 × 16 =
            // 32 bytes), then the 32-byte block holding StreamTitle padded with zeros.
            exchange.getResponseBody().write(new byte[8]);
            exchange.getResponseBody().write(2);
            exchange.getResponseBody().write(meta);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Waits for the executed task and delivers its result on the main looper, as the app's would be. */
    private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, SECONDS);
        // onPostExecute is posted to the main looper. Idling it runs the callback, so result holds
        // this task's metadata and not a previous one's.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private StreamMetadata stream(String url) throws Exception {
        return (StreamMetadata) finish(new StreamTrackInfoTask(new TrackInfoTask.TrackInfoTaskCallback() {
            public void onPreExecute(AudioItem item) {}
            public void onPostExecute(AudioItem item, StreamMetadata metadata) { result = metadata; }
            public void onCancelled(AudioItem item) {}
        }).execute(url));
    }

    private final FileTrackInfoTask.FileTrackInfoTaskCallback fileCallback = new FileTrackInfoTask.FileTrackInfoTaskCallback() {
        public void onPreExecute(AudioItem item) {}
        public void onPostExecute(AudioItem item, FileMetadata metadata) { result = metadata; }
        public void onCancelled(AudioItem item) {}
    };

    private static String tags(FileMetadata m) {
        // String concatenation turns a missing tag into "null", as the asset test expects.
        return m.title + "|" + m.artist + "|" + m.album + "|" + m.year;
    }

    @Test
    public void streamInfoComesFromTheStatusPage() throws Exception {
        StreamMetadata m = stream(serve("<html><body>3,1,9,100,5,128,Simon &amp; Co - Song, Part 2</body></html>"));
        // The page's fields map in order: 3 current listeners, 1 status, 9 peak, 100 max, 5
        // unique, 128 bitrate, then the title with &amp; decoded and its inner comma kept.
        assertEquals("1 3 5 9 100 128 Simon & Co - Song, Part 2", m.status + " " + m.currentListeners + " "
                + m.uniqueListeners + " " + m.peakListeners + " " + m.maxListeners + " " + m.bitrate + " " + m.getSongTitle());
    }

    @Test
    public void withoutStatusPageTheIcyResponseServesAndADeadServerGivesEmpty() throws Exception {
        String url = serve(null);
        StreamMetadata m = stream(url);
        // Bitrate 64 comes from the icy-br header and the title from the metadata block.
        assertEquals("1 64 Band - Tune", m.status + " " + m.bitrate + " " + m.getSongTitle());
        server.stop(0);
        // Once the server has stopped, the task yields the shared empty instance rather than a new
        // object.
        assertSame(StreamMetadata.empty(), stream(url));
    }

    @Test
    public void fileTaskReadsTheTags() throws Exception {
        String uri = "http://radio.example.com/song.mp3";
        // The shadow answers tags by data-source key, which here is the URL string.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Song|Artist|Album|1999", tags((FileMetadata) finish(new FileTrackInfoTask(fileCallback).execute(uri))));
    }

    @Test
    public void assetTaskReadsTheTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
        // Built from the same descriptor, offset and length that the task receives, so the primed
        // tags match the source it opens.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Artist and album were not primed, so they come back null.
        assertEquals("Tone|null|null|2020", tags((FileMetadata) finish(new AssetTrackInfoTask(fileCallback).execute(fd))));
    }
}
