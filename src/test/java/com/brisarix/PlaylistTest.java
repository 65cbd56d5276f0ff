package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Playlist: building from the station's arrays and moving the cursor.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio234029/radio_playlist_804846_516441_234029";
        builder.id = "com.brisarix.Radio234029";
        playlist = builder.fromResources(app, R.array.Radio234029_track_files, R.array.Radio234029_track_titles,
                R.array.Radio234029_track_descriptions, R.array.Radio234029_track_types).build();
    }

    @Test
    public void fromResourcesResolvesRelativeRemoteFilesOnly() {
        assertEquals("http://127.0.0.1:8234/radio234029/live.pls", playlist.getUri(0));
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(0).type);
        assertEquals("http://127.0.0.1:8234/radio234029/show1.wav", playlist.getUri(1));
        assertEquals("clip.wav", playlist.getUri(2));
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(2).type);
    }

    @Test
    public void advanceWrapsOnlyWhenRepeating() {
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyWhenRepeating() {
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }
}
