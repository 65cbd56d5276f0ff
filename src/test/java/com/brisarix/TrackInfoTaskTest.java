/*
 * Robolectric tests that run MetadataFetchTask, AssetInfoTask and StreamInfoTask for real and
 * check what their callbacks receive. A loopback HttpServer serves one parseable and one
 * unparseable stats page, each at "7.html" under a station folder, and stream() builds the "/live"
 * URL the fetch task is given. Each callback writes into the shared events list or the loaded and
 * info fields. finish() waits for the background work and then drains the main looper, so every
 * callback has run before the asserts read those fields.
 */
package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Bound to port 0, so the system picks a free port; stream() reads back the actual one.
     */
    private HttpServer server;
    /**
     * Callbacks are logged in the order they fire, so a test can compare the whole sequence as one
     * string such as "[loaded]".
     */
    private final List<String> events = new ArrayList<>();
    private StreamStats loaded;
    private TrackInfo info;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The comma fields map in order to current 3, online 1, peak 10, max 500, unique 7 and
        // bitrate 128, and everything after the sixth comma is the song title, so the title keeps
        // its own comma.
        serve("/radio234029/7.html", "<html><body>3,1,10,500,7,128,Artist - Song, Live</body></html>");
        // This page has no comma-separated values at all, which drives the parse-failure path.
        serve("/radio234030/7.html", "<html><body>Server is busy</body></html>");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String page) {
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The declared length is the UTF-8 byte count, not the character count, so the client
            // reads exactly the body. Closing the stream in the try block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String stream(String station) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + station + "/live";
    }

    private void fetchStats(String uri) throws Exception {
        finish(new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(StreamStats stats) {
                events.add("loaded");
                loaded = stats;
            }

            @Override
            public void onError(String url, int code) {
                events.add("error " + url + " " + code);
            }
        }).execute(uri));
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background work ends and throws TimeoutException after 10 seconds.
        // idle() then runs anything the task posted to the main looper, such as its callbacks.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statsPageParsesIntoStreamStats() throws Exception {
        fetchStats(stream("radio234029"));

        // Exactly one success callback and no error.
        assertEquals("[loaded]", events.toString());
        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(10, loaded.peakListeners);
        assertEquals(500, loaded.maxListeners);
        assertEquals(7, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Artist - Song, Live", loaded.getSongTitle());
    }

    @Test
    public void unparseablePageIsReportedPermanentThenLoadsEmpty() throws Exception {
        String uri = stream("radio234030");
        fetchStats(uri);

        // The error must come first, with the stream URL and code -1, and the task then still
        // delivers a result.
        assertEquals("[error " + uri + " -1, loaded]", events.toString());
        // assertSame requires empty() to hand back the same shared instance each time.
        assertSame(StreamStats.empty(), loaded);
    }

    @Test
    public void assetAndFileGiveArtistAlbumYear() throws Exception {
        // The 64 zero bytes are never decoded, because the shadow retriever answers from the
        // metadata registered below.
        File file = File.createTempFile("clip", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow keys metadata by data source, so this descriptor, offset 0 and full length
        // must match what AssetInfoTask passes to the retriever.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String path = file.getAbsolutePath();
        // These path-keyed values differ from the asset ones, so each assert proves which source a
        // task read.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "File Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
        InfoCallback callback = new InfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                info = trackInfo;
            }
        };

        finish(new AssetInfoTask(callback).execute(afd));
        assertEquals("Asset Artist|Asset Album|2001", info.artist + "|" + info.album + "|" + info.year);

        // The same callback is reused, so info now holds only the second task's result.
        finish(new StreamInfoTask(callback).execute(path));
        assertEquals("File Artist|File Album|2002", info.artist + "|" + info.album + "|" + info.year);
        file.delete();
    }
}
