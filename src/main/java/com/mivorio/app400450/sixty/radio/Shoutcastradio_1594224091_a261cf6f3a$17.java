package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594224091_a261cf6f3a$17 implements Runnable {

  Shoutcastradio_1594224091_a261cf6f3a$17(final Shoutcastradio_1594224091_a261cf6f3a owner
    , final AudioItem item) {
    this.owner=owner;
    this.item=item;
  }
  final Shoutcastradio_1594224091_a261cf6f3a owner;
  final AudioItem item;

@Override
  public final void run(){
owner.removeDialog(3);
Shoutcastradio_1594224091_a261cf6f3a.access$5200(owner);
Shoutcastradio_1594224091_a261cf6f3a.access$5400(owner);
owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Shoutcastradio_1594224091_a261cf6f3a.access$5000(owner);
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
