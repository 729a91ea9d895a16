/*
 * Delivers the outcome of a stream info resolve to the activity. Success calls showTrackInfo with
 * the captured item, and failure touches only lastFailedUrl, never showing a dialog or message
 * from here.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Resolve callback for one item. A failure records the URL only for results -3 and -1; other codes
 * are ignored.
 */
final class Shoutcastradio_1594228276_b8e2eadf97_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
  final AudioItem item;
  final Shoutcastradio_1594228276_b8e2eadf97 activity;

  Shoutcastradio_1594228276_b8e2eadf97_TrackInfoResolveListener(Shoutcastradio_1594228276_b8e2eadf97 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onError(String url, int result)
  {
    // Any other result leaves lastFailedUrl as it was, so it may still hold a url from an earlier
    // failure.
    if (result == -3 || result == -1)
      this.activity.lastFailedUrl = url;
  }

  @Override
  public final void onResolved(TrackMetadata metadata)
  {
    // Metadata is passed on together with the item captured at construction.
    this.activity.showTrackInfo(this.item, metadata);
  }
}
