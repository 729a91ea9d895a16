/*
 * A resolve listener for one request. On success it passes the captured item and the metadata to
 * onTrackInfoReady on the outer activity. On an error it may keep the returned html in
 * lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Forwards the resolved metadata for item to the activity.
 */
final class Shoutcastradio_1594233767_a2c05d546f_ResolveTrackInfoListener implements StreamInfoTask.ResolveListener {
   final Shoutcastradio_1594233767_a2c05d546f outer;

   /**
    * Fixed at construction, so the callback always reports the item the request was started for.
    */
   private final AudioItem item;

   Shoutcastradio_1594233767_a2c05d546f_ResolveTrackInfoListener(Shoutcastradio_1594233767_a2c05d546f activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void onResolved(TrackMetadata trackMetadata) {
      outer.onTrackInfoReady(item, trackMetadata);
   }

   /**
    * Any other reason is dropped silently and leaves lastBadHtml unchanged.
    */
   @Override
   public final void onError(String html, int reason) {
      // only the reasons -3 and -1 keep the returned html
      if (reason == -3 || reason == -1) {
         outer.lastBadHtml = html;
      }
   }
}
