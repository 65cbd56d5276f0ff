/*
 * Closes dialog 3 on the Radio234033 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234033TrackErrorRunnable implements Runnable {
    final Radio234033 radio;

    Radio234033TrackErrorRunnable(Radio234033 radio) {
        this.radio = radio;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
