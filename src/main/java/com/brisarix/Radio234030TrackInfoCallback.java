/*
 * Finishes a track info lookup on the Radio234030 activity: it closes dialog 3, clears pendingItem
 * and currentTask, fills the trackInfo fields and opens dialog 2. Title and description always
 * come from the AudioItem.
 */
package com.brisarix;

final class Radio234030TrackInfoCallback
implements InfoCallback {

	final Radio234030 owner;
	final AudioItem item;

	Radio234030TrackInfoCallback(Radio234030 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings
		// so no values from an earlier track remain.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.currentTask = null;
		owner.showDialog(2);
	}
}
