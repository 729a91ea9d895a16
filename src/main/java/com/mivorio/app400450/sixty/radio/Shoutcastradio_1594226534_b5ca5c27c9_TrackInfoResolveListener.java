/*
 * Listener holding one activity and item. onInfoLoaded hands the captured item and the TrackInfo2
 * to showShoutcastTrackInfo, and onError stores html in lastBadHtml only when errorStatus is -3 or
 * -1.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Callback for ShoutcastInfoTask that shows the loaded info for the given item.
 */
final class Shoutcastradio_1594226534_b5ca5c27c9_TrackInfoResolveListener implements ShoutcastInfoTask.Callback
{
  final Shoutcastradio_1594226534_b5ca5c27c9 activity;
  final AudioItem item;

  Shoutcastradio_1594226534_b5ca5c27c9_TrackInfoResolveListener(Shoutcastradio_1594226534_b5ca5c27c9 paramShoutcasterActivity, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcasterActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo2 info)
  {
    this.activity.showShoutcastTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int errorStatus)
  {
    // Other status codes leave lastBadHtml unchanged and show nothing.
    if ((errorStatus == -3) || (errorStatus == -1))
      this.activity.lastBadHtml = html;
  }
}
