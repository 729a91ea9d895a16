/*
 * Runnable that swaps dialog 3 for dialog 2, showing only the captured item's title and
 * description with every other track field blanked.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594224091_a261cf6f3a_ShowTrackInfoRunnable implements Runnable {

  Shoutcastradio_1594224091_a261cf6f3a_ShowTrackInfoRunnable(final Shoutcastradio_1594224091_a261cf6f3a owner
    , final AudioItem item) {
    this.owner=owner;
    this.item=item;
  }
  final Shoutcastradio_1594224091_a261cf6f3a owner;
  final AudioItem item;

@Override
  public final void run(){
owner.removeDialog(3);
// trackInfoTask and trackInfoItem are both nulled here, so the owner holds neither reference once
// dialog 2 opens.
owner.trackInfoTask = null;
owner.trackInfoItem = null;
owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
