/*
 * Receives track info for one audio item and shows it in the owning activity. It clears the
 * activity's pending track-info request, copies the item's title and description and the found
 * artist, album and year into the activity's fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1594233207_3fb67bd6b1 outer;
  final AudioItem item;

  TrackInfoLoadedCallback(Shoutcastradio_1594233207_3fb67bd6b1 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info, these fields become empty strings rather than null.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Every field is assigned before showDialog(2) is called.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
