/*
 * Takes track info for one AudioItem, removes dialog 3, clears the owner's pending item and task,
 * fills the owner's trackInfo fields and then shows dialog 2.
 */
package com.brisarix;

final class Radio234035TrackInfoCallback implements InfoCallback
{
    final Radio234035 owner;
    final AudioItem item;
    
    Radio234035TrackInfoCallback(final Radio234035 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        
        owner.trackInfoTitle = item.title;
        // Artist, album and year come from trackInfo, or are empty when it is null. The title and
        // description always come from the item, the shoutcast field is cleared, and the scroll
        // position goes back to the top.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.pendingTask = null;
        owner.showDialog(2);
    }
}
