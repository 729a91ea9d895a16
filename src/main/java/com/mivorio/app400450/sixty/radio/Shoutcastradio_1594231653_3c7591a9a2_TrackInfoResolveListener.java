/*
 * Bridges a StreamInfoTask lookup back to the owner for one captured AudioItem: success hands the
 * item and metadata to showTrackInfoDialog, and an error only updates lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594231653_3c7591a9a2_TrackInfoResolveListener
  implements StreamInfoTask.ResolveListener
{
  final Shoutcastradio_1594231653_3c7591a9a2 owner;
  final AudioItem item;
  
  Shoutcastradio_1594231653_3c7591a9a2_TrackInfoResolveListener(Shoutcastradio_1594231653_3c7591a9a2 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResolved(final TrackMetadata result)
  {
    // The metadata is passed on unchanged together with the item fixed at construction.
    this.owner.showTrackInfoDialog(this.item, result);
  }
  
  @Override
  public final void onError(String message, int type)
  {
    // Only error types -3 and -1 keep the message in lastBadHtml. Other types are ignored and no
    // dialog is shown.
    if ((type == -3) || (type == -1)) {
      this.owner.lastBadHtml = message;
    }
  }
}
