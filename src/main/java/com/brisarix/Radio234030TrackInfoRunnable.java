/*
 * Opens dialog 2 on the Radio234030 activity without looked-up details. It closes dialog 3, clears
 * pendingItem and currentTask, takes title and description from the item, and blanks artist,
 * album, year and shoutcast.
 */
package com.brisarix;

final class Radio234030TrackInfoRunnable
implements Runnable {

	final Radio234030 owner;
	final AudioItem item;

	Radio234030TrackInfoRunnable(Radio234030 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
