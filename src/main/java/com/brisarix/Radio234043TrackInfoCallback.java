/*
 * Copies a fetched TrackInfo and the item's title and description into Radio234043's trackInfo
 * fields. It clears pendingTrackInfoItem and trackInfoTask and shows dialog 2.
 */
package com.brisarix;

final class Radio234043TrackInfoCallback implements InfoCallback {

	private final Radio234043 radio;
	private final AudioItem item;
	
	Radio234043TrackInfoCallback(Radio234043 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTrackInfoItem = null;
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
		
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}
}
