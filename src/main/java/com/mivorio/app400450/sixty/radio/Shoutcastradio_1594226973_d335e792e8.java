/*
 * Runs a radio station screen that shows a playlist of stations in a RecyclerView, hands playback
 * to a bound AudioService and download or cache work to a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks the PlaylistManager service to load or
 * expand a JSON playlist file, and that service answers through local broadcasts caught by
 * PlaylistManagerReceiver, which swaps the result in and syncs it with the audio service. onStart
 * binds both services and registers three broadcast receivers, and onStop undoes each of these
 * steps, so the two must stay paired. Buttons and menu items go out as startService intents;
 * playback state comes back through AudioServiceReceiver, which drives the play/pause buttons, the
 * time text and its blink timer. Context menu items open a track-info dialog fed by background
 * tasks, or set a ringtone after a write-settings step and a storage-permission step whose pending
 * request is kept in two fields.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when building the adapter.
 */
public class Shoutcastradio_1594226973_d335e792e8
        extends
        MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio; the progress dialog
	 * is shown first and starts the fetch, then showTrackInfo removes it and shows the info
	 * dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * These codes serve both as runtime permission request codes and as the pending-action code,
	 * and they map to ringtone, notification and alarm in setRingtoneWithPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * or drop the pending ringtone request.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Context menu group ids; the menu item id itself carries the playlist index, so
	 * onContextItemSelected reads the group to choose the action and the item id to find the
	 * track.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_MARK_DOWNLOADED = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * Sent as the PLAYER_TYPE extra and written to audioService.playerType every time this screen
	 * hands a playlist to the service.
	 */
	private static final int STREAM_PLAYER_TYPE = 3;
	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; passed to loadPlaylist as the maximum age of
	 * a saved playlist file.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentActivityChecker parentReachabilityChecker = new MivorioActivity.ParentActivityChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved in instance state so the title survives recreation,
	 * and compared with the no_track string when deciding whether to blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo* fields are filled by showTrackInfo, rendered by onPrepareDialog, and saved
	 * and restored across recreation; a null or empty value hides that section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched; it is saved as a parcelable so that after
	 * recreation onCreate treats the dialog as showing, and it is cleared when the fetch finishes,
	 * fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Compared with a live stream's uri by isNewHtml; when equal, the stream metadata fetch is
	 * skipped and empty metadata is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the PlaylistManager must expand; it
	 * gates loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; consumed by whichever of
	 * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when the refresh action
	 * is removed; startRefreshAnimation falls back to setting refreshAnimating when it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu can start it later; it is also saved in instance state.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers set it back to
	 * false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet set; onCreate fills it from StationNames.getDefaultId, and it is passed to
	 * StationNames.getName for the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Both pending fields use -1 for nothing pending; they are set before any permission prompt
	 * and reset to -1 on every outcome, granted or not.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours for the controls; applyToolbarTint replaces both from the toolbar theme or
	 * from the toolbar swatch.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int controlTint = 0xDFFFFFFF;
	private boolean audioBound = false;
	/**
	 * Cleared in onStop after unbinding so the next onStart binds again; also set by playTrack
	 * when it binds on its own.
	 */
	private boolean bindPending = false;	// only bind once
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from info-task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
	 * precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binder; on connect it adopts or pushes the playlist and then
	 * performs any pending auto play, because neither can happen before the service exists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, whose get() may yield null, hence
			// the audioService null checks that follow.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			updateProgressDisplay();

			// A service already paused on this playlist makes the time text blink right away
			// instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service has a playlist with songs, sync to that
					// rather than overwrite what it has.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.playerType = STREAM_PLAYER_TYPE;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoResume(false);
				}

				// Auto play is allowed only when the service is stopped, or paused on a different
				// playlist; for example, a service paused on this same playlist is not restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
				// The auto-play flags are cleared whether or not play was allowed, so auto play is
				// tried at most once per launch.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache file is selected before the background load is started on the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadInBackground("Shoutcastradio_1594226973_d335e792e8_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible; it is started when playback
	 * pauses and stopped on preparing, playing, stopped and onStop, which also force the text
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing and simply stops reposting
	 * otherwise; it writes to the seek bar when one has been found and only to the time text when
	 * not, and a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getPosition();
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						seekBar.setProgress(seconds);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seconds = audioService.getPosition();
					if (seconds != -1) {
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Negative indexes are ignored; any other index starts that track.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && hasTelephony()) {	// can't set ringtone on non-phone devices
			menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1594226973_d335e792e8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Radio";
		return type;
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
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = STREAM_PLAYER_TYPE;

				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);

				startService(playIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				// Refresh the highlighted playlist item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Refresh the highlighted playlist item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes; with no playlist the current mode comes from
			// getPlaylistShuffleMode.
			Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getPlaylistShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
			// mode counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
		// Only records the item and shows the progress dialog; onPrepareDialog starts the actual
		// fetch.
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					trackInfoItem = playlistItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;

		// When settings can already be written the ringtone flow continues straight away,
		// otherwise a confirm dialog leads to the system settings screen and onActivityResult
		// resumes it.
		case GROUP_RINGTONE:
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
				}
			}
			break;

		case GROUP_NOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, index);
				}
			}
			break;

		case GROUP_ALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_SET_ALARM, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_SET_ALARM, index);
				}
			}
			break;

		// Builds share text from the selected item and falls back to a listening_to message with
		// the station name; missing playlist or item shows an error toast and sends nothing.
		case GROUP_SHARE:
			if (canShare) {
				int toMessage;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String nowPlaying = buildNowPlayingText(selectedItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
						}

						// Fire off an intent so the user can share the track.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						toMessage = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, toMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					toMessage = R.string.error_no_playlist;
					Toast.makeText(this, toMessage, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Builds a PendingIntent that plays this index with the playlist id, manager prefix, title
		// and a nested PendingIntent that reloads the playlist JSON, then passes it with the
		// download request: directly when the cache service is bound, or via a DOWNLOAD intent
		// with AUTOPLAY set when not.
		case GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				// Live streams and non-downloadable items are left out; nothing happens for them.
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {	// Not a live stream
					// Each PendingIntent here gets its own request code from IdGenerator.next().
					int intentCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;

					Intent playIntent = new Intent(
							"com.mivorio.app400450.sixty.radio.audio.action.PLAY",
							null,
							this,
							AudioService.class
					);
					playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1594226973_d335e792e8_PlaylistManager.getPrefix()
					);
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
					}

					Intent loadIntent = Shoutcastradio_1594226973_d335e792e8_PlaylistManager.buildLoadIntent(
							this,
							"Shoutcastradio_1594226973_d335e792e8_playlist.json"
					);
					playIntent.putExtra(
							"com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
					);

					PendingIntent pendingPlayIntent = PendingIntent.getService(
							this,
							intentCode,
							playIntent,
							0
					);
					if (pendingPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(
									selectedItem.uri,
									false,
									true,
									pendingPlayIntent
							);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
						).show();
					}
				}
			}
			break;

		// Download without play: the bound service is asked with downloadIfAbsent, otherwise a
		// DOWNLOAD intent with AUTOPLAY false starts the cache service.
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {	// Not a live stream
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadIfAbsent(selectedItem.uri);
					}
				}
			}
			break;

		case GROUP_MARK_DOWNLOADED:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		case GROUP_PLAY_TRACK:
		case GROUP_PLAY:
			playTrack(index);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service plays this playlist and the chosen row is its
		// current index, so choosing them on any other row does nothing.
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				if (playingThisPlaylist) {
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoResume(false);

					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			}
			break;

		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				if (playingThisPlaylist) {
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoResume(false);

					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			}
			break;

		// For the current track of a playing playlist the service playback is reset as well as the
		// stored progress; for other rows only the cache progress is zeroed, and the list is
		// redrawn only when something changed.
		case GROUP_RESET_PROGRESS:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean playingThisPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				if (playingThisPlaylist) {
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoResume(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					refresh = true;
				}

				if (refresh) {
					// Refresh the highlighted playlist item.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Removes the item from the cache through the bound service, or with a DELETE intent when
		// the service is not bound.
		case GROUP_REMOVE_FROM_CACHE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(selectedItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1594226973_d335e792e8_activity_title);

		// Inflate the audio controls into portrait view.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them.
			viewStub.setInflatedId(-1);
			View stub_view = viewStub.inflate();
			if (stub_view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize the recycler view.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean saved_showing_track_info = false;
		Intent intent;

		// Restores dialog, title and menu state; the keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			saved_showing_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = saved_showing_track_info;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in flight counts as showing track info, which makes the playlist
			// load below use a maximum age of 0.
			if (trackInfoItem != null) {
				saved_showing_track_info = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a rotation supplies saved state, so this is false and nothing auto-plays
		// again; a launch from a notification is also false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When no load is in progress, the expandable check picks between asking the
		// PlaylistManager for the playlist and building it here from the four resource arrays.
		if (!Shoutcastradio_1594226973_d335e792e8_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Shoutcastradio_1594226973_d335e792e8_track_types,
					R.array.Shoutcastradio_1594226973_d335e792e8_track_files
			);
			if (playlistExpandable) {								// 1. play list is expandable
				needRefreshAction = true;
				// Passes 0 instead of the one-day MAX_PLAYLIST_AGE when track info was showing;
				// the reply arrives later as a broadcast.
				loadPlaylist(showingTrackInfo || saved_showing_track_info ? 0L : MAX_PLAYLIST_AGE);
			} else { 												// 2. not expandable
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Shoutcastradio_1594226973_d335e792e8/radio_playlist_12";
				Playlist.PlaylistExpander tracks = expander.fromResources(
						this,
						R.array.Shoutcastradio_1594226973_d335e792e8_track_files,
						R.array.Shoutcastradio_1594226973_d335e792e8_track_titles,
						R.array.Shoutcastradio_1594226973_d335e792e8_track_descriptions,
						R.array.Shoutcastradio_1594226973_d335e792e8_track_types
				);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Shoutcastradio_1594226973_d335e792e8_track_types,
						R.array.Shoutcastradio_1594226973_d335e792e8_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1594226973_d335e792e8_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout)
		);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTint to take the control colour from the toolbar theme.
		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		case DIALOG_TRACK_INFO_PROGRESS:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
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
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is only kept when the playlist can be refreshed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the refresh animation if we need to.
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result;
		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isDone = true;
		switch (item.getItemId()) {
			// The list position is saved before expanding so the refreshed list can scroll back to
			// it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isDone = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
				).show();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					isDone = false;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isDone = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					isDone = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					isDone = false;
				}
				break;

			// Prefers the service's now-playing text plus the current item's uri when shareable,
			// then the playlist's current item, and finally a listening_to message with the
			// station name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						// The no_track placeholder is not shared as a title.
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							text = buildNowPlayingText(audioItem);
						}
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			default:
				isDone = false;
		}

		if (!isDone) {
			isDone = super.onOptionsItemSelected(item);
		}

		return isDone;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title falls back to the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling now would act on the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// Live streams use StreamInfoTask unless the uri equals lastBadHtml; both the
				// resolved and the error callback end in showTrackInfo, the error case with empty
				// metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.ResolveListener trackInfoListener = new StreamInfoTask.ResolveListener() {
							@Override
							public void onResolved(TrackMetadata info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						StreamInfoTask task = new StreamInfoTask(trackInfoListener);
						trackInfoTaskRef = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback trackInfoListener = new Shoutcastradio_1594226973_d335e792e8_TrackInfoLoadedCallback(this, item);

					// Asset items are opened as file descriptors under the playlist folder, for
					// example folder "a" and uri "b.mp3" give "a/b.mp3"; other items go to
					// UrlInfoTask by uri.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTaskRef = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + '/' + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTaskRef = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(trackInfoListener);
						trackInfoTaskRef = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
		case PERMISSION_SET_RINGTONE:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_SET_NOTIFICATION:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_SET_ALARM:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		AdHelper.reset();

		PlaylistStatus status = Shoutcastradio_1594226973_d335e792e8_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(MAX_PLAYLIST_AGE);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindPending) {
			bindPending = true;	// only bind once

			Intent startIntent = new Intent(
					"com.mivorio.app400450.sixty.radio.audio.action.START",
					null,
					this,
					AudioService.class
			);
			startIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the audio service is bound and playing this playlist;
		// onServiceConnected calls it again after binding.
		updateProgressDisplay();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Shoutcastradio_1594226973_d335e792e8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			unbindService(playerConnection);
			audioBound = false;
			bindPending = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so they are looked up again later, and the blink timer is
		// stopped with the time text forced visible so it is not left hidden.
		trackTitleView = null;
		seekBar = null;
		blinkTimer.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	/**
	 * -1 means take the text colour of the toolbar theme; any other value is used as is. If the
	 * theme lookup returns 0 with -1 passed, the previous controlColor is kept. The tint is
	 * derived from the theme, then the colour is applied to the play, pause and stop icons with
	 * SRC_IN and to the title and time text.
	 */
	private void applyToolbarTint(int controlColor) {
		if (controlColor == -1) {
			int themeID = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme
			);
			if (themeID != 0) {
				this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
			}
		} else {
			this.controlColor = controlColor;
		}
		this.controlTint = this.controlColor;

		int themeID = ThemeUtils.getThemeResId(
				this,
				R.attr.toolbar_theme
		);
		if (themeID != 0) {
			this.controlTint = ThemeUtils.getTintColor(
					ThemeUtils.getThemedContext(this, themeID),
					this.controlColor
			);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.controlColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrastingColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTint(contrastingColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the PlaylistManager service to load the JSON playlist no older than the given age; the
	 * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	void loadPlaylist(long maxAgeInMilliseconds) {
		String filename = "Shoutcastradio_1594226973_d335e792e8_playlist.json";
		Intent intent = new Intent(
				"com.mivorio.app400450.sixty.radio."
						+ "Shoutcastradio_1594226973_d335e792e8"
						+ ".PlaylistManager.action.LOAD",
				null,
				this,
				Shoutcastradio_1594226973_d335e792e8_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Registers a playlist built from the expander settings as the manager's current playlist,
	 * then sends the four resource array ids, the file name and a save-after-expanding flag; the
	 * reply is PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.app400450.sixty.radio."
						+ "Shoutcastradio_1594226973_d335e792e8"
						+ ".PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Shoutcastradio_1594226973_d335e792e8_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Shoutcastradio_1594226973_d335e792e8/radio_playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Shoutcastradio_1594226973_d335e792e8_PlaylistManager.setCurrentPlaylist(expander.build());

		int resourceID = R.array.Shoutcastradio_1594226973_d335e792e8_track_files;
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", resourceID);
		resourceID = R.array.Shoutcastradio_1594226973_d335e792e8_track_titles;
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", resourceID);
		resourceID = R.array.Shoutcastradio_1594226973_d335e792e8_track_descriptions;
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resourceID);
		resourceID = R.array.Shoutcastradio_1594226973_d335e792e8_track_types;
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", resourceID);
		String filename = "Shoutcastradio_1594226973_d335e792e8_playlist.json";
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
	 * position, then applies the same auto-play rule as onServiceConnected: a requested track wins
	 * over autoPlayPending, and play happens only if the service is stopped or paused on a
	 * different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_shoutcastradio_1594226973_d335e792e8
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ( playlist != null && audioService != null ) {
			if (autoPlayTrack >= 0) {
				boolean isDifferent = (!playlist.isSameAs(audioService.getPlaylist()));
				if ( audioService.isStopped() ||
					( audioService.isPaused() &&
						isDifferent )) {

					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending auto play this returns early and leaves the flags untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean isDifferent = (!playlist.isSameAs(audioService.getPlaylist()));
				if ( audioService.isStopped() ||
					( audioService.isPaused() &&
						isDifferent )) {

					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file where setShuffleMode and setRepeatMode persist the PLAYLIST_MODE and
	 * REPEAT_MODE keys.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Supplies the shuffle mode given to playlists built or loaded here and the fallback for the
	 * shuffle button; as written it returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Reads listIndex from this activity's preferences; with no saved value it scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the player state and
	 * current track; commit writes synchronously before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * The gate used by the buttons, receivers and progress display: true only when both the
	 * service and the playlist exist and the service's playlist is the same as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules telephony out.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise it checks the file on
	 * disk at the service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Null or empty messages are ignored; one Toast instance is created lazily and reused, with
	 * only its text changed for each message.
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
	 * Stores the pending request, then OK opens the system write-settings screen for this package
	 * with SETTINGS_PERMISSION_REQUEST; any other button or a cancel clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int permissionCode, final int trackIndex) {
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.mivorio.app400450.sixty.radio"));
							startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * When the menu item is not there yet only refreshAnimating is set, and onCreateOptionsMenu
	 * starts the animation later; otherwise the item's action view becomes the progress layout.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshAnimating = false;
	}

	/**
	 * Works only when the service plays this playlist: sets the title if no title view is cached,
	 * shows the position or 0:00, schedules progressUpdater while playing and swaps the play/pause
	 * buttons.
	 */
	private void updateProgressDisplay() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seconds = audioService.getPosition();
				if (seconds != -1) {
					setCurrentTime(TimeFormatter.format(seconds));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist is handed to the manager through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		String filename = "Shoutcastradio_1594226973_d335e792e8_playlist.json";
		Intent intent = new Intent(
				"com.mivorio.app400450.sixty.radio."
						+ "Shoutcastradio_1594226973_d335e792e8"
						+ ".PlaylistManager.action.SAVE",
				null,
				this,
				Shoutcastradio_1594226973_d335e792e8_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);

		// Set the playlist to be saved.
		Shoutcastradio_1594226973_d335e792e8_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Task callbacks can call this off the UI thread, so the fetch state is cleared at once and
	 * the dialog work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTaskRef = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					if (info != null && info != TrackMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						// With a song title the dialog title is the item title, two line
						// separators, then the song, for example "Station" and "Song" give
						// "Station", blank line, "Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;

						// The stream section is five lines: online or offline by whether status is
						// non-zero, current and unique listeners, peak listeners, maximum
						// listeners, and bitrate.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
						+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(final String html) {
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Looks the time view up lazily so it works before and after onStop has dropped references.
	 */
	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * The local index is set first, but the item is read from the adapter; nothing is sent unless
	 * both that item and the service exist. The title view is cleared so updateProgressDisplay
	 * sets the title again, and an unbound service is bound with the same play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = STREAM_PLAYER_TYPE;
			audioService.setAutoResume(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear this so we create a new one for the new playlist.
			trackTitleView = null;
			if (!audioBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressDisplay();
			}
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the alarm, notification and ringtone types of RingtoneManager are accepted; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resource;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resource);
	}

	/**
	 * Exactly one of play and pause is made visible: pause only when playing and the service plays
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {

			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}

		} else {

			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the local playlist and the service's playlist, persists the mode, and shows a toast
	 * only for a non-empty message, so the options-menu path, which passes null, is silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through its own setter while the local playlist field is set
	 * directly; the mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * With a title, available album, artist and year are appended in brackets, for example title
	 * "T", album "A", no artist, year "Y" gives "T (A, Y)"; a shareable uri follows after a space.
	 * Without a title the uri alone is used, and the result is always wrapped in the listening_to
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append whatever album, artist and year details are available.
				if (hasAlbum || hasArtist || hasYear) {
					String detail = " (";

					if (hasAlbum) {
						detail += album;
						if (hasArtist) {
							detail += ", " + artist;
						}
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasArtist) {
						detail += artist;
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasYear) {
						detail += year;
					}

					title = title + detail + ")";
				}

				if (item.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String radioName = item.uri;
				if ( radioName != null &&
						radioName.length() > 0) {
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Requires WRITE_EXTERNAL_STORAGE: when missing, a rationale dialog or a direct request uses
	 * the permission code as request code and the result arrives in onRequestPermissionsResult;
	 * when granted, the code is mapped to a ringtone type straight away and the pending fields are
	 * cleared.
	 */
	private void setRingtoneWithPermission(int permissionCode, final int trackIndex) {
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Shoutcastradio_1594226973_d335e792e8
											.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode
									);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
			}
		} else {
			switch (permissionCode) {
			case PERMISSION_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
	 * and telephony for the ringtone type; each failure shows a toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void 	setRingtone(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)
			);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)
					);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
			ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(ringtoneIntent);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		String event = "Radio".toLowerCase();
		String label = event + "_event";
		return label;
	}

	/**
	 * If the service's playlist does not match the activity's playlist, it goes on only when it is
	 * the same as target, then finds the service's current item in target: its own index if that
	 * still points at the current item, else by item, else by uri. For example, stale index 3 with
	 * the item at position 5 in target sets index 5.
	 */
	private void syncPlaylist(Playlist target) {
		if (audioService != null && target != null) {	// sync playlist with service's playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if ( !servicePlaylist.matches(playlist) ) {
					if ( !servicePlaylist.isSameAs(target) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = target.indexOf(item);
							if ( index == -1 ) {
								index = target.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (target.isValidIndex(index)) {
						target.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, and target is
				// then handed to the service as its playlist.
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = STREAM_PLAYER_TYPE;
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; both are received and
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Loaded and expanded results both replace the playlist with the manager's, reset repeat to
	 * OFF, apply the shuffle mode, sync and redraw; only the loaded case saves, since the expand
	 * request already asked the manager to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist; a service with no playlist also counts.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist savedPlaylist = Shoutcastradio_1594226973_d335e792e8_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM_PLAYER_TYPE;
					}
					updateProgressDisplay();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist savedPlaylist = Shoutcastradio_1594226973_d335e792e8_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM_PLAYER_TYPE;
					}
				}

				// The refresh animation stops on every expanded broadcast, even when no playlist
				// came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a name matching no
					// PlaylistStatus constant; only ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus code = PlaylistStatus.valueOf(statusCode);
					switch (code) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every audio broadcast is ignored unless the service plays this playlist; after any state
	 * change the list is redrawn so the highlighted row follows the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", /*defaultValue*/ 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				// Paused shows the play button and starts the blinking time; Preparing takes the
				// title from the service and resets progress to 0:00; Playing refreshes the
				// display, which schedules progressUpdater.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Preparing:
					if (audioService != null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					updateProgressDisplay();

					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Stopped resets the seek bar and time, shows the play button, and blanks the
				// title unless it already shows the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0 seconds.
					int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", /*defaultValue*/ 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", /*defaultValue*/ 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
				// Empty text is shown as the no_track placeholder; non-empty text is blanked when
				// the service is stopped and the title is not already the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist: pinned entries are unpinned
	 * when caching is off or the file is gone, downloaded entries are pinned if kept or reset to
	 * NONE, and with a service queued entries are re-requested and play states are corrected. It
	 * reads the activity's fields from the worker thread and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Shoutcastradio_1594226973_d335e792e8 activity;

		public CacheSyncTask(Shoutcastradio_1594226973_d335e792e8 activity) {
			this.activity = activity;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}

			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service plays another playlist isPlaying is false, so every PLAYING or
				// STREAMING entry below is set to STOPPED and no entry is treated as current.
				AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int ii = 0; ii < count; ++ii) {
					// Checked on each item so a cancel(true) from onStop ends the pass early.
					if (isCancelled()) {
						break;
					}

					AudioItem audioItem = activity.playlist.getItem(ii);
					if (audioItem == null) {
						continue;
					}

					String url = audioItem.uri;
					boolean isCurrentItem = audioItem.matches(currentItem);

					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.pinned) {
							boolean keepItem = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
							if (!keepItem) {
								activity.audioCacheService.setItemPinned(url, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean keepItem = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
							if (keepItem) {
								activity.audioCacheService.setItemPinned(url, true);
							} else {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState savedState = cacheItem.state;
						if (autoQueue && savedState == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								activity.audioCacheService.downloadIfAbsent(audioItem.uri);
							}
						} else if (savedState == CacheItem.CacheState.PLAYING || savedState == CacheItem.CacheState.STREAMING) {
							if (!isPlaying || !isCurrentItem) {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					if (isPlaying && isCurrentItem) {
						CacheItem.CacheState playState;
						if (activity.audioService.isPlaying()) {
							playState = activity.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING
							;
						} else if (activity.audioService.isPaused()) {
							playState = CacheItem.CacheState.PAUSED;
						} else {
							// Neither playing nor paused, so the current entry's state is left as
							// it is.
							continue;
						}

						activity.audioCacheService.setItemState(url, playState);
						changed = true;
					}
				}
			} else {		// audio service not set
				int count = activity.playlist.size();
				for (int ii = 0; ii < count; ++ii) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(ii);
					if (audioItem == null) {
						continue;
					}

					String url = audioItem.uri;

					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.pinned) {
							boolean keepItem = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
							if (!keepItem) {
								activity.audioCacheService.setItemPinned(url, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean keepItem = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
							if (keepItem) {
								activity.audioCacheService.setItemPinned(url, true);
							} else {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				boolean changed = result.booleanValue();
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
