package com.mivorio.app400450.sixty.radio;

/**
 * Shows only the item's title and description, and blanks every other field so nothing from an
 * earlier item remains.
 */
final class Shoutcastradio_1594228276_b8e2eadf97$17 implements Runnable {
  final AudioItem item;

  Shoutcastradio_1594228276_b8e2eadf97$17(Shoutcastradio_1594228276_b8e2eadf97 shoutcastradio_1594228276_b8e2eadf97, AudioItem audioitem)
  {
    this.this$0 = shoutcastradio_1594228276_b8e2eadf97;
    this.item = audioitem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }

  final Shoutcastradio_1594228276_b8e2eadf97 this$0;
}
