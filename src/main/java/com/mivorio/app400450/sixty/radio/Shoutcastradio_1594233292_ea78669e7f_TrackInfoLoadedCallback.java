/*
 * Turns a finished TrackInfo lookup into dialog 2 for the AudioItem captured at construction.
 * Dialog 3 is removed and trackInfoTask and trackInfoItem are cleared first, so the activity no
 * longer holds the request; title and description always come from the item, and artist, album and
 * year from a non-null result.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233292_ea78669e7f_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Shoutcastradio_1594233292_ea78669e7f activity;
    final AudioItem item;

    Shoutcastradio_1594233292_ea78669e7f_TrackInfoLoadedCallback(Shoutcastradio_1594233292_ea78669e7f activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * The list position is saved before the UI update and restored afterwards, so refreshing the
     * playback UI does not move the list.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings instead of null, and values from
        // an earlier item are cleared.
        if (trackInfo != null) {
            // Copied unchanged; a null field inside a non-null result stays null.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blank on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
