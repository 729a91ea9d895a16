/*
 * Shows dialog 2 for an item whose tags are not loaded. It closes dialog 3 and drops the outer
 * object's pending load. Title and description come from the AudioItem, and the other fields are
 * blanked so no earlier track's values remain.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594237847_a934637f87_ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1594237847_a934637f87 outer;
  final AudioItem item;

  Shoutcastradio_1594237847_a934637f87_ShowTrackInfoRunnable(Shoutcastradio_1594237847_a934637f87 outer, AudioItem paramAudioItem)
  {
    this.outer = outer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.loadTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.trackInfoShowing = true;
    outer.showDialog(2);
  }
}
