package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594224091_a261cf6f3a$16 implements TrackInfoListener {

  Shoutcastradio_1594224091_a261cf6f3a$16(final Shoutcastradio_1594224091_a261cf6f3a owner
    , final AudioItem item) {
    this.owner=owner;
    this.item=item;
  }
  final Shoutcastradio_1594224091_a261cf6f3a owner;
  final AudioItem item;

@Override
  public final void onTrackInfo(TrackInfo data) {
// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
owner.removeDialog(3);
Shoutcastradio_1594224091_a261cf6f3a.access$5200(owner);
owner.trackInfoTitle = item.title;
    if(data!=null){
      owner.trackInfoArtist = data.artist;
      owner.trackInfoAlbum = data.album;
      owner.trackInfoYear = data.year;
    }else{
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Shoutcastradio_1594224091_a261cf6f3a.access$5000(owner);
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    Shoutcastradio_1594224091_a261cf6f3a.access$5400(owner);
    owner.showDialog(2);
  }
}
