package com.mivorio.app400450.sixty.radio;

/* Shows the track info dialog with only the AudioItem's own title and description. */
final class TrackInfoFallbackRunnable implements Runnable {
    final ShoutcastradioActivity outer;
   private final AudioItem item;

   TrackInfoFallbackRunnable(ShoutcastradioActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      ShoutcastradioActivity.access$5200(this.outer);
      // Unlike TrackInfoReadyCallback, access$5400 runs here before the fields are filled.
      ShoutcastradioActivity.access$5400(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Every field except title and description is blanked so nothing from the earlier item
      // remains.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = item.description;
      ShoutcastradioActivity.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

}
