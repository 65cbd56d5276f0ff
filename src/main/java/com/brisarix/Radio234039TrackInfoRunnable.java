/*
 * Shows dialog 2 with only the track's title and description, blanking the other fields, after
 * removing dialog 3 and clearing trackInfoItem and trackInfoTask.
 */
package com.brisarix;

final class Radio234039TrackInfoRunnable implements Runnable {

	private final Radio234039 radio;
	private final AudioItem track;

	Radio234039TrackInfoRunnable(Radio234039 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);

		radio.trackInfoItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
