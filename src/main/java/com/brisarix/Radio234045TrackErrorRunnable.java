/*
 * Runnable that removes dialog 3 from the given Radio234045 and shows a long toast saying track
 * info could not be obtained.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234045TrackErrorRunnable implements Runnable {
        final Radio234045 radio;

        Radio234045TrackErrorRunnable(Radio234045 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
