/*
 * Routes one item's metadata fetch result to Radio234043. Loaded stats go to showTrackInfo, and an
 * error may store the fetched text in lastHtml.
 */
package com.brisarix;

final class Radio234043MetadataCallback implements MetadataFetchTask.LoadCallback {

	private final Radio234043 radio;
	private final AudioItem item;
	
	Radio234043MetadataCallback(Radio234043 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onLoaded(StreamStats track) {
		radio.showTrackInfo(item, track);
	}

	@Override
	public void onError(String html, int status) {
		// Only these statuses carry the fetched HTML.
		if (status == -3 || status == -1) {
			radio.lastHtml = html;
		}
	}

}
