/*
 * Opens dialog 2 for an item with no looked-up data. It removes dialog 3, clears trackTask and
 * pendingItem on the activity, sets the title and description from the item, and blanks artist,
 * album, year and the Shoutcast field before showing the dialog.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows only the item's title and description, and blanks every other field so nothing from an
 * earlier item remains.
 */
final class Shoutcastradio_1594228276_b8e2eadf97_ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;

  Shoutcastradio_1594228276_b8e2eadf97_ShowTrackInfoRunnable(Shoutcastradio_1594228276_b8e2eadf97 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Raised before showDialog(2), which runs the dialog callbacks synchronously.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

  final Shoutcastradio_1594228276_b8e2eadf97 activity;
}
