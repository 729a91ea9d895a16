/*
 * Fills the owner's track-info fields from one AudioItem alone and then opens dialog 2, packaged
 * as a Runnable. Before filling anything it clears trackInfoTask and gettingTrackInfo, so the
 * owner no longer holds the finished lookup.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows the item's own title and description, with artist, album, year and the shoutcast field
 * left blank.
 */
final class Shoutcastradio_1594231653_3c7591a9a2_ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1594231653_3c7591a9a2 owner;
  final AudioItem item;
  
  Shoutcastradio_1594231653_3c7591a9a2_ShowTrackInfoRunnable(Shoutcastradio_1594231653_3c7591a9a2 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    
    // The finished lookup is dropped before the item's values are filled in.
    this.owner.trackInfoTask = null;
    this.owner.gettingTrackInfo = null;
    this.owner.trackInfoTitle = this.item.title;
    // Empty strings rather than null, so no value from an earlier item stays in these fields.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    
    // Reset to 0 so a scroll offset left from an earlier item is not reused.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Dialog 2 is shown after dialog 3 has been removed.
    this.owner.showDialog(2);
  }
}
