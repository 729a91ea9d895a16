/*
 * Handles a finished TrackInfo lookup for one AudioItem by copying the results into the activity's
 * trackInfo fields and then opening dialog 2. The steps run in a fixed order: dialog 3 is removed,
 * the pending task and item references are cleared, every field is assigned, and only then is
 * dialog 2 shown.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows the info dialog for one track, using blank fields where no info came back.
 */
final class Shoutcastradio_1594226761_04589f587b_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Shoutcastradio_1594226761_04589f587b activity;
    final AudioItem _track;

    Shoutcastradio_1594226761_04589f587b_TrackInfoLoadedCallback(Shoutcastradio_1594226761_04589f587b ui, AudioItem track) {
        this.activity = ui;
        this._track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        // Both references are cleared on every call, whether or not info arrived.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackItem = null;
        // The title always comes from the captured track and is never taken from info.
        this.activity.trackInfoTitle = this._track.title;
        // Null info blanks the fields, so the labels never keep values from an earlier track.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on every call, whether or not info arrived.
        this.activity.trackInfoShoutcast = "";
        // Like the title, the description is taken from the AudioItem and never from the lookup.
        this.activity.trackInfoDescription = this._track.description;
        // Runs only after every field is assigned, so the labels show this track's values.
        this.activity.trackInfoScrollY = 0;
        // retrievingMetadata is raised just before showDialog(2), the same as on the fallback
        // path.
        this.activity.retrievingMetadata = true;
        this.activity.showDialog(2);
    }
}
