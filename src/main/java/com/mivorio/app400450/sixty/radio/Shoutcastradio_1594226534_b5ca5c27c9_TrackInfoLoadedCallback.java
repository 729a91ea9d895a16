/*
 * Callback bound to one activity and item. It removes dialog 3, calls showSleepModeMessage, writes
 * the six track fields and calls cancelClearTrackInfo. It then sets showingTrackInfo, dismisses
 * the previous track info dialog, and finally shows dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Fills the activity's track info fields from the item and the loaded info, then shows dialog 2.
 */
final class Shoutcastradio_1594226534_b5ca5c27c9_TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Shoutcastradio_1594226534_b5ca5c27c9 activity;
  final AudioItem item;

  Shoutcastradio_1594226534_b5ca5c27c9_TrackInfoLoadedCallback(Shoutcastradio_1594226534_b5ca5c27c9 paramShoutcasterActivity, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcasterActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.showSleepModeMessage();
    this.activity.trackInfoTitle = item.title;
    // Null info blanks artist, album and year, so values from an earlier item are not shown.
    if (info != null)
    {
      // Fields of a non-null info are copied as they are, so a null artist, album or year inside
      // it stays null.
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.cancelClearTrackInfo();
    // showingTrackInfo is already true by the time dismissTrackInfoDialog and showDialog(2) run.
    this.activity.showingTrackInfo = true;
    // The previous track info dialog is dismissed before dialog 2 is shown.
    this.activity.dismissTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
