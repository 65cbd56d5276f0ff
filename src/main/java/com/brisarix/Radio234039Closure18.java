package com.brisarix;

import android.widget.Toast;

final class Radio234039Closure18 implements Runnable {
	private final Radio234039 radio;

	Radio234039Closure18(Radio234039 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
