/*
 * Listener bound to one item. onResolved passes that same item with the metadata to
 * owner.onTrackInfoLoaded, while onError opens no dialog and can only store the html.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Receives the stream info fetch result for one item.
 */
final class Shoutcastradio_1594224091_a261cf6f3a_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {

  Shoutcastradio_1594224091_a261cf6f3a_TrackInfoResolveListener(final Shoutcastradio_1594224091_a261cf6f3a owner
    , final AudioItem item) {
    this.owner=owner;
    this.item=item;
  }
  final Shoutcastradio_1594224091_a261cf6f3a owner;
  final AudioItem item;

@Override
  public final void onResolved(TrackMetadata metadata) {
// The captured item is passed on here, not any field read from owner at this moment.
owner.onTrackInfoLoaded(item,metadata);
  }

@Override
  public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 keep the returned html; any other failure is dropped silently.
    if(responseCode==-3||responseCode==-1)owner.lastFailedHtml = html;
  }

}
