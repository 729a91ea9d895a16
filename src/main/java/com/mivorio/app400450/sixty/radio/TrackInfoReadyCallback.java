package com.mivorio.app400450.sixty.radio;

final class TrackInfoReadyCallback implements TrackInfoCallback {
  final ShoutcastradioActivity outer;

  private final AudioItem item;

  TrackInfoReadyCallback(ShoutcastradioActivity activity, AudioItem item1) {
    outer = activity;
    item = item1;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    ShoutcastradioActivity.access$5200(outer);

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

    ShoutcastradioActivity.access$5000(outer);
    outer.showingTrackInfo = true;
    ShoutcastradioActivity.access$5400(outer);
    // Every trackInfo field is set before showDialog(2).
    outer.showDialog(2);
  }
}
