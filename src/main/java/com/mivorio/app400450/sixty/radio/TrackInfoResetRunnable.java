package com.mivorio.app400450.sixty.radio;

/**
 * Opens the results dialog showing only the item's own title and description, with every looked-up
 * field blank.
 */
final class TrackInfoResetRunnable implements Runnable {

	final AudioPlayerActivity activity;
	final AudioItem item;
	
	TrackInfoResetRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// 3: track info progress dialog
		activity.removeDialog(3);
		AudioPlayerActivity.refreshTrackInfoState(activity);
		// Here the state is cleared before the fields are filled, while TrackInfoCallbackListener
		// clears it afterwards.
		AudioPlayerActivity.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		AudioPlayerActivity.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// 2: track info results dialog
		activity.showDialog(2);
	}
}
