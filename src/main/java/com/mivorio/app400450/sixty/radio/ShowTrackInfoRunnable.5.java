package com.mivorio.app400450.sixty.radio;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1594237847_a934637f87 outer;
  final AudioItem val$a;

  ShowTrackInfoRunnable(Shoutcastradio_1594237847_a934637f87 outer, AudioItem paramAudioItem)
  {
    this.outer = outer;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Shoutcastradio_1594237847_a934637f87.access$5200(outer);
    Shoutcastradio_1594237847_a934637f87.access$5400(outer);
    outer.trackInfoTitle = val$a.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$a.description;
    Shoutcastradio_1594237847_a934637f87.access$5000(outer);
    outer.trackInfoShowing = true;
    outer.showDialog(2);
  }
}
