/*
 * Completes a track info lookup for the item captured at construction. Dialog 3 is removed and
 * infoTask and pendingTrack are cleared. The title and description are then copied from the item
 * and artist, album and year from the result, or set to empty strings when it is null, before
 * dialog 2 opens.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Fills the track info fields from the loaded info, then shows dialog 2 in place of dialog 3.
 */
final class Shoutcastradio_1594231301_e769c3ef23_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Shoutcastradio_1594231301_e769c3ef23 activity;
    private final AudioItem item;

    Shoutcastradio_1594231301_e769c3ef23_TrackInfoLoadedCallback(Shoutcastradio_1594231301_e769c3ef23 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingTrack = null;
        // The title comes from the item in both branches, never from the result.
        this.activity.trackInfoTitle = this.item.title;
        // With null info the fields are cleared, so values from an earlier track are not shown.
        if (info != null) {
            // Copied as is, so a null field in a non-null result is not replaced.
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set before the refresh and showDialog, so the dialog opens with this
        // item's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
