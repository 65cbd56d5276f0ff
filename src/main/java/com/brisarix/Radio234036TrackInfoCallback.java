/*
 * Completes a track info request on the Radio234036 activity. This activity keeps the text fields
 * as info* rather than trackInfo*, but trackInfoScrollY keeps its name. The callback closes dialog
 * 3, clears pendingItem and currentTask, fills the fields and opens dialog 2.
 */
package com.brisarix;

final class Radio234036TrackInfoCallback
  implements InfoCallback
{
  final Radio234036 owner;
  final AudioItem item;

  Radio234036TrackInfoCallback(Radio234036 radio, AudioItem track)
  {
    this.owner = radio;
    this.item = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.pendingItem = null;
    this.owner.infoTitle = this.item.title;
    // Without a TrackInfo, artist, album and year become empty strings; the title and description
    // still come from the item.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.currentTask = null;
    this.owner.showDialog(2);
  }
}
