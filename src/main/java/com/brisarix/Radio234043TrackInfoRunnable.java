/*
 * Shows dialog 2 with only the item's title and description and blank other fields, after removing
 * dialog 3 and clearing pendingTrackInfoItem and trackInfoTask.
 */
package com.brisarix;

final class Radio234043TrackInfoRunnable implements Runnable {

	final Radio234043 radio;
	final AudioItem item;
	
	Radio234043TrackInfoRunnable(Radio234043 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);

		radio.pendingTrackInfoItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
