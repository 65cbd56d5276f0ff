package com.brisarix;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Radio234042TrackErrorRunnable implements Runnable {
	private final Radio234042 radio;

	Radio234042TrackErrorRunnable(Radio234042 radio) {
		super();
		this.radio = radio;
	}

	/**
	 * Close the progress dialog and present the user with a Toast message.
	 */
	@Override
	public final void run() {
		// removeDialog discards dialog 3, so it is recreated the next time it is shown rather than
		// reused.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
