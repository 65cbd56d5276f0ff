/*
 * Forwards loaded StreamStats and the item to Radio234041.showTrackInfo. An error with status -3
 * or -1 stores its text in lastBadHtml, and any other status is dropped.
 */
package com.brisarix;

/** Listens for the stream metadata result. */
final class Radio234041MetadataCallback implements MetadataFetchTask.LoadCallback {
	final Radio234041 radio;
	final AudioItem item;
	
	Radio234041MetadataCallback(final Radio234041 radio, final AudioItem item) { 
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onLoaded(final StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}
	
	@Override
	public void onError(final String badHtml, final int taskStatus) {
		if (taskStatus == -3 || taskStatus == -1) {
			radio.lastBadHtml = badHtml;
		}
	}			
}
