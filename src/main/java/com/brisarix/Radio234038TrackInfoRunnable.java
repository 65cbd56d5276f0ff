/*
 * Shows dialog 2 for an item with only its title and description and the other fields blank, after
 * removing dialog 3 and clearing the pending item and task.
 */
package com.brisarix;

final class Radio234038TrackInfoRunnable implements Runnable {
	final Radio234038 radio;
	final AudioItem item;
	
	Radio234038TrackInfoRunnable(Radio234038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.gettingTrackInfo = null;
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
