package com.brisarix;

import android.widget.Toast;

/**
 * {@link Runnable} that removes the waiting dialog of the {@link Radio234031}
 * activity and tells the user that the track info could not be fetched.
 */
final class Radio234031TrackErrorRunnable implements Runnable {
    final Radio234031 activity;

    Radio234031TrackErrorRunnable(Radio234031 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed; trackInfoItem and trackInfoTask are left as they are.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
