package com.brisarix;

final class Radio234032Closure17 implements Runnable {
	
	final Radio234032 owner;
	final AudioItem item;
	
	Radio234032Closure17(Radio234032 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Radio234032.access$5200(owner);

		Radio234032.access$5400(owner);

		// Show only the item's own title and description.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio234032.access$5000(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
