/*
 * Shows dialog 2 with only the item's title and description and blank other fields, after removing
 * dialog 3 and clearing pendingTrackItem and currentInfoTask.
 */
package com.brisarix;

final class Radio234041TrackInfoRunnable implements Runnable {
	final Radio234041 radio;
	final AudioItem item;
	
	Radio234041TrackInfoRunnable(final Radio234041 radio, final AudioItem audioItem) { 
		super();
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.currentInfoTask = null;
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
