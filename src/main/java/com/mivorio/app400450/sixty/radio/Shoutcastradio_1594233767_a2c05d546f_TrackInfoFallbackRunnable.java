/*
 * A Runnable that opens dialog 2 for an AudioItem when no track info is available, after removing
 * dialog 3. It clears trackInfoTask and pendingTrack first, then rewrites every trackInfo field,
 * so the dialog reads a complete set of values.
 */
package com.mivorio.app400450.sixty.radio;

/* Shows the track info dialog with only the AudioItem's own title and description. */
final class Shoutcastradio_1594233767_a2c05d546f_TrackInfoFallbackRunnable implements Runnable {
    final Shoutcastradio_1594233767_a2c05d546f outer;
   private final AudioItem item;

   Shoutcastradio_1594233767_a2c05d546f_TrackInfoFallbackRunnable(Shoutcastradio_1594233767_a2c05d546f activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingTrack = null;
      this.outer.trackInfoTitle = this.item.title;
      // Every field except title and description is blanked so nothing from the earlier item
      // remains.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = item.description;
      // trackInfoScrollY is reset to 0 for each item shown.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

}
