package com.mivorio.app400450.sixty.radio;

/**
 * Shows track info for the captured item. A null trackInfo leaves artist, album and year blank
 * instead of keeping values from an earlier item.
 */
final class Shoutcastradio_1594228276_b8e2eadf97$16 implements TrackInfoCallback {
  final AudioItem item;
  final Shoutcastradio_1594228276_b8e2eadf97 this$0;

  Shoutcastradio_1594228276_b8e2eadf97$16(Shoutcastradio_1594228276_b8e2eadf97 shoutcastradio_1594228276_b8e2eadf97, AudioItem audioitem)
  {
    this.this$0 = shoutcastradio_1594228276_b8e2eadf97;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, whatever trackInfo holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog(2), so the flag is already true when the dialog appears.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
