/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234039TrackErrorRunnable implements Runnable {
	private final Radio234039 radio;

	Radio234039TrackErrorRunnable(Radio234039 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
