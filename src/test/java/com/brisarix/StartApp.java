package com.brisarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start example (Robolectric is the Android host here): starts the launcher, prints the stations it shows and
 * opens the first one, doing the host's part (Host runs the services the app starts; the shadow media player
 * accepts every source). Start the station server first:
 * java stubs/station/StationServer.java &amp;  then  mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Every source reports a 60000 ms duration and prepares with no delay. The shadow player
        // has to be told about a source before it accepts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the host's player
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListAdapter stations = launcher.getListAdapter();
        for (int i = 0; i < stations.getCount(); i++)
            System.out.println((i + 1) + ". " + stations.getItem(i));

        // Robolectric only records the intent the launcher starts, so the station screen is built
        // from that intent by hand.
        launcher.getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity station = Robolectric.buildActivity(type, intent).setup().get();
        host.settle();

        System.out.println("Opened " + station.getTitle());
        PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        // With no adapter set, the loop prints no tracks instead of failing.
        for (int i = 0; tracks != null && i < tracks.getItemCount(); i++)
            System.out.println("  " + tracks.getItem(i).title + "  " + tracks.getItem(i).uri);
        System.out.println("Now: " + ((TextView) station.findViewById(R.id.track_title)).getText());
    }
}
