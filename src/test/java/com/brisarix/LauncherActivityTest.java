package com.brisarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Host host = new Host();

    @Test
    public void showsTheStationsAndOpensTheChosenOne() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListAdapter stations = launcher.getListAdapter();
        assertEquals(17, stations.getCount());
        assertEquals(launcher.getString(R.string.Radio234029_activity_title), stations.getItem(0));
        assertEquals(launcher.getString(R.string.Radio234045_activity_title), stations.getItem(16));

        launcher.getListView().performItemClick(null, 3, 3);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Radio234032.class.getName(), intent.getComponent().getClassName());
        Radio234032 station = Robolectric.buildActivity(Radio234032.class, intent).setup().get();
        assertEquals(launcher.getString(R.string.Radio234032_activity_title), station.getTitle());
    }

    @Test
    public void upFromAStationReturnsToTheLauncher() {
        Radio234032 station = Robolectric.setupActivity(Radio234032.class);
        assertTrue(station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }
}
