/*
 * Relays a stream-info resolve result to the outer object: a resolved result shows the item's
 * track info, and an error stores its message only for codes -3 and -1.
 */
package com.mivorio.app400450.sixty.radio;

final class ShowTrackInfoListener
  implements StreamInfoTask.ResolveListener
{
  final Shoutcastradio_1594237847_a934637f87 outer;
  final AudioItem item;

  ShowTrackInfoListener(Shoutcastradio_1594237847_a934637f87 outer, AudioItem paramAudioItem)
  {
    this.outer = outer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(TrackMetadata paramTrackMetadata)
  {
    outer.showTrackInfo(item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      outer.lastBadHtml = paramString;
  }
}
