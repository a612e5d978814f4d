/*
 * Static helpers for a download in three steps. openConnection configures a GET without sending
 * it. hasContentType checks the response's media type, and its first call sends the request.
 * downloadToFile streams the body to disk in 8 KB blocks, reports each block to a listener that
 * can stop it, and always disconnects, so each connection serves one download.
 */
package com.E.L.I.lab.dev3939.andapps074;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads over HttpURLConnection.
 */
public final class HttpDownloader {

    /**
     * Told of every block written; returning true from onProgress cancels the download.
     */
    public interface DownloadListener {
        boolean onProgress(long progressBytes);

        void addBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection; acceptHeader and userAgent are sent when not null. The request goes
     * out once the response is first read.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // URL.openConnection only creates the object; the cast assumes an http or https url, and
        // any other scheme throws ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the response's media type (parameters such as charset left out) is one of
     * contentTypes, compared without case.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Example: 'audio/mpeg; charset=x' gives 'audio/mpeg'; a header without ';' is used whole.
        String mediaType = contentType.split(";")[0].trim();
        for (String type : contentTypes) {
            // Candidates are trimmed as well, so ' audio/mpeg ' still matches.
            if (mediaType.equalsIgnoreCase(type.trim()))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to file. An error response throws before the file is touched. A
     * cancelled or failed download deletes the part written, so no partial file is taken for a
     * finished one later.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        // Set only after the loop reaches end of stream; an exception or a cancel leaves it false.
        boolean complete = false;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (listener != null) {
                    // addBytes and onProgress both get this block's byte count, not a running
                    // total. A true from onProgress returns through finally, which deletes the
                    // part written.
                    listener.addBytes(count);
                    if (listener.onProgress(count))
                        return;
                }
            }
            complete = true;
        } finally {
            if (in != null)
                in.close();
            // out is null when getInputStream or opening the file failed, so the delete happens
            // only once this call has created or truncated the file.
            if (out != null) {
                out.close();
                if (!complete)
                    file.delete();
            }
            // Disconnects on success, failure and cancel alike.
            connection.disconnect();
        }
    }
}
