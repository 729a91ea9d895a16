package com.mivorio.app400450.sixty.radio;

/**
 * Forwards the resolved metadata for item to the activity.
 */
final class ResolveTrackInfoListener implements ShoutcastInfoTask.Callback {
   final ShoutcastradioActivity outer;

   private final AudioItem item;

   ResolveTrackInfoListener(ShoutcastradioActivity activity, AudioItem item1) {
      outer = activity;
      item = item1;
   }

   @Override
   public final void onTrackMetadata(TrackMetadata trackMetadata) {
      ShoutcastradioActivity.access$3100(outer, item, trackMetadata);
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
