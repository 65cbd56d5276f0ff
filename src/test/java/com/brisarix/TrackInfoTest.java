/*
 * Robolectric tests that open the Radio234030 station screen through Host, call contextMenu on a
 * playlist row, and read the text views of the latest dialog. Each test provides one source: a
 * loopback HttpServer with a playlist and a bad stats page, a StationServer, or a saved playlist
 * that names a missing asset. Both servers bind the fixed port 8234, so tearDown stops whichever
 * one a test started before the next test binds it again. text() reads a hidden view as "", so an
 * assert for "" covers both hidden and blank fields.
 */
package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/** Track info of a station screen beyond the live stream's statistics (StationTest): the other sources and failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private HttpServer badServer;
    private StationServer stationServer;

    @Before
    public void setUp() {
        // Every media player source reports a 60000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
    }

    @After
    public void tearDown() {
        // Each test starts at most one of the two servers, so the other field stays null.
        if (badServer != null)
            badServer.stop(0);
        if (stationServer != null)
            stationServer.stop();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is sent up front as the byte count, and close() completes the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void anUnparseableStatsPageShowsTitleAndDescriptionAndIsNotFetchedAgain() throws Exception {
        AtomicInteger statsRequests = new AtomicInteger();
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8234), 0);
        badServer.createContext("/radio234030/live.pls", exchange -> reply(exchange,
                "[playlist]\nNumberOfEntries=1\nFile1=http://" + exchange.getRequestHeaders().getFirst("Host") + "/radio234030/live\n"));
        badServer.createContext("/radio234030/7.html", exchange -> {
            // Counts the hits so the test can prove the bad page is requested only once.
            statsRequests.incrementAndGet();
            reply(exchange, "<html><body>not a status page</body></html>");
        });
        badServer.start();
        Activity activity = host.open("Radio234030");

        host.contextMenu(activity, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] titles = activity.getResources().getStringArray(R.array.Radio234030_track_titles);
        assertEquals(titles[0], text(dialog, R.id.title_text));
        // A failed parse leaves no stats text visible.
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(activity.getResources().getStringArray(R.array.Radio234030_track_descriptions)[0], text(dialog, R.id.description_text));

        host.contextMenu(activity, 0, 6);
        // A second dialog still shows, yet the request count stays at 1.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, statsRequests.get());
    }

    @Test
    public void aRecordedShowShowsItsArtistAlbumAndYear() throws Exception {
        stationServer = new StationServer(8234);
        stationServer.start();
        Activity activity = host.open("Radio234030");
        // The URI of row 1 keys the metadata below, and the same row is passed to contextMenu.
        String show = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri;
        DataSource source = DataSource.toDataSource(show);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Crew");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Tides");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        host.contextMenu(activity, 1, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Harbour Crew", text(dialog, R.id.artist_text));
        assertEquals("Morning Tides", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        // A single track whose file, missing.wav, cannot be opened from the app's assets.
        Playlist saved = new Playlist.PlaylistBuilder("com.brisarix.Radio234030", "Northern Lights Radio")
                .addTracks(new String[] { "missing.wav" }, new String[] { "Lost jingle" }, new String[] { "No longer bundled" }, new String[] { "asset" })
                .build();
        // Saved under the file name the station screen loads, so its list replaces the built-in
        // one.
        new Playlist.PlaylistLoader(saved).save(host.app, "Radio234030_playlist.json");
        Activity activity = host.open("Radio234030");

        host.contextMenu(activity, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Lost jingle", text(dialog, R.id.title_text));
        // The asset cannot be opened, so no artist is shown.
        assertEquals("", text(dialog, R.id.artist_text));
        assertEquals("No longer bundled", text(dialog, R.id.description_text));
    }
}
