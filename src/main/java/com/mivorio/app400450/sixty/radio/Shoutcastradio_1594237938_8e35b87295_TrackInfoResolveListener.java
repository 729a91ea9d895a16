/*
 * Each instance binds one AudioItem to Shoutcastradio_1594237938_8e35b87295. The metadata that
 * StreamInfoTask later delivers is thus paired, through activity.showTrackInfo, with the item the
 * lookup was started for.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Passes resolved metadata for item on to the activity. On failure it keeps the HTML only for
 * positions -3 and -1 and drops the rest.
 */
final class Shoutcastradio_1594237938_8e35b87295_TrackInfoResolveListener implements
    StreamInfoTask.ResolveListener {
  final Shoutcastradio_1594237938_8e35b87295 activity;
  final AudioItem item;

  Shoutcastradio_1594237938_8e35b87295_TrackInfoResolveListener(Shoutcastradio_1594237938_8e35b87295 activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(final TrackMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String html,
      final int playableContentPos) {
    // -3 (HTTP error) and -1 (no status page) are the codes that will not change on retrying; -2,
    // a connection failure, is not recorded.
    if (playableContentPos == -3
        || playableContentPos == -1) {
      activity.lastBadHtml = html;
    }
  }
}
