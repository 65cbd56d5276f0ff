package com.brisarix;

final class Radio234038Closure16 implements InfoCallback {
	final Radio234038 radio;
	final AudioItem item;
	
	Radio234038Closure16(Radio234038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio234038.access$5200(radio);
		
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio234038.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio234038.access$5400(radio);
		radio.showDialog(2);
	}
}
