/*
 * Routes one item's metadata fetch result to Radio234038. Loaded stats go to showTrackInfo, and a
 * failed fetch may store its string in lastBadHtml.
 */
package com.brisarix;

final class Radio234038MetadataCallback implements MetadataFetchTask.LoadCallback {
	final Radio234038 radio;
	final AudioItem item;
	
	Radio234038MetadataCallback(Radio234038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int status) {
		// Only the -3 and -1 result codes keep the response.
		if (status == -3 || status == -1)
			radio.lastBadHtml = html;
	}
}
