/*
 * Opens HTTP connections and downloads their bodies. openConnection configures and connects,
 * turning any status of 400 or above into an IOException, and isContentTypeIn checks the
 * response's media type. downloadToFile streams the body into a file while a DownloadListener
 * watches progress and may cancel. The file is kept only when the body arrived in full and the
 * final report did not cancel.
 */
package com.brisarix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class ConnectionHelper {

    /**
     * Called synchronously by downloadToFile: setTotalBytes once, then onProgress after each
     * reported chunk and once at the end.
     */
    public interface DownloadListener {
        /** Number of bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return true to cancel the download */
        boolean onProgress(long bytesSoFar);
    }

    /** Opens and connects an HTTP(S) connection; throws on a connection failure or an HTTP error status, never returns null. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // Schemes such as file: are refused here instead of failing at the cast.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Reading the status sends the request, so every header must be set above this line.
        int status = connection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's content type (without parameters) is one of the given mime types. */
    public static boolean isContentTypeIn(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the collection must hold lower-case
        // types.
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response body to the file, reporting progress about every listener.getBufferSize() bytes and at the end.
     * A cancelled, failed or incomplete download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File to, DownloadListener listener) throws IOException {
        boolean complete = false;
        try {
            // -1 when the server sends no length; the listener receives that value unchanged.
            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    // With a buffer size of 65536 and full 8192-byte reads, progress is reported
                    // after every eighth read; a size of 8192 or less reports on every read.
                    if (bytesSoFar - reported >= listener.getBufferSize()) {
                        reported = bytesSoFar;
                        if (listener.onProgress(bytesSoFar)) {
                            // Cancelling returns with complete still false, so the finally block
                            // deletes the partial file.
                            return;
                        }
                    }
                }
                // Skipped when the length is unknown; a short body is an error and the file is
                // dropped.
                if (totalBytes > 0 && bytesSoFar < totalBytes) {
                    throw new IOException("Connection closed after " + bytesSoFar + " of " + totalBytes + " bytes");
                }
                // A final report is sent even if it repeats the last count, and cancelling here
                // also discards the finished file.
                complete = !listener.onProgress(bytesSoFar);
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }
}
