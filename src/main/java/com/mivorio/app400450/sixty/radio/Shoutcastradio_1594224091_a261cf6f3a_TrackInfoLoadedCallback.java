/*
 * Callback that receives the looked-up TrackInfo for one captured item and turns it into dialog 2.
 * Dialog 3 is removed, the owner's pending task and item are nulled, the fields are filled, and
 * the scroll resets to the top.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594224091_a261cf6f3a_TrackInfoLoadedCallback implements TrackInfoCallback {

  Shoutcastradio_1594224091_a261cf6f3a_TrackInfoLoadedCallback(final Shoutcastradio_1594224091_a261cf6f3a owner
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
owner.trackInfoTask = null;
owner.trackInfoItem = null;
owner.trackInfoTitle = item.title;
    // Data fields are copied as they are; only a null data object is turned into empty strings.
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
    owner.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
