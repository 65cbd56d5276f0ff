/*
 * Drives the cache services by hand, with no running host. setUp clears the static cache registry
 * and starts a loopback HTTP server whose every answer is 4096 bytes. It also counts PLAY
 * broadcasts and records the ringtone results. settle() pops each service intent the app has
 * started and runs it until it stops itself. waitFor() pumps the main looper until a condition
 * holds. Each cache test begins with startCache(), and assertions follow settle() or waitFor(),
 * because the work runs on other threads.
 */
package com.brisarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Downloads, cancel, delete, saving and merging of the audio cache, and SetRingtoneService, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second half of /slow.wav until a test, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String show;
    private int plays;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null); // the registry is static: start as a new process
        // The station file is cleared too, because one test registers its own map under it.
        AudioCacheService.registerCache("Radio234029_cache.dat", null);
        // Port 0 lets the system pick a free port; show below reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor keeps a handler blocked on /slow.wav from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 4096 bytes, then sends them in two flushed halves of 2048. The client sees
            // the first half, and the item becomes DOWNLOADING, before a slow request blocks.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2048]);
                out.flush();
                if (exchange.getRequestURI().getPath().endsWith("/slow.wav")) {
                    release.await();
                }
                out.write(new byte[2048]);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        show = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio234029/show1.wav";
        // Registered on the application, not with LocalBroadcastManager, because the PendingIntent
        // from play() sends an ordinary broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays++;
            }
        }, new IntentFilter("com.brisarix.test.PLAY"));
        IntentFilter ringtone = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
        ringtone.addAction("com.brisarix.SetRingtoneService.ERROR");
        // SetRingtoneService adds CATEGORY_DEFAULT to its results, so the filter must list it to
        // match.
        ringtone.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps just the action suffix, e.g. "ERROR", which the ringtone tests compare as
                // a list.
                broadcasts.add(intent.getAction().replace("com.brisarix.SetRingtoneService.", ""));
            }
        }, ringtone);
    }

    @After
    public void tearDown() {
        // Counting down before stopping lets a handler still waiting on the latch finish its
        // response.
        release.countDown();
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (service workers, AsyncTasks and the server run on their own threads). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 1000 rounds of at least 10 ms each, about ten seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                // One more idle runs whatever the final step posted to the main thread before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The host's part: runs the services the app has started (IntentServices), in order, until none is left. */
    private void settle() throws Exception {
        // getNextStartedService removes the intent it returns, so services started while one runs
        // are picked up by later rounds, in start order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
            // An IntentService stops itself once its queue is empty, which marks this intent as
            // fully handled.
            waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    /** A bound cache service, connected as the stations do: selectFile("audio_cache.dat"), its loader run. */
    private ServiceController<AudioCacheService> startCache() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly; there is no connection, only the binder setup the service
        // does there.
        controller.get().onBind(new Intent(app, AudioCacheService.class));
        controller.get().selectFile("audio_cache.dat");
        // Runs the loader that selectFile started, so the cache map is ready before the test uses
        // it.
        settle();
        return controller;
    }

    private File fileOf(AudioCacheService cache, String key) {
        return new File(cache.getFilePath(cache.getItem(key).fileName));
    }

    private PendingIntent play() {
        return PendingIntent.getBroadcast(app, 0, new Intent("com.brisarix.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsARecordedShowAndLeavesNoNotificationForACachedOne() throws Exception {
        AudioCacheService cache = startCache().get();

        assertTrue(cache.download(show));
        settle();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(show).state);
        assertTrue(cache.getItem(show).downloaded);
        assertEquals(4096, fileOf(cache, show).length());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // download reports true for an item already cached; the checks below show nothing new was
        // started.
        assertTrue(cache.download(show)); // already in the cache: nothing to start, no "Downloading" notification
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysOnce() throws Exception {
        AudioCacheService cache = startCache().get();

        // play() is handed over as the PendingIntent the cache fires once the download finishes;
        // the test expects exactly one PLAY.
        cache.enqueueDownload(show, false, true, play());
        settle();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(show).state);
        assertEquals(1, plays);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndPlaysOnce() throws Exception {
        AudioCacheService cache = startCache().get();
        cache.enqueueDownload(show, false, true, play());
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(show, CacheItem.CacheState.QUEUED);
        // Switching the selected file while the download is queued checks that the result is
        // recorded in the file it was started for.
        AudioCacheService.registerCache("Radio234029_cache.dat", other);
        cache.selectFile("Radio234029_cache.dat");

        settle(); // the download (for audio_cache.dat), the savers, AudioCacheUpdater

        // A fresh map loaded from disk shows what the saver actually wrote, not the in-memory
        // state.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(show));
        assertTrue(new File(saved.getPath(show)).exists());
        assertEquals(1, plays);
    }

    @Test
    public void cancelStopsOneDownloadAndLeavesTheOtherRunning() throws Exception {
        AudioCacheService cache = startCache().get();
        String slow = show.replace("show1.wav", "slow.wav");
        cache.download(slow);
        cache.download(show);
        // Only the first started intent, the slow download, is run at once; the show's intent
        // stays queued.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(app).getNextStartedService(); // the show's download, left waiting
        // DOWNLOADING means the first half arrived and the server now blocks on the latch.
        waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(slow);
        // Delivers the cancel intent to the same downloader instance with start id 2, while the
        // slow download is still in progress.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        // The stop id reaching 2 shows the downloader finished both the cancelled download and the
        // cancel request.
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(fileOf(cache, slow).exists());
        // The show's intent was never run, so the service stays in the foreground for it.
        assertFalse(shadowOf(cache).isForegroundStopped()); // the show is still downloading
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedEntry() throws Exception {
        AudioCacheService cache = startCache().get();
        cache.download(show);
        settle();
        File file = fileOf(cache, show);

        assertTrue(cache.deleteItem(show));
        // Deletion finishes off the calling thread, so the test waits for the entry to change.
        waitFor(() -> !cache.getItem(show).downloaded);

        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(show).state);
    }

    @Test
    public void cacheSurvivesARestart() throws Exception {
        ServiceController<AudioCacheService> first = startCache();
        first.get().download(show);
        settle(); // the download, then the saver
        first.destroy();
        // Clearing the registry forces the next startCache to load the map from disk instead of
        // reusing the one in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService cache = startCache().get();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(show).state);
        assertTrue(cache.getItem(show).downloaded);
        assertTrue(fileOf(cache, show).exists());
    }

    @Test
    public void stationCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // The recorded file sits in the cache directory, as a station's download would.
        File recorded = new File(new AudioCacheMap(null).getDirectory(), "show1.wav");
        recorded.getParentFile().mkdirs();
        assertTrue(recorded.createNewFile());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(show, recorded.getPath());
        old.setDownloaded(show, true);
        old.setStatus(show, CacheItem.CacheState.DOWNLOADED);
        old.save(app, "Radio234029_cache.dat");
        ServiceController<AudioCacheService> controller = startCache();

        controller.get().mergeAndDelete("Radio234029_cache.dat");
        settle();
        // The station file is deleted only after the merge completes, so its absence marks the end
        // of the merge.
        waitFor(() -> !app.getFileStreamPath("Radio234029_cache.dat").exists());
        assertTrue(controller.get().getItem(show).downloaded);
        // Destroying the service starts the saver, which the following settle runs.
        controller.destroy();
        settle(); // the saver

        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(show));
        assertEquals(recorded.getPath(), saved.getPath(show));
    }

    @Test
    public void setRingtoneServiceMakesADownloadedItemTheNotificationSound() throws Exception {
        // The STREAM item is refused with ERROR, and the FILE item started next succeeds. settle
        // runs both in start order, so the broadcasts arrive as ["ERROR", "RINGTONE_SET"].
        Intent live = new Intent(app, SetRingtoneService.class)
                .putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", new AudioItem(show.replace("show1.wav", "live"), "Live", "", AudioItem.TrackType.STREAM))
                .putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        app.startService(live);
        app.startService(new Intent(live).putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", new AudioItem(show, "Show 1", "", AudioItem.TrackType.FILE)));
        settle();

        assertEquals(List.of("ERROR", "RINGTONE_SET"), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // 4096 is the full length the server sends, so the whole download was copied.
            assertEquals(4096, in.readAllBytes().length);
        }
    }

    @Test
    public void setRingtoneServiceMakesABundledJingleTheAlarmSound() throws Exception {
        // The clip is read from the test assets under this folder, both by the service and by the
        // comparison below.
        String folder = "Radio234029/radio_playlist_804846_516441_234029";
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", new AudioItem("clip.wav", "Harbour FM Jingle", "", AudioItem.TrackType.ASSET))
                .putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        settle();

        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(sound); InputStream asset = app.getAssets().open(folder + "/clip.wav")) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }
}
