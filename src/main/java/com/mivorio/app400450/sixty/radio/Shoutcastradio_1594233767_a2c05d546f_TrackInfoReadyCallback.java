/*
 * A callback that takes the fetched TrackInfo for one AudioItem, fills the outer activity's
 * trackInfo fields and opens dialog 2. Title and description come from the item, while artist,
 * album and year come from info when it is non-null. Dialog 3 is removed and trackInfoTask and
 * pendingTrack are cleared first.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233767_a2c05d546f_TrackInfoReadyCallback implements TrackInfoCallback {
  final Shoutcastradio_1594233767_a2c05d546f outer;

  private final AudioItem item;

  Shoutcastradio_1594233767_a2c05d546f_TrackInfoReadyCallback(Shoutcastradio_1594233767_a2c05d546f activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrack = null;

    outer.trackInfoTitle = item.title;
    // A null info blanks artist, album and year so values from an earlier item never carry over.
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Cleared on both paths, like the fallback runnable does.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // The scroll offset restarts at 0 for each new item.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    // Every trackInfo field is set before showDialog(2).
    outer.showDialog(2);
  }
}
