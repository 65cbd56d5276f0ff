package com.brisarix;

final class Radio234035TrackInfoRunnable implements Runnable
{
    final Radio234035 owner;
    final AudioItem item;
    
    Radio234035TrackInfoRunnable(final Radio234035 owner,
            final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio234035.resetTrackInfo(owner);
        Radio234035.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio234035.updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
