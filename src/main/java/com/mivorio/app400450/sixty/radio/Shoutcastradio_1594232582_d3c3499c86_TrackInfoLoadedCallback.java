/*
 * Turns a finished TrackInfo lookup into dialog 2 for the AudioItem captured at construction. It
 * closes dialog 3, clears trackInfoTask and pendingTrackItem so the activity no longer holds the
 * request, copies artist, album and year from the result, and sets the scroll offset to 0 before
 * showing the dialog.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232582_d3c3499c86_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Shoutcastradio_1594232582_d3c3499c86 activity;
    final AudioItem item;

    Shoutcastradio_1594232582_d3c3499c86_TrackInfoLoadedCallback(Shoutcastradio_1594232582_d3c3499c86 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the results are shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year to empty strings rather than null. Title and
        // description always come from the item.
        if (info != null) {
            // A non-null result is copied field by field, so a null artist, album or year inside
            // it stays null.
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blank on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
