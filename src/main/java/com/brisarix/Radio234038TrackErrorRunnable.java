/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234038TrackErrorRunnable implements Runnable {
	final Radio234038 radio;
	
	Radio234038TrackErrorRunnable(Radio234038 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
