/*
 * Runnable that shows dialog 2 for one AudioItem when no lookup metadata is used. It closes dialog
 * 3, drops trackInfoTask and pendingTrackItem so the activity no longer holds the request, and
 * fills the activity's track-info fields before showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232582_d3c3499c86_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1594232582_d3c3499c86 activity;
    final AudioItem item;

    Shoutcastradio_1594232582_d3c3499c86_ShowTrackInfoRunnable(Shoutcastradio_1594232582_d3c3499c86 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shows the item's own title and description with the other fields blanked.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset returns to 0 and the flag is set before showDialog(2) runs.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
