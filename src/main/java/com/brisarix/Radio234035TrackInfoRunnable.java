/*
 * Shows dialog 2 for an item without fetched details. It removes dialog 3, clears the pending item
 * and task, and sets the title and description from the item. Artist, album, year and shoutcast
 * are left empty and the scroll goes back to the top.
 */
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
        owner.pendingItem = null;
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
