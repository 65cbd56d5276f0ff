/*
 * Copies a fetched TrackInfo and the item's title and description into Radio234041's trackInfo
 * fields. It clears pendingTrackItem and currentInfoTask and shows dialog 2.
 */
package com.brisarix;

final class Radio234041TrackInfoCallback implements InfoCallback {
	final Radio234041 radio;
	final AudioItem item;

	Radio234041TrackInfoCallback(final Radio234041 radio, final AudioItem audioItem) { 
		super();
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year, so the dialog still opens with title
		// and description.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.currentInfoTask = null;
		radio.showDialog(2);
	}
}
