package com.mivorio.app400450.sixty.radio;

/**
 * Fills the activity's track info fields from a lookup result and opens the results dialog.
 */
final class TrackInfoCallbackListener implements TrackInfoCallback {

	final AudioPlayerActivity activity;
	final AudioItem item;
	
	TrackInfoCallbackListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info progress dialog
		activity.removeDialog(3);
		AudioPlayerActivity.refreshTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the results dialog, with artist, album and year blank rather
		// than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		AudioPlayerActivity.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// The state is cleared only after the views have been refreshed with the new values.
		AudioPlayerActivity.clearTrackInfoState(activity);
		// 2: track info results dialog
		activity.showDialog(2);
	}
}
