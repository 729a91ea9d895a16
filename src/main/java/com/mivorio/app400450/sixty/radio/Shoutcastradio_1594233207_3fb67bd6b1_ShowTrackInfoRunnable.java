/*
 * Runnable that shows dialog 2 for one AudioItem without lookup data. It removes dialog 3 and
 * clears trackInfoTask and pendingItem first, so the activity no longer holds the request.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233207_3fb67bd6b1_ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1594233207_3fb67bd6b1 outer;
  final AudioItem item;

  Shoutcastradio_1594233207_3fb67bd6b1_ShowTrackInfoRunnable(Shoutcastradio_1594233207_3fb67bd6b1 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingItem = null;
    // Only title and description come from the item; everything else is blank.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Scroll offset reset to 0 and showingTrackInfo set before showDialog(2), so both already hold
    // when it runs.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
