/*
 * Passes the result of a metadata fetch for one AudioItem to its Radio234035 owner: stats go to
 * showTrackInfo, and for error codes -3 and -1 the returned html is stored in owner.lastBadHtml.
 * Every other error code is ignored.
 */
package com.brisarix;

final class Radio234035MetadataCallback implements
        MetadataFetchTask.LoadCallback
{
    final Radio234035 owner;
    final AudioItem item;
    
    Radio234035MetadataCallback(final Radio234035 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String html, final int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}
