/*
 * Turns a TrackInfo lookup result for the captured AudioItem into the owner's track-info fields
 * and then opens dialog 2. Title and description always come from the item; artist, album and year
 * come from the result only when one arrives.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594231653_3c7591a9a2_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1594231653_3c7591a9a2 owner;
  final AudioItem item;
  
  Shoutcastradio_1594231653_3c7591a9a2_TrackInfoLoadedCallback(Shoutcastradio_1594231653_3c7591a9a2 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    
    // The finished lookup is dropped first. A null result leaves artist, album and year blank.
    this.owner.trackInfoTask = null;
    this.owner.gettingTrackInfo = null;
    this.owner.trackInfoTitle = this.item.title;
    if (result != null)
    {
      // A non-null result is copied field by field, so a null artist, album or year inside it
      // stays null.
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Blank on both branches, whatever the result holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    
    this.owner.trackInfoScrollY = 0;
    // showingTrackInfo is set before dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
