package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import station.StationServer;

/** The jobs of every station screen, started from the launcher, with the host's part done by {@link Host}. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (int n = 29; n <= 45; n++)
            stations.add(new Object[] { "Radio2340" + n });
        return stations;
    }

    private final String station;
    private StationServer server = new StationServer(8234);
    private Host host;
    private ActivityController<? extends Activity> controller;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() {
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the station from the launcher, as a person would, and lets the services do their work. */
    private Activity open() throws Exception {
        return open(station);
    }

    private Activity open(String station) throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView stations = (ListView) launcher.findViewById(android.R.id.list);
        int position = 0;
        while (!station.equals(launcher.getResources().getStringArray(R.array.activity_000_classes)[position]))
            position++;
        stations.performItemClick(null, position, position);
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    private Activity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        host.settle();
        return controller.get();
    }

    private int id(String type, String name) {
        return host.app.getResources().getIdentifier(station + name, type, host.app.getPackageName());
    }

    private String[] array(String name) {
        return host.app.getResources().getStringArray(id("array", name));
    }

    private AudioService audioService() {
        return host.service(AudioService.class.getName());
    }

    private AudioCacheService cacheService() {
        return host.service(AudioCacheService.class.getName());
    }

    private View row(Activity activity, int position) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private String rowText(Activity activity, int position, int viewId) {
        return ((TextView) row(activity, position).findViewById(viewId)).getText().toString();
    }

    /** Long-presses a row and picks its context-menu entry of the given group. */
    private void contextMenu(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        assertNotNull("context menu group " + group, chosen);
        activity.onContextItemSelected(chosen);
        host.settle();
    }

    private void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        host.settle();
    }

    private void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        host.settle();
    }

    @Test
    public void playlistIsExpandedSavedAndReloaded() throws Exception {
        Activity activity = open();
        int tracks = array("_track_files").length;
        assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(new File(host.app.getFilesDir(), station + "_playlist.json").exists());
        controller.pause().stop().destroy();
        server.stop();
        activity = open();
        assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        server = new StationServer(8234);
        server.start();
        host.ran.clear();
        menu(activity, R.id.refresh);
        assertTrue(host.ran.toString(), host.ran.stream().anyMatch(action -> action.startsWith("com.brisarix." + station + ".PlaylistManager.action.")));
        assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        Activity activity = open();
        row(activity, 1).performClick();
        host.settle();
        String title = array("_track_titles")[1];
        assertTrue(audioService().isPlaying());
        assertEquals(title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.pause);
        assertTrue(audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the time blinks while paused", time.getVisibility() != before);

        click(activity, R.id.stop);
        assertTrue(audioService().isStopped());
        assertEquals("0:00", ((TextView) time).getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListWhileAnotherStationPlays() throws Exception {
        open(station.equals("Radio234029") ? "Radio234030" : "Radio234029");
        Activity activity = start(new Intent().setClassName(host.app, "com.brisarix." + station).putExtra("fromNotification", true));
        String current = host.app.getString(R.string.playlist_row_current);
        click(activity, R.id.next);
        assertTrue(rowText(activity, 0, R.id.row_status).contains(current));
        click(activity, R.id.next);
        assertTrue(rowText(activity, 1, R.id.row_status).contains(current));
        click(activity, R.id.prev);
        assertTrue(rowText(activity, 0, R.id.row_status).contains(current));
        assertFalse(("com.brisarix." + station).equals(audioService().getPlaylist().id));
    }

    @Test
    public void shuffleAndRepeatAreKeptInThePreferences() throws Exception {
        Activity activity = open();
        menu(activity, R.id.shuffle_mode_on);
        menu(activity, R.id.repeat_mode_all);
        android.content.SharedPreferences preferences = host.app.getSharedPreferences("com.brisarix.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        menu(activity, R.id.repeat_mode_off);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheListenerStatisticsAndSurvivesARecreate() throws Exception {
        Activity activity = open();
        contextMenu(activity, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String statistics = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.startsWith(host.app.getString(R.string.metadata_status_online)));
        assertTrue(statistics, statistics.contains(host.app.getString(R.string.metadata_bitrate, 128)));
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();

        controller.recreate();
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        Activity activity = open();
        menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(audioService().getNowPlayingText()));
    }

    @Test
    public void downloadAndDeleteGoThroughTheBoundCacheService() throws Exception {
        Activity activity = open();
        String show = audioService().getPlaylist().getItem(1).uri;
        contextMenu(activity, 1, 12);
        CacheItem item = cacheService().getItem(show);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(cacheService().getFilePath(item.fileName));
        assertTrue(file.exists());
        controller.pause().stop().start().resume();
        host.settle();
        assertTrue(rowText(activity, 1, R.id.row_status).contains(host.app.getString(R.string.playlist_row_downloaded)));

        contextMenu(activity, 1, 19);
        assertFalse(file.exists());
        assertFalse(cacheService().getItem(show).downloaded);
    }

    @Test
    public void gotoCurrentTrackAndStopFromTheMenu() throws Exception {
        Activity activity = open();
        assertTrue(audioService().isPlaying());
        menu(activity, R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.stop);
        assertTrue(audioService().isStopped());
    }
}
