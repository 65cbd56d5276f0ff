/*
 * Forwards the outcome of a metadata fetch for one AudioItem to the Radio234032 activity; on
 * success, showTrackInfo receives the item with its StreamStats.
 */
package com.brisarix;

final class Radio234032MetadataCallback implements MetadataFetchTask.LoadCallback {
	
	final Radio234032 owner;
	final AudioItem item;
	
	Radio234032MetadataCallback(Radio234032 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String lastBadHtml, int errorCode) {
		// Keep the returned text only for error codes -3 and -1.
		if (errorCode == -3 || errorCode == -1) {
			// Any other code leaves an earlier lastBadHtml value in place instead of clearing it.
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
