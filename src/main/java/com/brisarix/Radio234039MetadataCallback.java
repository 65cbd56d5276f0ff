/*
 * Routes one track's metadata fetch result to Radio234039. Loaded stats go to showTrackInfo, and
 * an error with code -3 or -1 stores its string in lastBadHtml.
 */
package com.brisarix;

final class Radio234039MetadataCallback implements MetadataFetchTask.LoadCallback {

	private final Radio234039 radio;
	private final AudioItem track;

	Radio234039MetadataCallback(Radio234039 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onLoaded(StreamStats metadata) {
		radio.showTrackInfo(track, metadata);
	}

	@Override
	public final void onError(String data, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if (errorCode == -3) {
			radio.lastBadHtml = data;
		}
		else if (errorCode == -1) {
			radio.lastBadHtml = data;
		}
	}

}
