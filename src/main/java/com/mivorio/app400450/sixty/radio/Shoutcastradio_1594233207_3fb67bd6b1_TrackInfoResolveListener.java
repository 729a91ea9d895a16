/*
 * Callback for a StreamInfoTask started for one AudioItem. A resolve passes that item and its
 * metadata to showTrackInfo; an error opens nothing and only stores the HTML in lastBadHtml for
 * two codes.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233207_3fb67bd6b1_TrackInfoResolveListener
  implements StreamInfoTask.ResolveListener
{
  final Shoutcastradio_1594233207_3fb67bd6b1 outer;
  final AudioItem item;

  Shoutcastradio_1594233207_3fb67bd6b1_TrackInfoResolveListener(Shoutcastradio_1594233207_3fb67bd6b1 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackMetadata metadata)
  {
    // Metadata passed through unchanged.
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML on the activity; other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = html;
  }
}
