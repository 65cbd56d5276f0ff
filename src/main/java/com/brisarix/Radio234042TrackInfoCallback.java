package com.brisarix;

/**
 * Fills in and shows the track info dialog once the track info has been fetched.
 */
final class Radio234042TrackInfoCallback implements InfoCallback {
	private final Radio234042 radio;
	private final AudioItem item;

	Radio234042TrackInfoCallback(Radio234042 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Show the fetched track info.
	 * 
	 * @param result
	 *            The fetched track info, or null if there is none.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		// pendingTrackItem is cleared here and currentTask just before the dialog, so neither
		// outlives the lookup.
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// Artist, album and year fall back to empty strings, never null, when no info came back.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.currentTask = null;
		// Opened last, after every field has been set for this item.
		radio.showDialog(2);
	}
}
