/*
 * Relays the result of a metadata fetch for one AudioItem to the Radio234030 activity. Loaded
 * StreamStats go to showTrackInfo with that item, and some error codes store the returned HTML in
 * lastBadHtml.
 */
package com.brisarix;

final class Radio234030MetadataCallback
implements MetadataFetchTask.LoadCallback {

	final Radio234030 owner;
	final AudioItem item;

	Radio234030MetadataCallback(Radio234030 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStats stats)
	{
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// The default label sits between the cases, but switch matching does not depend on order.
		// Only -3 and -1 store the text; any other code, such as -2, leaves lastBadHtml as it was.
		switch(errorCode)
		{
		case -3:
			owner.lastBadHtml = html;
			break;

		default:
			break;

		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
