package com.brisarix;

/**
 * Receives the outcome of loading the stream statistics for an item.
 */
final class Radio234042MetadataCallback implements MetadataFetchTask.LoadCallback {
	private final Radio234042 radio;
	private final AudioItem item;

	Radio234042MetadataCallback(Radio234042 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Pass the loaded statistics on to the activity.
	 * 
	 * @param result
	 *            The loaded statistics.
	 */
	@Override
	public final void onLoaded(StreamStats result) {
		// The item travels with the result so the activity knows which entry the statistics
		// describe.
		radio.showTrackInfo(item, result);
	}

	/**
	 * Handle an error during loading; the text is kept for the status codes -1 and -3.
	 * 
	 * @param html
	 *            The text that was obtained.
	 * @param exitStatus
	 *            A status code indicating what error occurred during loading.
	 */
	@Override
	public final void onError(String html, int exitStatus) {
		// No other case matches, so for any other code the switch does nothing and the earlier
		// lastBadHtml stays.
		switch (exitStatus) {
		case -1:
		case -3:
			radio.lastBadHtml = html;
			break;
		}
	}
}
