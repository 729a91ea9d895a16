/*
 * Completes a track info lookup for the item captured at construction, on the activity it was
 * built with. It removes dialog 3, clears trackTask and pendingItem, and writes the title and
 * description from the item and artist, album and year from the result. It then shows dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows track info for the captured item. A null trackInfo leaves artist, album and year blank
 * instead of keeping values from an earlier item.
 */
final class Shoutcastradio_1594228276_b8e2eadf97_TrackInfoLoadedCallback implements TrackInfoCallback {
  final AudioItem item;
  final Shoutcastradio_1594228276_b8e2eadf97 activity;

  Shoutcastradio_1594228276_b8e2eadf97_TrackInfoLoadedCallback(Shoutcastradio_1594228276_b8e2eadf97 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.trackTask = null;
    this.activity.pendingItem = null;
    // The title always comes from the item; the TrackInfo supplies only artist, album and year.
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Copied as given, so a null field inside a non-null result is not replaced with an empty
      // string.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, whatever trackInfo holds.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set before showDialog(2), so the flag is already true when the dialog appears.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
