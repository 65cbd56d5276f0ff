/*
 * Removes dialog 3, clears pendingTrackItem and currentTask, and writes the item's title and
 * description into Radio234042's trackInfo fields. It then sets trackInfoShowing and shows dialog
 * 2.
 */
package com.brisarix;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio234042TrackInfoRunnable implements Runnable {
	private final Radio234042 radio;
	private final AudioItem item;

	Radio234042TrackInfoRunnable(Radio234042 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;

		radio.currentTask = null;
		radio.trackInfoTitle = item.title;
		// Empty strings overwrite whatever an earlier lookup left in artist, album, year and
		// shoutcast.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
