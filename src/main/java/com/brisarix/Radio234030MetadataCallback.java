package com.brisarix;

final class Radio234030MetadataCallback
implements MetadataFetchTask.LoadCallback {

	final Radio234030 owner;
	final AudioItem item;

	Radio234030MetadataCallback(Radio234030 radio234030, AudioItem audioitem)
	{
		owner = radio234030;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamStats streamstats)
	{
		owner.showTrackInfo(item, streamstats);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		case -3:
			owner.lastBadHtml = s;
			break;

		default:
			break;

		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
