/*
 * Runs a playlist screen for live streams and audio tracks. In onCreate the playlist is either
 * built straight from resource arrays or requested from a playlist manager service, which loads or
 * expands it. The result is shown in a RecyclerView whose row clicks and context menus call back
 * into this activity. onStart binds to an audio playback service and an audio cache service and
 * registers three local broadcast receivers; onStop saves an expandable playlist and releases all
 * of them. Playback commands go to the audio service as started intents, and state, position,
 * title and error broadcasts come back to update the controls. The playlist, the service
 * references and the pending permission and track info fields are shared by the service callbacks,
 * receivers, dialogs and menu handlers.
 */
package com.mivorio.app400450.sixty.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, playlist row listener and row context menu listener, so
 * refreshPlaylistView passes this same instance to the adapter for all three roles.
 */
public class Shoutcastradio_1594228967_3841f72c83
		extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of the screen; isParentReachable delegates to it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

	/**
	 * -1 means no value yet, and onCreate then replaces it with StationNames.getDefaultId. Both
	 * share paths pass it to StationNames.getName when no track text could be built.
	 */
	int accentColor = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// services
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private int toolbarColor;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * gates loading in onCreate, re-syncing in onRestart and saving in onStop, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. Whichever of the service
	 * connection or refreshPlaylistView first sees both a playlist and a service starts track 0 if
	 * the service is stopped, or paused on another playlist, and then clears it.
	 */
	private boolean autoRefreshPending;
	private boolean activityRetained;

	// UI items
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Null until the options menu has been built with a refresh item; while it is null,
	 * showRefreshAction records its request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
	 * and it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheBinding;
	// The color used to tint the playback controls
	private int controlColor = 0xdfffffff;
	private int darkColor = 0xdfffffff;
	private boolean cacheServiceBound;
	private boolean audioServiceBound;
	/**
	 * Stops onStart from issuing a second bindService while a binding is outstanding; onStop
	 * clears it together with audioServiceBound after unbinding.
	 */
	private boolean audioServiceBinding;
	// Set Ringtone stuff
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which context menu entries appear and whether onContextItemSelected acts
	 * on them; only sharing is on by default.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Hold the request code (1 ringtone, 2 notification sound, 3 alarm) and the playlist position
	 * across the permission dialogs and the system settings screen. -1 in both means nothing is
	 * pending, and the flow resets them to -1 once it completes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Last text put on the title view. It is restored from the saved state, and the stop handling
	 * compares it with the no_track string.
	 */
	private String statusText;
	private PlayerType streamSource = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * there and may safely touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Position taken from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
	 * priority over autoRefreshPending and is consumed by whichever of the service connection or
	 * refreshPlaylistView runs with both playlist and service available.
	 */
	private int autoPlayTrack = -1;

	private CacheSyncTask cacheSyncTask;
	private boolean timeVisible = false;

	// track info stuff
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows. They are filled before showDialog(2), read in
	 * onPrepareDialog and round-tripped through the saved state, so the dialog can be rebuilt
	 * after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before showDialog(3), cleared once a result or
	 * an error arrives, and saved under GettingTrackInfo while still set.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with an item's uri by isNewBadHtml; it is restored from and saved to the state
	 * bundle under LastBad7Html.
	 */
	volatile String lastBadHtml;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. serviceRef.get() may yield null, and
			// the checks that follow allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			updateProgressDisplay();
			// A paused session of this playlist makes the time display blink again as soon as the
			// screen reconnects.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressAnimator != null)
					progressAnimator.start();
			}
			// If the service already holds a non-empty playlist that isSameAs ours, the service's
			// instance is adopted so both share one current index and state. If the service holds
			// none or an empty one, ours is handed over. A different non-empty playlist is left
			// alone, so playback started elsewhere keeps running.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// Computed after the hand-over, so it is true whenever ours was just given to the
				// service.
				boolean playlistIsPlaying = playlist.isSameAs(audioService
						.getPlaylist());
				// A requested track wins over auto-refresh. It starts when the service is stopped
				// or paused on another playlist, and both flags are then cleared so
				// refreshPlaylistView cannot start playback a second time. Example: AutoPlayTrack
				// 2 while another list is paused starts track 2, but while this list is already
				// playing the request is dropped without starting anything.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoRefreshPending = false;
					return;
				}
				// On a fresh launch with no explicit track, playback starts from the first row
				// under the same conditions.
				if (autoRefreshPending) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsPlaying)) {
						playTrack(0);
					}
					autoRefreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// drops it.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at its data files as soon as it connects, before anything
			// asks it about items.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadInBackground("Shoutcastradio_1594228967_3841f72c83_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer progressAnimator = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible. onStop and the
			// non-paused playback states stop the timer and force the view visible, so the time
			// does not stay hidden.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Refreshes the seek bar and time text from the service position, then reschedules
			// itself one second later only while the service reports playing, so the loop ends by
			// itself on pause or stop. A position of -1 shows 0:00. The next tick is posted
			// through the seek bar when one exists, otherwise through the time view.
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. It starts with the title, adds the non-empty ones of
	 * album, artist and year in parentheses separated by commas, then appends the uri when it is
	 * shareable. Example: title Song, no album, artist Band and year 1999 give "Song (Band,
	 * 1999)". An item without a title uses only its uri. The text is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasReleaseDate;
				String album = item.album;
				String artist = item.artist;
				String releaseDate = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
				// The parentheses appear only if at least one detail exists, and the branches keep
				// commas strictly between present parts, so no leading or trailing comma is
				// produced.
				if (hasAlbum || hasArtist || hasReleaseDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasReleaseDate)
							title += ", " + releaseDate;
					} else if (hasArtist) {
						title += artist;
						if (hasReleaseDate)
							title += ", " + releaseDate;
					} else {
						if (hasReleaseDate)
							title += releaseDate;
					}
					title += ")";
				}
				// A shareable uri is appended even when there are no details, with a single space
				// before it.
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					title = item.uri;
			}
			nowPlayingText = title;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stage that needs storage access in the sound-setting flow, reached once writing system
	 * settings is allowed. Without external storage write permission it requests it, first showing
	 * a confirmation when the platform says a rationale is due; the answer arrives in
	 * onRequestPermissionsResult under the same request code. With the permission already granted
	 * it calls setAsSound at once. Example: code 2 and index 5 with the permission held set row 5
	 * as the notification sound and clear the pending fields.
	 */
	private void requestRingtonePermission(final int requestCode,
			final int itemIndex) {
		// Stored first, because the dialog callbacks and onRequestPermissionsResult only receive
		// the request code and must still find the row.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// First see if we have the permission
		int hasWriteStoragePermission = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// If we don't have permission, find out if we can show a
			// rationale to the user
			boolean showRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				// we can, so ask the user before requesting the permission
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int selection) {
								switch (selection) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Shoutcastradio_1594228967_3841f72c83.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining the rationale ends the flow, so no stale request
									// is left pending.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// if we can't show a rationale, just request permission
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// If we get this far, we must already have the permission
		switch (requestCode) {
		case 1:
			setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillisecs
	 * as its age limit. onCreate passes 0 when track info is or was on screen. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent(
				"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.action.LOAD",
				null,
				this, Shoutcastradio_1594228967_3841f72c83_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1594228967_3841f72c83_playlist.json");
		loadIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Common completion for the stream info paths. It clears the pending fields at once, then on
	 * the main thread removes the progress dialog, fills the track info fields and opens dialog 2.
	 * Usable metadata puts the stream's song title under the item title, two line separators
	 * apart, and builds a status block of lines for online state, listeners, peak, maximum and
	 * bitrate. Empty metadata leaves that block empty, which hides its section.
	 */
	void fetchTrackInfo(final AudioItem item,
			final TrackMetadata trackMetadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String nowPlaying;
					String nowPlayingText;
					removeDialog(3);
					// TrackMetadata.empty() is compared by reference, so only the object it
					// returns counts as having no data.
					if (trackMetadata != null
							&& trackMetadata != TrackMetadata.empty()) {
						String lineSep = System
								.getProperty("line.separator");
						trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? item.title
								+ lineSep
								+ lineSep
								+ trackMetadata.getSongTitle()
								: item.title;
						// A status of 0 reads as offline and any other value as online.
						nowPlaying = trackMetadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						nowPlaying += lineSep;
						nowPlaying += getString(
								R.string.metadata_current_listeners,
								trackMetadata.currentListeners,
								trackMetadata.uniqueListeners);
						nowPlaying += lineSep;
						nowPlaying += getString(
								R.string.metadata_peak_listeners,
								trackMetadata.peakListeners);
						nowPlaying += lineSep;
						nowPlaying += getString(
								R.string.metadata_max_listeners,
								trackMetadata.maxListeners);
						nowPlaying += lineSep;
						nowPlaying += getString(
								R.string.metadata_bitrate, trackMetadata.bitrate);
						nowPlayingText = nowPlaying;
					} else {
						trackInfoTitle = item.title;
						nowPlayingText = "";
					}
					trackInfoShoutcast = nowPlayingText;
					// These paths never fill artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, then stores
	 * its name under PLAYLIST_MODE in the shared preferences with a synchronous commit. A null or
	 * empty toastText, as the options menu passes, suppresses the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local playlist field is set directly.
	 * The mode name is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant. The
	 * cancel listener covers the back key and outside touches, which fire no click.
	 */
	private void showConfirmDialog(String question,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause: pause appears only while the service is playing this
	 * playlist, so playback of another playlist still shows play here. The buttons are looked up
	 * when their fields are still null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying
				&& isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Takes the activity explicitly and is called from CacheSyncTask's background loop. It is true
	 * only when the cache service is connected, the file name is non-empty and the resolved path
	 * exists on disk.
	 */
	private static boolean isItemCached(Shoutcastradio_1594228967_3841f72c83 activity,
			String fileName) {
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to skip the
	 * network lookup for a live stream whose uri equals lastBadHtml and to show empty metadata
	 * instead.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First stage of the sound flow when writing system settings is not yet allowed. After the
	 * user agrees, it opens the system screen for granting that to this package with request code
	 * 50, and onActivityResult resumes the flow from the stored code and row.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent sIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							sIntent.setData(Uri
									.parse("package:com.mivorio.app400450.sixty.radio"));
							startActivityForResult(sIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Brings the playlist of the audio service in line with a freshly loaded one
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service's playlist matches neither the current one nor newPlaylist, it is another
		// list, and the method returns without touching the service. If it isSameAs newPlaylist,
		// the current index of the new object is aligned with what the service is playing: the
		// service playlist's own index when that still points at the service's current item,
		// otherwise a lookup of that item in newPlaylist, first by item and then by uri. Example:
		// the service plays an item now at row 6 of the new list, so row 6 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new object reports the same state as the one
				// it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then simply adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color was supplied: the text color of the toolbar theme becomes the
	 * control color if such a theme exists; otherwise controlColor keeps its previous value.
	 * darkColor is the theme's tint of controlColor, or controlColor itself without a theme. Play,
	 * pause and stop are tinted with SRC_IN, which keeps each icon's shape but replaces its color.
	 * The title and time texts take the same color.
	 */
	private void applyToolbarColors(int toolbarBgColor) {
		if (toolbarBgColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarBgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				controlColor = toolbarBgColor;
			}
		} else {
			controlColor = toolbarBgColor;
		}
		darkColor = controlColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			darkColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(controlColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(controlColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Final step of the sound flow, checked in order: external storage mounted, playlist present,
	 * valid index, not a live stream, and for ringtones a device with telephony. Each failure ends
	 * in a long toast. On success SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type, and it answers with RINGTONE_SET or ERROR broadcasts. soundType must
	 * be one of the three types, or getSoundTypeName throws while the error message is being
	 * built.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);
		if (item != null) {
			if (item.type.isLiveStream()) {
				String message = getString(
						R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType));
				Toast.makeText(this, message, Toast.LENGTH_LONG)
						.show();
			} else {
				// hasTelephony also returns true when no TelephonyManager is available, so only
				// devices that report PHONE_TYPE_NONE are refused a ringtone.
				if (!hasTelephony()
						&& soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Starts one row: marks it current, hands the whole playlist to the service and sends the
	 * service's play action with the index as an extra. The row is read from the adapter, so
	 * nothing happens before an adapter exists or while audioService is null. trackTitleView is
	 * nulled so that the next updateProgressDisplay reloads the title from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
					index);
			startService(intent);
			trackTitleView = null;
			// The play intent doubles as the bind intent when no binding exists yet, and
			// onServiceConnected then repaints. When already bound, the display is refreshed at
			// once.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(
						intent,
						audioServiceConnection, 1);
			} else {
				updateProgressDisplay();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the
	 * stopped-state checks still see the latest text.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private static String getAnalyticsEvent() {
		String name = "Radio";
		name = name.toLowerCase() + "_event";
		return name;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		switch (soundType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ soundType);
		}
		return getString(nameId);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager service. A playlist
	 * built from only the fixed path, automatic source, current shuffle mode and repeat off is
	 * first made the manager's current playlist. The EXPAND request then names the arrays and the
	 * JSON file and asks for the result to be saved. The refresh spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Shoutcastradio_1594228967_3841f72c83_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);
		playlistExpander.path = "Shoutcastradio_1594228967_3841f72c83"
				+ "/"
				+ "radio_playlist_18";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Shoutcastradio_1594228967_3841f72c83_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1594228967_3841f72c83_track_files);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1594228967_3841f72c83_track_titles);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1594228967_3841f72c83_track_descriptions);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1594228967_3841f72c83_track_types);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1594228967_3841f72c83_playlist.json");
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls back
	 * to the saved position. Like the service connection, it consumes autoPlayTrack or
	 * autoRefreshPending once both playlist and service exist. Example: if the playlist arrives
	 * before the service binds, this does nothing and the connection starts playback; if the
	 * playlist arrives later, playback starts here.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null) {
			playlistView
					.setAdapter(new PlaylistAdapter(
							this,
							this, this,
							playlist,
							R.layout.audio_list_row_shoutcastradio_1594228967_3841f72c83));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoRefreshPending) {
				boolean playlistIsPlaying = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the flags are left as they are.
				return;
			}
			autoRefreshPending = false;
		}
	}

	/**
	 * A preferences file named for all audio screens rather than this activity. It holds the
	 * shuffle and repeat modes, while the list position uses the activity's own getPreferences.
	 */
	private SharedPreferences getPreferences4() {
		return this
				.getSharedPreferences(
						"com.mivorio.app400450.sixty.radio.AudioActivity",
						Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads listIndex, falling back to the top row when it was never saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition(listPosition);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state name and current index. It runs on pause and before a manual refresh, so the
	 * list reopens at the same spot.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int index = playlistLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs ours, whatever its playback state. The
	 * receivers and buttons use it so that events from another playlist's playback do not change
	 * this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API level 23 there is no runtime grant for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Replaces the refresh item with a progress layout. If the menu is not built yet, the request
	 * is remembered and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any remembered request, so a menu built later shows the plain refresh item.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this playlist. The title is fetched only when the cached
	 * title view is null, which playTrack and onStop arrange. A position of -1 shows 0:00, and a
	 * progress tick is queued only while playing. Without a current track the time resets to 0:00,
	 * and the play and pause buttons follow the playing state either way.
	 */
	private void updateProgressDisplay() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist object to the manager and asks it to write the JSON file; the
	 * PLAYLIST_SAVED answer needs no action here.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1594228967_3841f72c83_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1594228967_3841f72c83_playlist.json");
		Shoutcastradio_1594228967_3841f72c83_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onItemClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0)
			return;
		playTrack(pos);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the row position and its group id the action: 6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes them the
	 * same way. Ringtone also needs telephony, and an invalid position gets no entries and no
	 * header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						pos, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, pos, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, pos, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, pos, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1594228967_3841f72c83_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only request 50, from the system settings screen, is handled. The result code is ignored and
	 * the real permission state is checked again, since the user can return without granting it.
	 * When allowed and a request is pending, the flow moves on to the storage permission stage;
	 * otherwise the pending state is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int result, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRequestCode,
							pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and resumes from its current index, or 0 without a
	 * playlist. Pause and stop just send the matching service action. Previous and next go to the
	 * service only when it plays this playlist; otherwise they move the local current index and
	 * redraw the rows. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view == null)
			return;
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(
						"com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
						playlist != null ? playlist
								.getCurrentIndex() : 0);
				intent.putExtra(
						"com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast; without a
			// playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes the row position from the item id and the action from the group id. Group 6 opens
	 * the progress dialog, whose onPrepareDialog starts the lookup for pendingItem. Groups 1 to 3
	 * start the sound flow at the settings stage, or at the storage stage when settings are
	 * already writable. Group 4 shares, and groups 11 to 19 are cache and playback actions on the
	 * row; other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int pos = item.getItemId();
		// An id of -1 carries no row position, so the superclass handles it.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		boolean needUpdate = false;
		int menuItemGroupId = item.getGroupId();
		if (menuItemGroupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					// Set before showDialog(3), because onPrepareDialog reads it to choose which
					// lookup to run.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (menuItemGroupId) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, pos);
				} else {
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, pos);
				} else {
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, pos);
				} else {
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// The share text comes from the row's own fields; the station name is used
						// only when it comes out empty.
						String playName = buildNowPlayingText(audioItem);
						if (playName.length() == 0)
							playName = getString(R.string.listening_to,
									StationNames.getName(this, accentColor));
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", playName);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		default:
			switch (menuItemGroupId) {
			case 11:
				// download, then play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// The play request is wrapped in a PendingIntent and handed to the cache
						// service as the target to fire when the download is done. It carries the
						// row index, the playlist id, the manager prefix, the title when present
						// and a second PendingIntent that reloads the playlist JSON. Each
						// PendingIntent gets its own request code from IdGenerator, so they are
						// not merged with one another.
						final int notificationId = IdGenerator.next();
						final Playlist pl = playlist;
						final String title = audioItem.title;
						Intent resultIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
								null,
								this, AudioService.class);
						resultIntent.putExtra(
								"com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
								pos);
						resultIntent.putExtra(
								"com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							resultIntent.putExtra(
									"com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID",
									pl.id);
						}
						resultIntent.putExtra(
								"com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Shoutcastradio_1594228967_3841f72c83_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							resultIntent.putExtra(
									"com.mivorio.app400450.sixty.radio.extra.TITLE",
									title);
						}
						Intent loadIntent = Shoutcastradio_1594228967_3841f72c83_PlaylistManager.createLoadIntent(this,
								"Shoutcastradio_1594228967_3841f72c83_playlist.json");
						resultIntent.putExtra(
								"com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, resultIntent, 0);
						if (pendingIntent != null) {
							// The bound cache service is called directly when available; otherwise
							// it is started with a DOWNLOAD intent carrying the same uri and
							// autoplay target.
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri,
										false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.app400450.sixty.radio.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.mivorio.app400450.sixty.radio.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Download only: the bound service fetches the item if it is absent, or a
						// DOWNLOAD intent with autoplay off is sent instead.
						if (audioCacheService != null) {
							audioCacheService
									.downloadIfAbsent(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.app400450.sixty.radio.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.mivorio.app400450.sixty.radio.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the selection has no
				// effect.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the selected row.
			case 14:
			case 15:
				playTrack(pos);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current item of the playlist the
				// service is playing.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				// reset play position
				if (audioService != null && playlist != null) {
					// For the row being played the service also rewinds. Either way the row's
					// cached progress drops to 0 and the list redraws; without a cache service a
					// row that is not playing changes nothing.
					boolean isPlaying = playlist.isSameAs(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(pos),
									0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(pos),
								0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Removes the row's cached copy, through the bound service or a DELETE intent to
				// the cache service.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.app400450.sixty.radio.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every group handled above falls through to return true.
			break;
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and menu state, then decides how the playlist
	 * arrives. If the manager is idle and the arrays describe an expandable playlist, the saved
	 * JSON is requested. Otherwise the playlist is built synchronously from the arrays. If the
	 * manager is already busy, only the flags are recomputed, and the spinner is shown while it
	 * expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean isFromNotification = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1594228967_3841f72c83_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}
		boolean oldShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// oldShowingTrackInfo also becomes true when a lookup was in progress, which makes the
			// load below ignore the cached playlist's age.
			showingTrackInfo = oldShowingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				oldShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isFromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}
		// A recreated activity or a launch from a notification must not start playback by itself.
		autoRefreshPending = savedInstanceState == null
				&& !isFromNotification;
		if (!Shoutcastradio_1594228967_3841f72c83_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1594228967_3841f72c83_track_types,
					R.array.Shoutcastradio_1594228967_3841f72c83_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours; 0 is passed when track info was on screen or being
				// fetched.
				final long maxAgeMillisecs = !showingTrackInfo
						&& !oldShowingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						this);
				playlistExpander.path = "Shoutcastradio_1594228967_3841f72c83"
						+ "/"
						+ "radio_playlist_18";
				playlistExpander = playlistExpander.fromResources(
						this,
						R.array.Shoutcastradio_1594228967_3841f72c83_track_files,
						R.array.Shoutcastradio_1594228967_3841f72c83_track_titles,
						R.array.Shoutcastradio_1594228967_3841f72c83_track_descriptions,
						R.array.Shoutcastradio_1594228967_3841f72c83_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				// A non-expandable playlist is ready at once, so the list is filled without
				// waiting for any broadcast.
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Shoutcastradio_1594228967_3841f72c83_track_types,
						R.array.Shoutcastradio_1594228967_3841f72c83_track_files);
				// A restored state already carries both flags, so they are recomputed only on a
				// fresh start.
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1594228967_3841f72c83_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		WindowManager wndManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wndManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 applies the toolbar theme colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog. Cancelling it while a task runs cancels the
	 * task and removes the dialog, so it is built afresh next time. Dialog 2 inflates the info
	 * layout into trackInfoView, which onPrepareDialog fills each time the dialog is shown.
	 * Closing it with OK or by cancelling clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog;
		switch (dialogType) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;
		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(
					R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(dialogType);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.radio_list_options_menu,
				options);
		// The share item is pinned to the action bar with its own icon when sharing is offered,
		// and removed otherwise.
		if (showShareAction) {
			MenuItem menuItem = options.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			options.removeItem(R.id.share);
		}
		// The refresh item stays only when a refresh makes sense, and its reference is kept for
		// showRefreshAction.
		if (needRefreshAction) {
			refreshMenuItem = options.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			options.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, options, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false, so the superclass sees them as well. The repeat items
		// act only when a playlist exists. Refresh saves the list position before the expansion
		// rebuilds the list.
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shufflyMode;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.refresh:
			handled = true;
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			break;
		case R.id.shuffle_mode_off:
			shufflyMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shufflyMode, null);
			break;
		case R.id.shuffle_mode_on:
			shufflyMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shufflyMode, null);
			break;
		case R.id.share:
			handled = true;
			String nowPlayingText = "";
			// Prefers the service's now-playing text and its current item's shareable uri; without
			// a current track in the service, the text is built from this playlist's current item.
			// An empty result falls back to the station name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(
							R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist
							.getCurrentItem());
				}
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(
						R.string.listening_to,
						StationNames.getName(this, accentColor));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position when the screen is left or recreated.
		saveListPosition();
		activityRetained = false;
	}

	/**
	 * For dialog 3, each showing starts the lookup for pendingItem: live streams through
	 * StreamInfoTask, assets through AssetInfoTask on an opened file descriptor, and anything else
	 * through UrlInfoTask. Each ends in fetchTrackInfo or in an error runnable that opens dialog 2
	 * with the no_track_info text. With no pending item the dialog is removed on the next turn of
	 * the main loop. For dialog 2 it fills each section and hides the empty ones.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog outDialog) {
		super.onPrepareDialog(dialogType, outDialog);
		switch (dialogType) {
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the network lookup and
					// shows empty metadata.
					if (!isNewBadHtml(item.uri)) {
						fetchTrackInfo(item, TrackMetadata.empty());
						return;
					}
					pendingItem = item;
					StreamInfoTask.ResolveListener resultHandler = new StreamInfoTask.ResolveListener() {
						public void onPreExecute() {
						}

						@Override
						public void onResolved(TrackMetadata result) {
							fetchTrackInfo(item, result);
						}

						public boolean onTaskCancelled() {
							return true;
						}

						// Errors arrive from the task, so the dialog changes are posted to the
						// main thread through the handler.
						public void onError(String error, int code) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								final AudioItem itemWithError = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = itemWithError.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = getString(R.string.metadata_no_track_info);
										trackInfoDescription = itemWithError.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewBadHtml(itemWithError.uri);
									}
								});
							}
						}

						public void onProgress(int n) {
						}
					};
					StreamInfoTask streamInfoTask = new StreamInfoTask(
							resultHandler);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(new String[] { item.uri });
					return;
				} else {
					pendingItem = item;

					String urlOrPath = item.uri;
					TrackInfoCallback resultHandler = new TrackInfoCallback() {
						public void onPreExecute() {
						}

						@Override
						public void onTrackInfo(TrackInfo result) {
							// Dialog 2 is opened with empty metadata whatever the result holds, so
							// file and URL items show their title and description.
							fetchTrackInfo(item, TrackMetadata.empty());
						}

						public boolean onTaskCancelled() {
							return true;
						}

						public void onError(String error) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								final AudioItem itemWithError = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = itemWithError.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = getString(R.string.metadata_no_track_info);
										trackInfoDescription = itemWithError.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewBadHtml(itemWithError.uri);
									}
								});
							}
						}

						public void onProgress(int n) {
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
						pendingTask = assetInfoTask;
						try {
							String assetName = urlOrPath;
							// Asset paths are taken relative to the playlist folder when it has
							// one. Example: folder radio and uri a.mp3 open radio/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetName = folder + "/" + assetName;
							AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								final AudioItem itemWithError = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										trackInfoTitle = itemWithError.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = getString(R.string.metadata_no_track_info);
										trackInfoDescription = itemWithError.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewBadHtml(itemWithError.uri);
									}
								});
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(resultHandler);
						pendingTask = urlInfoTask;
						urlInfoTask.execute(new String[] { item.uri });
					}
					return;
				}
			} else if (handler != null) {
				// Posting defers the removal until the dialog framework has finished showing the
				// dialog.
				handler.post(new Runnable(){
					@Override
					public void run(){
						removeDialog(3);
					}
				});
			}
			break;
		case 2:
			// Each section is a heading, a divider line and a text view. All three are shown with
			// the text when it is non-empty, and all hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				View element;
				Object object;
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null)
					text.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				element = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (element != null)
						element.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (element != null)
						element.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				object = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (object != null)
						((View) object).setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (object != null)
						((View) object).setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				object = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (object != null)
						((View) object).setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (object != null)
						((View) object).setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				object = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (object != null)
						((View) object).setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after layout
						// has measured the description.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView
									fScrollView = scrollView;
							fScrollView.post(new Runnable() {
								@Override
								public void run() {
									fScrollView
											.scrollTo(
													0,
													trackInfoScrollY);
								}

							});
						}
						break;
					}
				} else {
					if (object != null)
						((View) object).setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu options) {
		return super.onPrepareOptionsMenu(options);
	}

	/**
	 * Request codes 1 to 3 resume the sound flow when the first result is a grant. A denial, or an
	 * empty result from an interrupted request, just ends it. pendingItemIndex supplies the row,
	 * since this callback carries only the code. Other codes go to the superclass, and the pending
	 * state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the background re-syncs an expandable playlist with the manager: status
		// EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Shoutcastradio_1594228967_3841f72c83_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog fields and the menu flags so onCreate can rebuild the same screen. The
	 * scroll offset is read live from an open info dialog; when none is open it is not written,
	 * and restoring then falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers only when the matching flag or
	 * field shows they are not already active; onStop releases each of them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start, so a player type changed elsewhere applies when the screen
		// returns.
		streamSource = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START",
					null, this,
					AudioService.class);
			bindIntent.putExtra(
					"com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE",
					3);
			bindService(bindIntent, audioServiceConnection, 1);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager
						.registerReceiver(
								audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
		}
		// Paints progress from an already connected service; a fresh binding repaints from
		// onServiceConnected instead.
		updateProgressDisplay();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync, then
	 * unbinds and unregisters what onStart set up. The progress views are reset so that nothing is
	 * left blinking or pointing at stale views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Shoutcastradio_1594228967_3841f72c83_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulled so that the next updateProgressDisplay fetches the title again.
		trackTitleView = null;
		progressSeekBar = null;
		progressAnimator.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged. The bars color always goes
	 * to applyToolbarColors, where -1 means using the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolBarColor, int barsColor) {
		if (toolBarColor != -1) {
			toolbarColor = toolBarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(barsColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's state, text, position, track and error broadcasts; broadcasts
	 * of a service playing another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state string.
				switch (AudioService.PlaybackState
						.valueOf(playbackState)) {
				// Preparing shows the pause button early and resets progress, Paused starts the
				// blinking time, and Playing and Stopped stop the blinking and make the time
				// visible.
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService
								.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (progressAnimator != null && currentTimeView != null) {
						progressAnimator.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (progressSeekBar != null)
						progressSeekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (progressSeekBar == null)
						progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
					if (progressSeekBar != null)
						progressSeekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (progressAnimator != null && currentTimeView != null) {
						progressAnimator.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it already reads no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (progressAnimator != null)
						progressAnimator.start();
					break;
				case Playing:
					updateProgressDisplay();
					updatePlayPauseButtons(true);
					if (progressAnimator != null && currentTimeView != null) {
						progressAnimator.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so that they reflect the new
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					int pos = intent.getIntExtra(
							"com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION",
							0);
					progressSeekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter
							.format(pos));
				} else {
					int pos = intent.getIntExtra(
							"com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION",
							0);
					setCurrentTimeText(TimeFormatter
							.format(pos));
				}
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty one is blanked while the service is
				// stopped, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			} else if (!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat off and the
	 * current shuffle mode, sync it with the service and redraw. LOADED also saves it back and
	 * refreshes the progress display. NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist bookmarkablePlaylist;
			String action = intent.getAction();
			if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// Evaluated against the old playlist before it is replaced: true when the service
				// has no playlist or the same one, so the service keeps following this screen.
				boolean playlistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist()
								.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				bookmarkablePlaylist = Shoutcastradio_1594228967_3841f72c83_PlaylistManager
						.getCurrentPlaylist();
				if (bookmarkablePlaylist != null) {
					playlist = bookmarkablePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressDisplay();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressAnimator != null)
							progressAnimator.start();
					}
				}
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				expandPlaylist();
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				boolean playlistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist()
								.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				bookmarkablePlaylist = Shoutcastradio_1594228967_3841f72c83_PlaylistManager
						.getCurrentPlaylist();
				if (bookmarkablePlaylist != null) {
					playlist = bookmarkablePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner ends here whether or not a playlist arrived.
				hideRefreshAction();
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs handling, to stop the spinner;
				// PlaylistStatus.valueOf throws on an unknown name.
				String error = intent
						.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache records with files on disk and with
	 * playback. Pinned items lose the pin when caching is off or the file is gone; downloaded
	 * unpinned items are pinned when the file exists, otherwise reset to NONE. With auto download
	 * on, QUEUED downloadable non-live items are fetched if absent; otherwise PLAYING or STREAMING
	 * marks on rows not being played become STOPPED. The row being played gets STREAMING, PLAYING
	 * or PAUSED from the service.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1594228967_3841f72c83 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			CacheItem cacheItem;
			CacheItem.CacheState newState;
			boolean cacheNeedsUpdate = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean isCleanupEnabled = CacheSettings
						.isCacheEnabled();
				boolean isDownloadEnabled = CacheSettings
						.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist
							.isSameAs(activity.audioService
									.getPlaylist());
					// When another playlist plays, nowPlaying is AudioItem.empty() and
					// isPlayingList is false, so no row is treated as the one playing.
					AudioItem nowPlaying = isPlayingList ? activity.audioService
							.getCurrentItem()
							: AudioItem
									.empty();
					int size = activity.playlist.size();
					// isCancelled is checked on every step, so onStop's cancel ends the pass
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlaying = item
									.matches(nowPlaying);
							if (activity.audioCacheService
									.hasItem(url)) {
								cacheItem = activity.audioCacheService
										.getItem(url);
								if (cacheItem.pinned) {
									boolean ok = isCleanupEnabled && isItemCached(activity, cacheItem.fileName);
									if (!ok) {
										activity.audioCacheService.setItemPinned(url, false);
										cacheNeedsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = isCleanupEnabled && isItemCached(activity, cacheItem.fileName);
									if (ok) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									cacheNeedsUpdate = true;
								}
								newState = cacheItem.state;
								if (isDownloadEnabled
										&& newState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService
												.downloadIfAbsent(item.uri);
									}
								} else {
									if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
											&& (!isPlayingList || !isPlaying)) {
										activity.audioCacheService
												.setItemState(
														url,
														CacheItem.CacheState.STOPPED);
										cacheNeedsUpdate = true;
									}
								}
							}
							if (isPlayingList && isPlaying) {
								if (activity.audioService
										.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.audioCacheService
												.setItemState(
														url,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemState(
														url,
														CacheItem.CacheState.PLAYING);
									}
									cacheNeedsUpdate = true;
								} else if (activity.audioService
										.isPaused()) {
									activity.audioCacheService
											.setItemState(
													url,
													CacheItem.CacheState.PAUSED);
									cacheNeedsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the pin and file checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService
									.hasItem(url)) {
								cacheItem = activity.audioCacheService
										.getItem(url);
								if (cacheItem.pinned) {
									boolean ok = isCleanupEnabled && isItemCached(activity, cacheItem.fileName);
									if (!ok) {
										activity.audioCacheService
												.setItemPinned(
														url,
														false);
										cacheNeedsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = isCleanupEnabled && isItemCached(activity, cacheItem.fileName);
									if (ok) {
										activity.audioCacheService
												.setItemPinned(
														url,
														true);
									} else {
										activity.audioCacheService
												.setItemState(
														url,
														CacheItem.CacheState.NONE);
									}
									cacheNeedsUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True when any record changed; onPostExecute uses it to decide whether to redraw.
			return cacheNeedsUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheUpdated = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled, so an activity
			// that has already stopped is left untouched.
			if (!isCancelled() && cacheUpdated && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
