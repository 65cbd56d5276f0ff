/*
 * Copies a fetched TrackInfo and the track's title and description into Radio234039's trackInfo
 * fields. It clears trackInfoItem and trackInfoTask and shows dialog 2.
 */
package com.brisarix;

final class Radio234039TrackInfoCallback implements InfoCallback {

	private final Radio234039 radio;
	private final AudioItem track;

	Radio234039TrackInfoCallback(Radio234039 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		radio.trackInfoTitle = track.title;
		// A null result gives empty artist, album and year, so the dialog still opens with the
		// title and description.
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
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}

}
