/*
 * Lists the activities named in R.array.activity_000_classes and starts the chosen one. Each name
 * finds its title through the resource "<name>_activity_title". A click launches the class at the
 * same position inside the com.brisarix package.
 */
package com.brisarix;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LauncherActivity extends ListActivity {

    private String[] stations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stations = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[stations.length];
        // getIdentifier returns 0 when a title is missing, and getString(0) then throws, so every
        // listed name needs its title string.
        for (int i = 0; i < stations.length; i++)
            titles[i] = getString(getResources().getIdentifier(stations[i] + "_activity_title", "string", getPackageName()));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, "com.brisarix." + stations[position]));
    }
}
