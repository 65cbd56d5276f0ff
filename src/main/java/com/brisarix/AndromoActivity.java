/*
 * Base for the app's screens. Subclasses supply the layout, analytics labels and feature flags,
 * and onCreate installs the layout through setContentView(). Then, when the toolbar is enabled and
 * an action bar exists, onCreate shows the Up arrow if the parent is reachable. Pressing that
 * arrow starts LauncherActivity with CLEAR_TOP, so an existing launcher instance is reused, and
 * closes this screen. The remaining hooks have empty or default bodies for subclasses to override.
 */
package com.brisarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends Activity {

    public static class AndromoPreferences {
        /**
         * True when an intent for LauncherActivity resolves to an activity; the name argument
         * plays no part in the result.
         */
        public boolean isReachable(Context context, String name) {
            return new Intent(context, LauncherActivity.class).resolveActivity(context.getPackageManager()) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled() && getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only when the parent is reachable, matching the Up arrow that onCreate shows;
        // any other item goes to the framework default.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
