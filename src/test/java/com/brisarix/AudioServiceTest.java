/*
 * Tests AudioService against Robolectric's ShadowMediaPlayer, so no audio is fetched. setUp
 * registers media info for the two URIs, records STATE_CHANGED states and ERROR messages from
 * local broadcasts, and creates the service. Each test sets a playlist, then sends action intents
 * through send(). send() gives every intent a new start id and idles the main looper, so the
 * player callbacks have run before the assertions. The final test covers the other route, where
 * the service asks for a playlist and is handed it from another thread.
 */
package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Nothing listens on this port: ShadowMediaPlayer answers for these data sources from the
     * media info registered in setUp.
     */
    private static final String SHOW = "http://127.0.0.1:8234/radio234029/show1.wav";
    private static final String LIVE = "http://127.0.0.1:8234/radio234029/live";

    private final List<String> states = new ArrayList<String>();
    private String errorMessage;
    private Application app;
    private ServiceController<AudioService> controller;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so preparing
        // completes as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SHOW), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
        filter.addAction("com.brisarix.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.brisarix.broadcast.ERROR".equals(intent.getAction())) {
                    errorMessage = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                } else {
                    states.add(intent.getStringExtra("com.brisarix.extra.STATE"));
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
    }

    private Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // Every track is typed "file", including the LIVE uri.
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("com.brisarix.Radio234029", "Radio 234029")
                .addTracks(files, titles, new String[files.length], types).build();
    }

    private AudioService send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
        // ++startId gives each intent a distinct, increasing start id, as the system would.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Preparation and completion callbacks are posted to the main looper; idling runs them so
        // the states are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void playGoesPreparingThenPlayingWithTheTrackText() {
        controller.get().setPlaylist(playlist(SHOW, LIVE));
        AudioService service = send("com.brisarix.audio.action.PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseResumesOnPlayAndStopEndsTheTrack() {
        controller.get().setPlaylist(playlist(SHOW, LIVE));
        send("com.brisarix.audio.action.PLAY", 0);
        send("com.brisarix.audio.action.PAUSE", 0);
        assertEquals(AudioService.PlaybackState.Paused, controller.get().getPlaybackState());
        send("com.brisarix.audio.action.PLAY", 0);
        AudioService service = send("com.brisarix.audio.action.STOP", 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void nextAtTheEndStopsWhenRepeatIsOff() {
        controller.get().setPlaylist(playlist(SHOW, LIVE));
        send("com.brisarix.audio.action.PLAY", 1);
        AudioService service = send("com.brisarix.audio.action.NEXT", 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After NEXT at the last track with repeat off, the service stops and the playlist has no
        // current index (-1).
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAtTheEndWrapsWhenRepeatingAllTracks() {
        controller.get().setPlaylist(playlist(SHOW, LIVE));
        controller.get().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("com.brisarix.audio.action.PLAY", 1);
        AudioService service = send("com.brisarix.audio.action.NEXT", 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertEquals("Track 0", service.getNowPlayingText());
    }

    @Test
    public void sourceThatCannotBePreparedEndsInError() {
        String bad = "http://127.0.0.1:8234/radio234029/missing.wav";
        // setDataSource on this uri throws, so playback goes from Preparing straight to Stopped
        // and an ERROR broadcast names the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreachable"));
        controller.get().setPlaylist(playlist(bad));
        send("com.brisarix.audio.action.PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
        assertEquals("Unable to play Track 0", errorMessage);
    }

    @Test
    public void trackHeldInTheCachePlaysFromItsFile() {
        String uri = "http://127.0.0.1:8234/radio234030/show1.wav";
        AudioCacheMap cache = new AudioCacheMap(null);
        // The track is marked downloaded in the shared cache, so the service plays the local path
        // and not the URL.
        cache.setPath(uri, "/sdcard/Brisarix/show1.wav");
        cache.setDownloaded(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Brisarix/show1.wav"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            controller.get().setPlaylist(playlist(uri));
            AudioService service = send("com.brisarix.audio.action.PLAY", 0);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertFalse(service.isStreaming());
        } finally {
            // The registry is static, so it is cleared even if an assertion fails, keeping other
            // tests unaffected.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysWhenHandedOver() throws Exception {
        final Playlist loaded = playlist(SHOW, LIVE);
        Intent load = new Intent("com.brisarix.Radio234029.PlaylistManager.action.LOAD")
                .setClassName(app, "com.brisarix.Radio234029_PlaylistManager");
        Intent intent = new Intent("com.brisarix.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra("com.brisarix.extra.TRACK_INDEX", 1);
        intent.putExtra("com.brisarix.extra.PLAYLIST_ID", loaded.id);
        // With a playlist id the service lacks, it sends this PendingIntent to have the playlist
        // loaded instead of playing.
        intent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // The service only started the load request so far; nothing has played yet.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        Thread manager = new Thread(new Runnable() {
            @Override
            public void run() {
                // Called off the main thread, as a playlist manager would. The service must hand
                // the playlist to its own thread.
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        manager.start();
        manager.join();
        // join then idle makes sure whatever onPlaylistLoaded posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, controller.get().getPlaylist());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track 1", controller.get().getNowPlayingText());
    }
}
