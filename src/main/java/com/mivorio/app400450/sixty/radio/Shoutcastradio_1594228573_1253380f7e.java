/*
 * Runs a radio station screen: a RecyclerView lists the station playlist, a toolbar strip drives
 * playback, and the audio work goes to a bound AudioService, with AudioCacheService handling
 * cached downloads. The playlist either comes from a saved JSON file through the PlaylistManager
 * service, whose answers arrive as local broadcasts at PlaylistManagerReceiver, or is built
 * directly from resource arrays when it is not expandable. Both services are bound in onStart and
 * unbound in onStop, and the three receivers follow the same pair, so service and manager updates
 * only reach the screen while it is started. Row context menus cover track info dialogs, sharing,
 * cache downloads and setting a track as a system sound behind a write-settings step and a storage
 * permission step. Dialog contents, the refresh spinner and the status line are kept in the
 * instance bundle, while scroll position, player state and play modes go to shared preferences.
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the toolbar buttons and as both PlaylistAdapter listener
 * interfaces, so row taps land in onItemClick and row menus in onCreateContextMenu and
 * onContextItemSelected. Most fields below are state shared between lifecycle callbacks, the two
 * service connections, the broadcast receivers and the dialog callbacks.
 */
public class Shoutcastradio_1594228573_1253380f7e extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static and so shared by every instance; isParentReachable asks it whether the "material"
	 * parent can be reached from this screen.
	 */
	private static MivorioActivity.ParentActivityChecker sHelper = new MivorioActivity.ParentActivityChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * True only on a fresh launch that did not come from the notification; the first point that
	 * has both a playlist and a bound service either starts track 0 or drops the request, and then
	 * clears this flag.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Chosen in onCreate from the track types and files arrays, or restored from the bundle; when
	 * true, onStop saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 until onCreate fills it from StationNames; both share paths pass it to
	 * StationNames.getName when no track text is available.
	 */
	int defaultIconRes = -1;

	/**
	 * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which track a
	 * permission flow is for, because the answer arrives later in onRequestPermissionsResult or
	 * onActivityResult. Both return to -1 whenever a flow finishes, is refused or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own
	 * instance when both describe the same playlist, so the two then share one object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader trackCache;
	private AudioService audioService;
	/**
	 * Set once the cache connection completes and null before that, which is why the cache actions
	 * in onContextItemSelected fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private MetadataSyncTask metadataTask;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, with only its text changed for each message.
	 */
	private Toast toast = null;

	/**
	 * Defaults kept until applyToolbarColors works out colors from the toolbar theme or from the
	 * swatch handed to onToolbarSwatchReady.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * serviceBinding is raised as soon as bindService is called and serviceBound once the
	 * connection arrives; onStart checks both so a bind already in flight is not issued twice, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Guards the cache bind in onStart and the matching unbind in onStop.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Each flag gates one context menu entry and its handler; as initialised only sharing is on,
	 * so the three sound entries stay hidden unless these change.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * The refresh action item kept from onCreateOptionsMenu; null before the menu exists or when
	 * needRefresh caused it to be removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed so onCreateOptionsMenu can start
	 * it later; saved in the bundle as StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; set to true when the playlist is expandable.
	 */
	private boolean needRefresh;
	private boolean shareMenuVisible = true;

	/**
	 * Only looked up when a Stopped broadcast arrives and nulled again in onStop; while it is
	 * null, progress updates change just the time text.
	 */
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick to alternate the time text between visible and invisible while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound to the thread that constructs the activity; showTrackInfo and the dialog error paths
	 * post their view work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the default display at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it takes priority
	 * over autoStartPending and is reset to -1 after its first chance to play, whether or not it
	 * played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored as StatusText.
	 */
	private String statusText;
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Contents of the track info dialog (id 2), written by showTrackInfo and read by
	 * onPrepareDialog; all are saved in the bundle so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is running behind the progress dialog (id 3). Saved as
	 * GettingTrackInfo, and a restored non-null value makes onCreate treat track info as pending,
	 * which forces a zero max age on the playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask metadataAsyncTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals it skips the stream lookup and shows
	 * empty metadata. Volatile, and carried across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill it and by
	 * onSaveInstanceState to read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Formats one item as share text: the title, then artist, album and year in parentheses joined
	 * by commas, then the uri when it is shareable, all wrapped in the listening_to string. For
	 * example title Song, artist A, no album, year 1999 gives Song (A, 1999); album B with year
	 * 1999 and no artist gives Song (B, 1999). Without a title the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String nowPlaying = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = !(artist == null || artist.length() == 0);
				boolean hasAlbum = !(album == null || album.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);
				// Parentheses appear only when at least one of the three parts is present, so a
				// bare title stays unadorned.
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					// Artist leads when present, with album and year after commas; otherwise album
					// leads, and year stands alone only when both others are missing.
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							track += album;
							if (hasYear) {
								track += ", " + year;
							}
						}
						else if (hasYear) {
							track += year;
						}
					}
					track += ")";
				}
				// Shareable uris are appended after a space so the shared text includes the uri
				// itself.
				if (item.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
				nowPlaying = track;
			}
			else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// Even an empty nowPlaying goes through listening_to, so the returned text always comes
		// from that resource.
		String playing = getString(R.string.listening_to, nowPlaying);

		return playing;
	}

	/**
	 * Runs the storage step of setting a sound. The type doubles as the permission request code,
	 * so onRequestPermissionsResult can map 1, 2 or 3 back to a RingtoneManager type, and the
	 * track is parked in pendingPermissionTrack for that later call. When permission is already
	 * granted the sound is set at once and the pending pair is cleared.
	 */
	private void requestSetSoundPermission(int type, int trackNum) {

		pendingPermissionType = type;
		pendingPermissionTrack = trackNum;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// With a rationale due, the request waits for the user: OK issues it, while
				// Cancel, any other button or dismissing the dialog abandons the flow and clears
				// the pending pair.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType was set to type above, so the request code
								// is the same 1, 2 or 3.
								ActivityCompat.requestPermissions(Shoutcastradio_1594228573_1253380f7e.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;

					}
				});

			}
			else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

			}
		}
		else {
			// Maps the flow's type code onto RingtoneManager constants; any other code does
			// nothing but still clears the pending pair.
			switch(type) {
				case 1:
					setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Shows exactly one of play and pause. A playing service on some other playlist counts as not
	 * playing here, so this screen offers play. Button references are fetched on first use, and
	 * each is skipped when the layout lacks it.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.app400450.sixty.radio.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.app400450.sixty.radio.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the PlaylistManager service to load this screen's saved JSON playlist, passing the
	 * given value as the maximum age in milliseconds; onCreate passes 86400000, one day, or 0 when
	 * track info is pending, and onRestart passes one day. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long minCacheTimeMs) {
		Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594228573_1253380f7e_PlaylistManager.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594228573_1253380f7e_playlist.json");
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheTimeMs);

		startService(intent);
	}

	/**
	 * True only when the bound service holds a playlist that isSameAs this screen's; the
	 * receivers, buttons and progress display all key off this test.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check only applies from
	 * 23 on.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object, then stores its name under PLAYLIST_MODE in the audio preferences. The
	 * toast appears only for a non-empty message: the options menu passes null, the shuffle
	 * indicator passes text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playingList = (audioService != null ? audioService.getPlaylist() : null);
		if (playingList != null) {
			playingList.shuffleMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, but the service receives the mode through its setRepeatMode method, and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the track info fields from a live stream lookup and opens dialog 2. The task and
	 * pending item are cleared at once, and the view work is posted to the handler so it runs on
	 * the handler's thread whichever thread delivers the lookup result.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		metadataAsyncTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcast = "";
					// Dismisses the progress dialog before the info dialog is shown.
					removeDialog(3);
					// The comparison against TrackMetadata.empty() is by reference, so only that
					// exact object counts as no metadata; the lastBadHtml path in onPrepareDialog
					// passes exactly it.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						int descriptionLength = metadata.getSongTitle().length();
						if (descriptionLength > 0) {
							// With a song title the dialog title reads the item title, a blank
							// line, then the song title.
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A status of 0 reads offline and any other value online; the listener
						// counts, peak, maximum and bitrate each follow on their own line.
						shoutcast = getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked for a stream result, so onPrepareDialog
					// hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly opened info dialog starts scrolled to the top; only a restored one
					// keeps a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * First step on devices that need a write-settings grant: explains, then opens the system
	 * screen for this package with request code 50, and onActivityResult picks the flow up again
	 * with the parked type and track.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {

		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing
	 * without a button goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Ignores null and empty messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Takes a text color from the swatch, or -1 to fall back to the toolbar theme's text color; if
	 * the theme gives no id either, the earlier toolbarIconColor stays. That icon color is then
	 * used as a tint on the play, pause and stop icons and as the text color of the title and time
	 * views.
	 */
	private void applyToolbarColors(int textColor) {

		if (textColor != -1) {
			toolbarIconColor = textColor;
		} else {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarIconColor = textColor;
			}
		}
		toolbarTextColor = toolbarIconColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarIconColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(toolbarIconColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Gives the localized name used in error toasts; any type other than the three RingtoneManager
	 * constants throws.
	 */
	private String getSoundTypeName(int type) {
		int name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(name);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device reports a phone type.
	 * Each failure shows its own toast and stops. On success SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean ok = isExternalStorageMounted();
		if (ok) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams are refused with a toast that names the requested sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					boolean cellPhone = hasCellularPhone();
					// A device without a phone type may still set notification and alarm sounds;
					// only ringtones are blocked.
					if (!cellPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Looks up the time view lazily; unlike the title view, onStop keeps this reference.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.app400450.sixty.radio.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes trackNum current in the playlist, then asks the service to play it. The item is
	 * fetched through the adapter, so a list without an adapter plays nothing, and nothing plays
	 * without a service reference either. The playlist is handed to the service before the play
	 * intent, so the index is read against it.
	 */
	private void playTrack(int trackNum) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackNum) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// 3 is the player type this activity gives the service wherever it hands over a
				// playlist; auto resume is switched off for a chosen track.
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackNum);

				startService(intent);
				// Dropping the cached title view makes updatePlaybackUi write the title again,
				// since it only sets the title while this reference is null.
				trackTitleView = null;
				// If the service is not bound yet, the play intent doubles as the bind intent and
				// the UI refresh happens in onServiceConnected instead.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Stores the text first so it survives in statusText even when the title view cannot be found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.app400450.sixty.radio.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through PlaylistManager. An expander-built
	 * playlist is placed in the manager's static slot first, then the EXPAND action names the
	 * files, titles, descriptions and types arrays and asks for a save afterwards. The refresh
	 * spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {

		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.EXPAND", null, context, Shoutcastradio_1594228573_1253380f7e_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Shoutcastradio_1594228573_1253380f7e/radio_playlist_16";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Shoutcastradio_1594228573_1253380f7e_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594228573_1253380f7e_track_files);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594228573_1253380f7e_track_titles);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594228573_1253380f7e_track_descriptions);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594228573_1253380f7e_track_types);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594228573_1253380f7e_playlist.json");
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshing();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
	 * the saved scroll position. It is one of two places where a pending start from the launch is
	 * carried out, the other being onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594228573_1253380f7e);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Without both a playlist and a service the pending start is left for onServiceConnected.
		if (playlist != null && audioService != null) {

			// An explicit AutoPlayTrack from the launch intent wins over the default start at
			// track 0. Either one only plays when the service is stopped, or when it is paused on a
			// different playlist.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				// The launch track is consumed even if the service was busy with this playlist, so
				// it cannot play on a later refresh.
				autoPlayTrack = -1;
			}
			else if (autoStartPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}
			else {
				// Nothing pending, so the flag reset below is skipped.
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * A fixed-name preferences file, unlike the per-activity getPreferences used for scroll and
	 * player state; it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Handles binding to AudioService: on connection it stores the service, refreshes the
	 * controls, starts blinking if this playlist is paused, reconciles the two playlists and then
	 * carries out any pending start.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// A paused playlist shows blinking time text, as the Paused broadcast does.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// Make sure the service used for this view has the current playlist
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist simply adopts this screen's playlist.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist)) {
					// Use the audio service playlist so that it has the most current
					// playlist state to continue playing from.
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					// The adapter is pointed at the same shared object so the rows follow the
					// service's playlist state.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// As in refreshPlaylistAdapter, a pending start here only plays when the service
				// is stopped, or paused on another playlist.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// isSame is taken after the adoption above, so an empty service playlist that just
				// received this one counts as the same; a stopped service still plays.
				if (autoPlayTrack >=0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					// Both flags clear together here, so a launch track also cancels the default
					// start at track 0.
					autoStartPending = false;
				}
				else if (autoStartPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at its shared data file and told to load this
	 * screen's own cache file in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadInBackground("Shoutcastradio_1594228573_1253380f7e_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// trackCache is dropped with the connection.
			cacheBound = false;
			trackCache = null;
		}
	};

	/**
	 * False whenever the cache service is not connected or the name is null or empty, so callers
	 * treat those cases like a missing file.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens without a service or a loaded playlist. When the service has no playlist
		// the loaded one is handed over as is; otherwise the steps below decide.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// matches is tested against the playlist field, which both receivers set to the
				// loaded playlist before calling here. If the service holds an unrelated playlist,
				// the method returns without touching the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's own current index is kept only when the item there is the
					// service's current item; otherwise the loaded playlist is searched with
					// indexOf, then by uri. For example, if the service sits at index 4 but its
					// current item lies at index 2 of the loaded list, the search yields 2; an
					// item found nowhere leaves -1 and no index is set.
					int loadIndex = servicePlaylist.getCurrentIndex();
					if (loadIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(loadIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							loadIndex = loadedPlaylist.indexOf(currentItem);
							if (loadIndex == -1) {
								loadIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							loadIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(loadIndex)) {
						loadedPlaylist.setCurrentIndex(loadIndex);
					}
				}
				// The service's play state is copied onto the loaded playlist before that playlist
				// replaces the service's one.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, as listIndex, plus the
	 * player state name and current track, in this activity's private preferences. Runs from
	 * onPause and before a manual refresh.
	 */
	private void savePlaylistState() {

		if (layoutManager != null) {

			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == -1) {
				firstItemPosition = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored listIndex, defaulting to the top.
	 */
	private void restoreScrollPosition() {

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Supplies the shuffle mode given to playlists built or loaded here; it returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Shows the spinner in place of the refresh item; when the menu does not exist yet the request
	 * is parked in progressPending.
	 */
	private void startRefreshing() { // for refresh menu item
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Restores the refresh icon and drops any parked request.
	 */
	private void stopRefreshing() { // for refresh menu item
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * Sets up views, restores saved screen state, reads the launch intent and then picks how to
	 * get the playlist. The controls stub is inflated before the button lookups, and the launch
	 * flags are set before the path that calls refreshPlaylistAdapter, which reads them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1594228573_1253380f7e_activity_title);

		// The controls placeholder is filled with the radio controls layout; if inflation yields
		// nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout manager is kept in a field so scroll position can be saved and restored.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not looked up yet.
		if (defaultIconRes == -1) {
			defaultIconRes = StationNames.getDefaultId(this);
		}

		boolean trackInfoPending;
		// When restoring, a saved pending item also counts as pending track info, and the saved
		// status text is put back on the title view straight away.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Spinner and menu flags come back too, so a recreated menu shows the same refresh
			// state.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// autoPlayTrack is read from the intent on every creation, restored or not.
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// A restored activity or one opened from the notification does not auto-start; only a
		// fresh normal launch does.
		autoStartPending = savedInstanceState == null && !fromNotification;

		// If the PlaylistManager is idle, this screen starts the work itself: expandable playlists
		// are loaded from the saved file with a refresh item shown, others are built from the
		// resource arrays and shown at once.
		if (!Shoutcastradio_1594228573_1253380f7e_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1594228573_1253380f7e_track_types,
					R.array.Shoutcastradio_1594228573_1253380f7e_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A one-day max age normally; 0 when track info is showing or pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists need no service round trip, so the adapter and any
				// auto-start happen right here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Shoutcastradio_1594228573_1253380f7e/radio_playlist_16";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Shoutcastradio_1594228573_1253380f7e_track_files,
						R.array.Shoutcastradio_1594228573_1253380f7e_track_titles,
						R.array.Shoutcastradio_1594228573_1253380f7e_track_descriptions,
						R.array.Shoutcastradio_1594228573_1253380f7e_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager is already busy. A fresh start still works out expandability, and the
			// spinner is resumed only when the current job is an expansion.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1594228573_1253380f7e_track_types,
						R.array.Shoutcastradio_1594228573_1253380f7e_track_files);
			}
			if (Shoutcastradio_1594228573_1253380f7e_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is captured at creation; the display may be null, hence the check.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 means no swatch color yet, so the theme's toolbar text color is used.
		applyToolbarColors(-1);
	}

	/**
	 * Binds the audio service with a START action and player type 3, binds the cache service and
	 * registers the three local receivers. Each step is guarded by its flag or null reference, and
	 * onStop resets them all.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Usually does nothing yet because the connection has not arrived; it acts when
		// audioService survives from an earlier start.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services and unregisters the receivers.
	 * Cached title and seek views are dropped so they are looked up afresh, blinking stops and the
	 * time text is left visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Shoutcastradio_1594228573_1253380f7e_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		blinkController.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshing();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll and player state are saved on every pause, before onStop's playlist save.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On return to a stopped screen with an expandable playlist, an EXPANDED status re-runs the
	 * expansion, a SAVED status reloads the file with a one-day age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Shoutcastradio_1594228573_1253380f7e_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Cancels any running track info lookup and clears its item and the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (metadataAsyncTask != null) {
			metadataAsyncTask.cancel(true);
			metadataAsyncTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1594228573_1253380f7e_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Candidate parent activities come from a string array resource.
	 */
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
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Loads the content ad again when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 for the background means no swatch color and leaves the controls background alone; the
	 * text color goes through applyToolbarColors, which treats -1 the same way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Share is shown as an action with a share icon when enabled, else removed. The refresh item
	 * is kept only when needRefresh is set, and a spinner requested earlier is started now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the dialog fields, the pending lookup item, the spinner and refresh flags and the
	 * status text. The scroll offset is read from the live dialog only while it is showing;
	 * otherwise none is written and onCreate restores 0.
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
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reports a phone unless a TelephonyManager exists and says the phone type is NONE, so a
	 * missing manager counts as a phone.
	 */
	private boolean hasCellularPhone() {

		boolean cellularPhone = true;
		Context context = this;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				cellularPhone = false;
			}
		}
		return cellularPhone;
	}

	private static String getAnalyticsEvent() {
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Only the fully mounted state passes; read-only storage fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Handles menu actions. Shuffle items leave handled false so the base class also sees them,
	 * and the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		int id = item.getItemId();

		switch (id) {
			case R.id.share:
				// Share text prefers the service's now-playing text, skipped when it equals the
				// no_track string, plus the current item's uri when shareable. Without a current
				// service track it uses the playlist's current item, and if that leaves nothing,
				// the station name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Scroll state is saved first, since the expansion replaces the playlist and the list
			// is redrawn.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items go on to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Syncs the controls with the service, but only when it is playing this screen's playlist. The
	 * title is written only while trackTitleView is null, that is on first use or after playTrack
	 * or onStop cleared it; later titles come from broadcasts. While playing, progressUpdater is
	 * scheduled one second out and then keeps itself going.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				// A position of -1 means none is known and shows as 0:00.
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
	 * pause and stop forward to the service. Previous and next go to the service only when it is
	 * playing this playlist, otherwise they just move this playlist's selection and redraw the
	 * list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		switch (id) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);

					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step; no playlist counts as OFF.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode, or
			// getShuffleMode when there is no playlist.
			case R.id.indicator_shuffle:
				if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE action starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594228573_1253380f7e_PlaylistManager.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594228573_1253380f7e_playlist.json");
		Shoutcastradio_1594228573_1253380f7e_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the seek bar, if one was found, and the time text from the service position, then
	 * reposts itself one second later on that view while the service is playing. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text visibility. It is started when this playlist is paused and
	 * stopped, with the time left visible, on playing, preparing, stopped and in onStop.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles AudioService broadcasts, all ignored unless the service is playing this screen's
	 * playlist. State changes drive the buttons, blinking and time text and then redraw the list
	 * so the current row updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

				// The state extra is the enum constant's name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						// Stopped finds the seek bar if needed, zeroes it and the time, and blanks
						// the title unless it already shows no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						// unhandled state
						break;
				}

				// These 2 lines notify the PlaylistAdapter that the current item has
				// changed and it should update its views, including the view for
				// the current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// Position updates set the seek bar when present and always the time text; a missing
			// extra reads as 0.
			if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}

			// Empty text becomes no_track. Non-empty text while the service is stopped blanks the
			// title unless it shows no_track, keeping the blank title left by the Stopped state.
			if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {

					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {

				return;
			}

			// Errors replace the title with the message; a null message leaves the title alone.
			if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles PlaylistManager results. Loaded and expanded playlists replace this screen's
	 * playlist with repeat OFF and the getShuffleMode value, are synced into the service and
	 * shown; a failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean isServicePlaylist;

			if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist counts as using this one.
				isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Shoutcastradio_1594228573_1253380f7e_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A loaded playlist is saved right away; the expanded branch skips this
					// because the expand request already asked for a save.
					savePlaylist();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
				return;
			}
			else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved file could be loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
				return;
			}
			else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Shoutcastradio_1594228573_1253380f7e_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshing();
				return;
			}
			else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				return;
			}
			else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: it stops the spinner started by
				// expandPlaylist.
				String statusName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds the row menu: the group id carries the action code and the item id the row position,
	 * which onContextItemSelected reads back. Invalid positions get no entries at all.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int pos) {

		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}

		AudioItem item = playlist.getItem(pos);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);

			int menuItemTrackInfo = 6;
			contextMenu.add(menuItemTrackInfo, pos, 0, R.string.audio_context_menu_track_info);
		}
		else {
			// No track info available, showing generic title instead.
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone type, matching the check in setAsSound.
		if (ringtoneEnabled && hasCellularPhone()) {
			int menuItemSetRingtone = 1;
			contextMenu.add(menuItemSetRingtone, pos, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			int menuItemSetNotificationSound = 2;
			contextMenu.add(menuItemSetNotificationSound, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			int menuItemSetAlarmSound = 3;
			contextMenu.add(menuItemSetAlarmSound, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			int menuItemShare = 4;
			contextMenu.add(menuItemShare, pos, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set when the menu was built; the item id is the track index, and
	 * -1 goes to the base class. Groups 11 to 19 are handled too, though onCreateContextMenu above
	 * does not add them. Returns true for every group it knows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int trackNum = item.getItemId();
		if (trackNum == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent shareIntent;
		switch (groupId) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					// Sound entries first make sure settings can be written, then run the storage
					// step; either step may suspend the flow until a result callback.
					if (canWriteSettings()) {
						requestSetSoundPermission(1, trackNum);
					}
					else {
						requestWriteSettingsPermission(1, trackNum);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(2, trackNum);
					}
					else {
						requestWriteSettingsPermission(2, trackNum);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(3, trackNum);
					}
					else {
						requestWriteSettingsPermission(3, trackNum);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {

					// Sharing a row builds its text with buildNowPlayingText, falling back to the
					// station name if that is empty.
					String nowPlaying = null;
					shareIntent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackNum);
						if (currentItem != null) {
							nowPlaying = buildNowPlayingText(currentItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Parks the item and shows the progress dialog; onPrepareDialog starts the lookup for
			// it.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: { // cache the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// PendingIntents whose intents differ only in extras are otherwise matched
						// as one, so a later download would reuse an earlier track index.
						int requestCode = IdGenerator.next();
						// The play intent carries the track index, player type 3, the playlist id,
						// the manager prefix and the title when non-empty, plus a PendingIntent
						// that reloads the saved playlist, which gets its own request code.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackNum);
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594228573_1253380f7e_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
						}
						Intent loadIntent = Shoutcastradio_1594228573_1253380f7e_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594228573_1253380f7e_playlist.json");
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With the cache service bound the download is requested directly;
						// otherwise an intent starts the service with the same uri, the autoplay
						// flag and the PendingIntent.
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent service = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
								service.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(service);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queueing asks for a download only if the track is absent, or sends a DOWNLOAD intent
			// without autoplay when the service is not bound.
			case 12: // queue for caching
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadIfAbsent(audioItem.uri);
						}
						else {
							Intent service = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
							startService(service);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: // cancel cache download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: // play
				playTrack(trackNum);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is current in the service's copy of this
			// playlist.
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(trackNum)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(trackNum)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// For the service's current track, resets playback and its cached progress to 0; for
			// any other row, only the cached progress. The list redraws whenever a reset happened.
			case 18: // reset playback position
				if (audioService != null && playlist != null) {
					boolean clearResumePosition = false;
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(trackNum)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackNum), 0);
						}
						clearResumePosition = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackNum), 0);
						clearResumePosition = true;
					}
					if (clearResumePosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service or, without one, with a DELETE intent naming
			// the uri.
			case 19: // delete cached audio
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {

						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestSetSoundPermission; a grant sets the
	 * parked track as that sound, an empty or denied result does nothing. The pending pair is
	 * cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a flow
	 * is parked, it resumes at the storage step; if not, the flow is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestSetSoundPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the two managed dialogs: 2 shows track info from a view filled later in
	 * onPrepareDialog, 3 is an indeterminate progress dialog shown during a lookup. Closing dialog
	 * 2 by OK or cancel clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.app400450.sixty.radio.R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, but only
				// when a task is recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataAsyncTask != null) {
							metadataAsyncTask.cancel(true);
							metadataAsyncTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// Returns false for the URL recorded in lastBadHtml.
	private boolean isNewHtml(String value) {
		if (value == null) {
			return false;
		}

		boolean result = true;
		if (value.equals(lastBadHtml)) {
			result = false;
		}
		return result;
	}

	/**
	 * Refills dialog 2, or starts the lookup behind dialog 3, each time the dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // 2 is the "Track Info" dialog
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows the track_has_no_title string rather than hiding
						// the row.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream details and description each show their heading,
					// divider and text only when the text is non-empty; otherwise all three are
					// hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTextHeading != null) {
							artistTextHeading.setVisibility(View.VISIBLE);
						}
						if (artistTextLine != null) {
							artistTextLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistTextHeading != null) {
							artistTextHeading.setVisibility(View.GONE);
						}
						if (artistTextLine != null) {
							artistTextLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumTextLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTextHeading != null) {
							albumTextHeading.setVisibility(View.VISIBLE);
						}
						if (albumTextLine != null) {
							albumTextLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumTextHeading != null) {
							albumTextHeading.setVisibility(View.GONE);
						}
						if (albumTextLine != null) {
							albumTextLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearTextLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTextHeading != null) {
							yearTextHeading.setVisibility(View.VISIBLE);
						}
						if (yearTextLine != null) {
							yearTextLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearTextHeading != null) {
							yearTextHeading.setVisibility(View.GONE);
						}
						if (yearTextLine != null) {
							yearTextLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTextHeading != null) {
							shoutcastTextHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextLine != null) {
							shoutcastTextLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastTextHeading != null) {
							shoutcastTextHeading.setVisibility(View.GONE);
						}
						if (shoutcastTextLine != null) {
							shoutcastTextLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTextHeading != null) {
							descriptionTextHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionTextLine != null) {
							descriptionTextLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a posted runnable after
								// this pass, and only when a description is present.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										 scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionTextHeading != null) {
							descriptionTextHeading.setVisibility(View.GONE);
						}
						if (descriptionTextLine != null) {
							descriptionTextLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Nothing pending, so the progress dialog is removed in a posted runnable rather than
			// during this prepare call.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			final AudioItem item = pendingItem;
			// Live streams go to StreamInfoTask unless their uri equals lastBadHtml, in which case
			// the info dialog opens at once with empty metadata. A stream error only removes the
			// progress dialog.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
						@Override
						public void onResolved(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}

						@Override
						public void onError(String url, int code) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					};

					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					metadataAsyncTask = streamInfoTask;
					streamInfoTask.execute(new String[]{item.uri});
				}
				else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			}
			else {
				// Other items load tag info through the track info callback: asset tracks via
				// AssetInfoTask on a descriptor opened from the assets, inside the playlist folder
				// when one is set, and others via UrlInfoTask. For example folder radio and uri
				// a.mp3 open radio/a.mp3.
				pendingItem = item;
				TrackInfoCallback callback = new Shoutcastradio_1594228573_1253380f7e_TrackInfoLoadedCallback(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					metadataAsyncTask = assetInfoTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						AssetFileDescriptor fd = getAssets().openFd(uri);
						assetInfoTask.execute(new AssetFileDescriptor[]{fd});
					} catch (IOException e) {
						e.printStackTrace();
						metadataAsyncTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
				} else {
					UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
					metadataAsyncTask = urlInfoTask;
					urlInfoTask.execute(new String[]{item.uri});
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's entries in line with the playlist: pins
	 * downloaded files when caching is on, unpins or resets entries whose file is missing or when
	 * caching is off, starts queued downloads when auto-download is on, and records the play state
	 * of the service's current item. It reads the activity fields from the worker thread and
	 * returns whether anything changed.
	 */
	final class MetadataSyncTask extends AsyncTask {
		Shoutcastradio_1594228573_1253380f7e activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keepPinned = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist an empty item is compared, and isCurrentItem
					// is only acted on together with isServicePlaylist.
					AudioItem currentItem = (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Unpin items whose cache file is gone or when pinning is disabled
								if (cacheItem.pinned) {
									// Pinned entries stay pinned only when caching is enabled and
									// the file still exists.
									if (!(keepPinned && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry becomes pinned when caching is on and the
									// file exists, otherwise it drops back to NONE.
									if (keepPinned && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// state is the value read before the changes above.
								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only with auto-download on and
								// for downloadable, non-live items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadIfAbsent(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
									// A playing or streaming mark on anything but the service's
									// current item is reset to STOPPED.
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// in any other service state it is skipped and does not count as a
							// change.
							if (isServicePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
				else {
					// Without a service only pinning is reconciled; entries needing no change
					// continue without setting updated.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Unpin items whose cache file is gone or when pinning is disabled
								if (cacheItem.pinned) {
									if (keepPinned && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepPinned && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Only an uncancelled pass that changed something redraws the list.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
