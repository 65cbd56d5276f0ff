/*
 * Runs FileDownloader against a loopback HTTP server with four paths. /show1.wav serves a 300 KiB
 * random file, and /portal.wav an HTML page. /long.wav is 8 MiB that stops after 3 MiB until
 * release is counted down, and any other path gives 404. Every local broadcast is kept in
 * received. await() pumps the main looper until one with the given action and source uri arrives.
 * Tests then compare the whole sequence of action suffixes.
 */
package com.brisarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final int MIB = 1024 * 1024;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * 300 × 1024 = 307200 bytes, filled from Random(7), so the content is the same on every run.
     */
    private final byte[] show = new byte[300 * 1024];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(show);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/show1.wav")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, show.length);
                    out.write(show);
                } else if (path.equals("/portal.wav")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // A length of 0 makes the server send a chunked body of any size.
                    exchange.sendResponseHeaders(200, 0);
                    out.write("<html><body>Sign in first</body></html>".getBytes("UTF-8"));
                } else if (path.equals("/long.wav")) {
                    // 3 MiB, then the rest once the test has cancelled
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    // Declares 8 MiB but sends 3 MiB and then blocks, so the download is in
                    // progress when the test cancels it.
                    exchange.sendResponseHeaders(200, 8 * MIB);
                    out.write(new byte[3 * MIB]);
                    release.await();
                    out.write(new byte[5 * MIB]);
                } else {
                    // -1 means a 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        // Lists text/html as unacceptable so the portal answer must be refused.
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        // The target is the URL path under the app's files folder, so "/show1.wav" becomes
        // files/show1.wav.
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, new File(context.getFilesDir(), path.substring(1)).getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
    }

    /** Runs the main looper until a broadcast with this action and uri has arrived. */
    private Intent await(String action, String path) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matches on the source uri as well as the action, because one test runs two
                // downloads.
                if (intent.getAction().equals(action) && url(path).equals(intent.getStringExtra(FileDownloader.EXTRA_FROM_URI))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " for " + path + " never came; got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Drops the shared prefix, giving names like "PROGRESS".
            actions.add(intent.getAction().replace("com.brisarix.FileDownloader.broadcast.", ""));
        }
        return actions;
    }

    @Test
    public void downloadsTheWholeFile() throws Exception {
        Robolectric.buildService(FileDownloader.class, download("/show1.wav")).create().startCommand(0, 1);

        Intent done = await(FileDownloader.BROADCAST_DOWNLOADED, "/show1.wav");
        assertArrayEquals(show, Files.readAllBytes(new File(done.getStringExtra(FileDownloader.EXTRA_TO_PATH)).toPath()));
        // The full expected sequence for a 300 KiB file, with one PROGRESS in between.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        Robolectric.buildService(FileDownloader.class, download("/portal.wav")).create().startCommand(0, 1);

        assertNotNull(await(FileDownloader.BROADCAST_ERROR, "/portal.wav").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        // A refused answer leaves no file behind at the target path.
        assertFalse(new File(context.getFilesDir(), "portal.wav").exists());
    }

    @Test
    public void notFoundEndsInError() throws Exception {
        Robolectric.buildService(FileDownloader.class, download("/gone.wav")).create().startCommand(0, 1);

        await(FileDownloader.BROADCAST_ERROR, "/gone.wav");
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(new File(context.getFilesDir(), "gone.wav").exists());
    }

    @Test
    public void cancelStopsTheDownloadAndTheNextOneStillRuns() throws Exception {
        FileDownloader service = Robolectric.buildService(FileDownloader.class, download("/long.wav")).create().startCommand(0, 1).get();
        // A PROGRESS broadcast means part of the first 3 MiB arrived while the server is blocked
        // on the latch.
        await(FileDownloader.BROADCAST_PROGRESS, "/long.wav");

        // The cancel goes straight to onStartCommand with start id 2, naming the download by its
        // source uri.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("/long.wav")), 0, 2);
        // The next download is queued as start id 3 before the server is released.
        service.onStartCommand(download("/show1.wav"), 0, 3);
        // Releasing the latch lets the blocked handler finish its response for the cancelled
        // download.
        release.countDown();

        await(FileDownloader.BROADCAST_DOWNLOADED, "/show1.wav");
        assertFalse(new File(context.getFilesDir(), "long.wav").exists());
        // The expected order has two CANCELLED broadcasts for the one cancel before the next
        // download starts.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
    }
}
