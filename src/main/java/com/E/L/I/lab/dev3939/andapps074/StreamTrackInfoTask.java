/*
 * Runs in AsyncTask's background thread and never returns null. The status page is tried first,
 * and any failure there yields null: a non-200 answer, a missing body, too few fields or a bad
 * number. That null moves on to an ICY request on the stream itself. The ICY path turns every
 * failure into empty(), so callers compare with empty() to tell "nothing known" from a reading.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's Shoutcast information: first the server's status page /7.html, whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE";
 * without one, the stream's own ICY response (icy-br, and StreamTitle from the in-stream
 * metadata). The result is StreamMetadata.empty() when neither can be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Applies separately to connecting and to reading, for both requests.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /** a status page is a line; more than this is not one (a server may answer with audio) */
    private static final int MAX_PAGE_BYTES = 8192;
    /**
     * DOTALL lets the body span lines; the reluctant group stops at the first </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Reluctant, so the title ends at the first "';": StreamTitle='Artist - Song';StreamUrl='';
     * gives Artist - Song.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    public StreamTrackInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only urls[0] is read; further parameters are ignored.
        StreamMetadata metadata = readStatusPage(urls[0]);
        return metadata != null ? metadata : readIcy(urls[0]);
    }

    /** @return the 7.html line of the stream's server; null when there is none */
    private static StreamMetadata readStatusPage(String streamUrl) {
        try {
            // Shoutcast servers send the page, rather than the stream, to a browser.
            HttpURLConnection connection = HttpDownloader.openConnection(
                    new URL(new URL(streamUrl), "/7.html").toString(), null, "Mozilla/5.0",
                    TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                Matcher body = BODY.matcher(readPage(connection.getInputStream()));
                if (!body.find())
                    return null;
                // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives
                // the title "A, B".
                String[] values = body.group(1).split(",", 7);
                if (values.length < 7)
                    return null;
                StreamMetadata metadata = new StreamMetadata();
                // A field that is not a number throws NumberFormatException, a RuntimeException,
                // so the catch returns null and the ICY request is tried.
                metadata.currentListeners = Integer.parseInt(values[0].trim());
                metadata.status = Integer.parseInt(values[1].trim());
                metadata.peakListeners = Integer.parseInt(values[2].trim());
                metadata.maxListeners = Integer.parseInt(values[3].trim());
                metadata.uniqueListeners = Integer.parseInt(values[4].trim());
                metadata.bitrate = Integer.parseInt(values[5].trim());
                // fromHtml turns entities such as &amp; in the title back into characters.
                metadata.songTitle = Html.fromHtml(values[6]).toString();
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The size is checked before each read, so the loop stops once at least MAX_PAGE_BYTES are
        // held; at most 8191 + 1024 = 9215 bytes are read.
        while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            page.write(buffer, 0, count);
        return page.toString("UTF-8");
    }

    /** @return what the stream's ICY response tells; empty() when it is not one */
    private static StreamMetadata readIcy(String streamUrl) {
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(streamUrl, null, null,
                    TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try {
                // Asks the server to interleave metadata blocks in the audio; it is set before the
                // first getHeaderField, which sends the request.
                connection.setRequestProperty("Icy-MetaData", "1");
                String bitrate = connection.getHeaderField("icy-br");
                String metaInterval = connection.getHeaderField("icy-metaint");
                // A 200 answer with none of the three icy headers is taken as not being an ICY
                // stream.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || (bitrate == null && metaInterval == null && connection.getHeaderField("icy-name") == null))
                    return StreamMetadata.empty();
                StreamMetadata metadata = new StreamMetadata();
                // Any ICY answer counts as online.
                metadata.status = 1;
                if (bitrate != null)
                    metadata.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
                if (metaInterval != null)
                    metadata.songTitle = readStreamTitle(connection.getInputStream(),
                            Integer.parseInt(metaInterval.trim()));
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    /** Skips the audio before the first metadata block and reads its StreamTitle; "" if none. */
    private static String readStreamTitle(InputStream in, int metaInterval) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The first metaInterval bytes are audio and are discarded; readFully throws EOFException
        // if the stream ends first, which gives empty().
        data.readFully(new byte[metaInterval]);
        // The length byte counts 16-byte units: 0 means an empty block and a title of "", and 255
        // the largest block, 4080 bytes.
        byte[] block = new byte[data.readUnsignedByte() * 16];
        data.readFully(block);
        Matcher title = STREAM_TITLE.matcher(new String(block, "UTF-8"));
        return title.find() ? title.group(1) : "";
    }
}
