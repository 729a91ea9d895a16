/*
 * Finishes a track info lookup for the item it was built with. It removes dialog 3, clears
 * metadataAsyncTask and pendingItem, copies the title and description from the item and artist,
 * album and year from the result when present, blanks the Shoutcast field, zeroes the scroll
 * position and opens dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

// Fills in and shows the track info dialog once the track info is known.
final class Shoutcastradio_1594228573_1253380f7e_TrackInfoLoadedCallback implements TrackInfoCallback {
    final /* synthetic */ Shoutcastradio_1594228573_1253380f7e outer;
    final /* synthetic */ AudioItem item;

    Shoutcastradio_1594228573_1253380f7e_TrackInfoLoadedCallback(Shoutcastradio_1594228573_1253380f7e activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.metadataAsyncTask = null;
        this.outer.pendingItem = null;
        // The title is taken from the item even when the result is non-null.
        this.outer.trackInfoTitle = this.item.title;
        // A null result falls back to empty strings, so values from an earlier track are not left
        // behind.
        if (trackInfo != null) {
            // Values are copied as is, so a null inside a non-null result stays null.
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Views are refreshed and the flag is set before the dialog is prepared and shown, so it
        // opens with the new values.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
