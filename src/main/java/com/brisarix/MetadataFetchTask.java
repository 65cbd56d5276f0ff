/*
 * Fetches and parses a stream server's status page on a background thread. doInBackground stores
 * the requested URL and an error code in fields, and onPostExecute reads them on the main thread.
 * onCancelled drops the callback, so nothing is delivered after a cancel. The request uses 10 s
 * connect and read timeouts and reads only about 8 KB of the reply.
 */
package com.brisarix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 status page ("7.html" next to the stream) of a live stream:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE inside the page body.
 * The callback gets onError(url, code) first if that fails, then always onLoaded.
 */
public class MetadataFetchTask extends BackgroundTask<String, Void, StreamStats> {

    public interface LoadCallback {
        void onLoaded(StreamStats stats);

        void onError(String url, int code);
    }

    /** The page is not a status page: permanent, callers skip this URL from now on. */
    private static final int ERROR_BAD_PAGE = -1;
    /** Network or HTTP failure: may work next time. */
    private static final int ERROR_NETWORK = -2;
    /** The stream address gives no status page address: permanent. */
    private static final int ERROR_BAD_URL = -3;

    private static final int TIMEOUT = 10000;
    private static final int MAX_PAGE_SIZE = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private LoadCallback callback;
    private String url;
    /**
     * 0 means success; the negative constants above tell which kind of failure happened.
     */
    private int error;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        url = params[0];
        URLConnection connection;
        try {
            // "7.html" is resolved as a relative reference: a stream URL ending in a slash gets it
            // appended, while one ending in a path segment has that segment replaced.
            connection = new URL(new URL(url), "7.html").openConnection();
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        // Only HTTP and HTTPS connections qualify; other schemes, such as file:, count as a bad
        // URL.
        if (!(connection instanceof HttpURLConnection)) {
            error = ERROR_BAD_URL;
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        String page;
        try {
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            // SHOUTcast v1 servers send the stream itself instead of the page to non-browser clients
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final status other than 200 counts as a network error that may succeed on a
            // later try.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NETWORK;
                return null;
            }
            page = readPage(http.getInputStream());
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            // Disconnect runs on both success and failure, after the body has been read into a
            // string.
            http.disconnect();
        }
        StreamStats stats = parse(page);
        if (stats == null)
            error = ERROR_BAD_PAGE;
        return stats;
    }

    @Override
    protected void onPostExecute(StreamStats result) {
        // A cancelled task, or one without a callback, reports neither the error nor onLoaded.
        if (isCancelled() || callback == null)
            return;
        // onLoaded never receives null; on any failure it gets StreamStats.empty(), right after
        // the error report.
        if (error != 0)
            callback.onError(url, error);
        callback.onLoaded(result != null ? result : StreamStats.empty());
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The size check comes before each read, so the text can pass MAX_PAGE_SIZE by up to
            // one buffer: after 8191 bytes, one more full read brings it to 9215.
            while (out.size() < MAX_PAGE_SIZE && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // Bytes are decoded as UTF-8; a multibyte character cut off at the size limit becomes
            // a replacement character.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static StreamStats parse(String page) {
        // The non-greedy match spans line breaks and stops at the first closing body tag; a page
        // without a body is rejected.
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return null;
        // The limit of 7 keeps commas inside the song title: "5,1,20,100,4,128,A, B" gives the
        // title "A, B"; fewer than seven fields, or a non-number among the first six, rejects the
        // page.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7)
            return null;
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                values[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStats(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }
}
