package com.brisarix;

final class Radio234043Closure15 implements MetadataFetchTask.ResultListener {

	private final Radio234043 radio;
	private final AudioItem item;
	
	Radio234043Closure15(Radio234043 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackResolved(ResolvedTrack track) {
		Radio234043.access$3100(radio, item, track);
	}

	@Override
	public void onHtmlResult(String html, int status) {
		// Only these statuses carry the fetched HTML.
		if (status == -3 || status == -1) {
			radio.lastHtml = html;
		}
	}

}
