/*
 * Runnable bound to one activity and item. It removes dialog 3, calls showSleepModeMessage and
 * dismissTrackInfoDialog, and writes the six track fields. It then calls cancelClearTrackInfo and
 * sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows track info for the item with only the title and description. Artist, album, year and
 * shoutcast fields are blanked.
 */
final class Shoutcastradio_1594226534_b5ca5c27c9_ShowTrackInfoRunnable implements Runnable
{
  final Shoutcastradio_1594226534_b5ca5c27c9 activity;
  final AudioItem item;

  Shoutcastradio_1594226534_b5ca5c27c9_ShowTrackInfoRunnable(Shoutcastradio_1594226534_b5ca5c27c9 paramShoutcasterActivity, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcasterActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // showSleepModeMessage runs right after dialog 3 is removed, before any track field is
    // touched.
    this.activity.showSleepModeMessage();
    // The old dialog is dismissed before the fields change.
    this.activity.dismissTrackInfoDialog();
    // item is read without a null check, so a null item fails here after dialog 3 is already gone.
    this.activity.trackInfoTitle = item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.cancelClearTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
