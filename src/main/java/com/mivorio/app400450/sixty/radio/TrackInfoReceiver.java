/*
 * Callback that receives a TrackInfo for an AudioItem and fills the activity's track-info fields
 * from both: title and description from the item, artist, album and year from the TrackInfo. It
 * then clears the pending task and item, closes dialog 3 and shows dialog 2, the same steps
 * ShowTrackInfoRunnable takes without a TrackInfo.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Shoutcastradio_1594228332_ea62761dfe activity;
    final AudioItem item;

    TrackInfoReceiver(Shoutcastradio_1594228332_ea62761dfe activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked so a
        // previous track's values are not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
