package com.brisarix;

final class Radio234038Closure17 implements Runnable {
	final Radio234038 radio;
	final AudioItem item;
	
	Radio234038Closure17(Radio234038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio234038.access$5200(radio);
		Radio234038.access$5400(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio234038.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
