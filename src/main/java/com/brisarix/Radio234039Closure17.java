package com.brisarix;

final class Radio234039Closure17 implements Runnable {

	private final Radio234039 radio;
	private final AudioItem track;

	Radio234039Closure17(Radio234039 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);

		Radio234039.access$5200(radio);
		Radio234039.access$5400(radio);
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio234039.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
