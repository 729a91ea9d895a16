/*
 * Receives a TrackInfo lookup result for the AudioItem captured at construction and shows it in
 * dialog 2. It closes dialog 3 and clears trackInfoTask and trackInfoItem before filling the
 * fields; title and description always come from the item, and artist, album and year from the
 * result when it is not null.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232769_805fd9c039_TrackInfoLoadedCallback
    implements TrackInfoCallback {
    final Shoutcastradio_1594232769_805fd9c039 activity;
    final AudioItem item;

    Shoutcastradio_1594232769_805fd9c039_TrackInfoLoadedCallback(Shoutcastradio_1594232769_805fd9c039 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            // Copied as they are; a null field in a non-null result stays null.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields so values from a previously shown item do not
            // carry over.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
