/*
 * Fills the activity's track info fields from the item alone and opens dialog 2. Dialog 3 is
 * removed and metadataAsyncTask and pendingItem are cleared first. Artist, album, year and the
 * Shoutcast field become empty strings, and the scroll position is zeroed.
 */
package com.mivorio.app400450.sixty.radio;

// Shows the track info dialog with only the item's own title and description.
final class Shoutcastradio_1594228573_1253380f7e_ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Shoutcastradio_1594228573_1253380f7e outer;
    final /* synthetic */ AudioItem item;

    Shoutcastradio_1594228573_1253380f7e_ShowTrackInfoRunnable(Shoutcastradio_1594228573_1253380f7e activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataAsyncTask = null;
        this.outer.pendingItem = null;
        // Here the dialog is prepared before the fields are set, and refreshTrackInfoViews() fills
        // in the values afterwards.
        this.outer.trackInfoTitle = this.item.title;
        // Only the item's own title and description are shown; every other field is blanked.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // showDialog(2) runs the dialog's create and prepare callbacks before returning, so the
        // fields and this flag are set first.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
