/*
 * Runnable that, when run, closes dialog 3 on its Radio234036 owner, clears the owner's pending
 * item and task, and fills the owner's info fields from the track with artist, album, year and
 * stream text blank, then scrolls the info to the top and opens dialog 2.
 */
package com.brisarix;

final class Radio234036TrackInfoRunnable
  implements Runnable
{
  final Radio234036 owner;
  final AudioItem item;

  Radio234036TrackInfoRunnable(Radio234036 radio, AudioItem track)
  {
    this.owner = radio;
    this.item = track;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingItem = null;
    this.owner.currentTask = null;
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
