/*
 * Opens dialog 2 on the Radio234032 activity with no looked-up details. It closes dialog 3, drops
 * pendingItem and currentTask, and blanks artist, album, year and shoutcast.
 */
package com.brisarix;

final class Radio234032TrackInfoRunnable implements Runnable {
	
	final Radio234032 owner;
	final AudioItem item;
	
	Radio234032TrackInfoRunnable(Radio234032 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.pendingItem = null;

		owner.currentTask = null;

		// Show only the item's own title and description.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		// showingTrackInfo is set before showDialog(2), so the flag is already true when the
		// dialog is requested.
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
