package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import station.StationServer;

/** The jobs of every station screen, started from the launcher, with the host's part done by {@link Host}. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    /**
     * One run per station, Radio234029 through Radio234045 (17 runs), each named after its
     * station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (int n = 29; n <= 45; n++)
            stations.add(new Object[] { "Radio2340" + n });
        return stations;
    }

    private final String station;
    /**
     * The playlist test reassigns this, so tearDown stops whichever instance is current. Every run
     * uses the same port.
     */
    private StationServer server = new StationServer(8234);
    private Host host;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() {
        // Started for each run and stopped after it. Because the port is fixed, runs must not
        // overlap.
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open() throws Exception {
        return host.open(station);
    }

    /**
     * Resource names carry the station as a prefix, e.g. "Radio234029_track_files". An unknown
     * name gives id 0, and the lookup that follows then throws.
     */
    private int id(String type, String name) {
        return host.app.getResources().getIdentifier(station + name, type, host.app.getPackageName());
    }

    private String[] array(String name) {
        return host.app.getResources().getStringArray(id("array", name));
    }

    @Test
    public void playlistIsExpandedSavedAndReloaded() throws Exception {
        Activity activity = open();
        int tracks = array("_track_files").length;
        assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(new File(host.app.getFilesDir(), station + "_playlist.json").exists());
        // With the screen destroyed and the server down, the reopened screen can only get its rows
        // from the saved file.
        host.controller.pause().stop().destroy();
        server.stop();
        activity = open();
        assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        server = new StationServer(8234);
        server.start();
        // Cleared so the check below sees only what the refresh starts.
        host.ran.clear();
        host.menu(activity, R.id.refresh);
        assertTrue(host.ran.toString(), host.ran.stream().anyMatch(action -> action.startsWith("com.brisarix." + station + ".PlaylistManager.action.")));
        assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        Activity activity = open();
        host.row(activity, 1).performClick();
        host.settle();
        String title = array("_track_titles")[1];
        assertTrue(host.audioService().isPlaying());
        assertEquals(title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        host.click(activity, R.id.pause);
        assertTrue(host.audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, 600 ms on the main looper must leave the time view's visibility changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the time blinks while paused", time.getVisibility() != before);

        host.click(activity, R.id.stop);
        assertTrue(host.audioService().isStopped());
        // Stop resets the time and shows it again, whatever state the blink left it in.
        assertEquals("0:00", ((TextView) time).getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListWhileAnotherStationPlays() throws Exception {
        // Another station plays first. Radio234029 picks Radio234030, so the two always differ.
        host.open(station.equals("Radio234029") ? "Radio234030" : "Radio234029");
        Activity activity = host.start(new Intent().setClassName(host.app, "com.brisarix." + station).putExtra("fromNotification", true));
        String current = host.app.getString(R.string.playlist_row_current);
        host.click(activity, R.id.next);
        assertTrue(host.rowText(activity, 0, R.id.row_status).contains(current));
        host.click(activity, R.id.next);
        assertTrue(host.rowText(activity, 1, R.id.row_status).contains(current));
        host.click(activity, R.id.prev);
        assertTrue(host.rowText(activity, 0, R.id.row_status).contains(current));
        // Moving through this list never hands this station's playlist to the service.
        assertFalse(("com.brisarix." + station).equals(host.audioService().getPlaylist().id));
    }

    @Test
    public void leavingTheStationWhileAnotherPlaysKeepsItStopped() throws Exception {
        host.open(station.equals("Radio234029") ? "Radio234030" : "Radio234029");
        host.controller.pause().stop().destroy();
        Activity activity = host.open(station);
        host.controller.pause().stop().destroy();
        // This screen saves itself as stopped even though the service keeps playing the other
        // station.
        assertEquals("Stopped", activity.getPreferences(Activity.MODE_PRIVATE).getString("playerState", null));
        assertTrue(host.audioService().isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreKeptInThePreferences() throws Exception {
        Activity activity = open();
        host.menu(activity, R.id.shuffle_mode_on);
        host.menu(activity, R.id.repeat_mode_all);
        // One preferences file holds these modes for all stations, not one per station.
        android.content.SharedPreferences preferences = host.app.getSharedPreferences("com.brisarix.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        host.menu(activity, R.id.repeat_mode_off);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        // A refresh must carry the kept shuffle mode into the service's playlist.
        host.menu(activity, R.id.refresh);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheListenerStatisticsAndSurvivesARecreate() throws Exception {
        Activity activity = open();
        host.contextMenu(activity, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String statistics = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Relies on the station server reporting the stream online at bitrate 128.
        assertTrue(statistics, statistics.startsWith(host.app.getString(R.string.metadata_status_online)));
        assertTrue(statistics, statistics.contains(host.app.getString(R.string.metadata_bitrate, 128)));
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();

        host.controller.recreate();
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        Activity activity = open();
        host.menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(host.audioService().getNowPlayingText()));
    }

    @Test
    public void downloadAndDeleteGoThroughTheBoundCacheService() throws Exception {
        Activity activity = open();
        String show = host.audioService().getPlaylist().getItem(1).uri;
        host.contextMenu(activity, 1, 12);
        CacheItem item = host.cacheService().getItem(show);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(host.cacheService().getFilePath(item.fileName));
        assertTrue(file.exists());
        // Stopping and restarting the screen rebinds the rows, so the downloaded state shows.
        host.controller.pause().stop().start().resume();
        host.settle();
        assertTrue(host.rowText(activity, 1, R.id.row_status).contains(host.app.getString(R.string.playlist_row_downloaded)));

        host.contextMenu(activity, 1, 19);
        assertFalse(file.exists());
        assertFalse(host.cacheService().getItem(show).downloaded);
    }

    @Test
    public void gotoCurrentTrackAndStopFromTheMenu() throws Exception {
        Activity activity = open();
        assertTrue(host.audioService().isPlaying());
        host.menu(activity, R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.menu(activity, R.id.stop);
        assertTrue(host.audioService().isStopped());
    }
}
