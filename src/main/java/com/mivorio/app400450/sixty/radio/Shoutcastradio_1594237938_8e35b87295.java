/*
 * Drives one radio station's screen: it shows the station's playlist and a control bar, and it
 * forwards taps to a bound playback service as intents. Playlists are loaded, rebuilt and saved by
 * a playlist manager service that answers through local broadcasts. Those replies are handled by
 * PlaylistManagerReceiver, which passes each list to the playback service via
 * syncPlaylistWithService. AudioServiceReceiver mirrors playback state back into the buttons,
 * title and elapsed time, but only while isPlaylistCurrent holds. Services are bound and receivers
 * registered in onStart and released in onStop, so service-dependent state exists only between
 * those calls. Setting a ringtone runs in steps: write-settings permission, then storage
 * permission, then setRingtone.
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
import android.content.res.AssetManager;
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
 * Activity listing the playlist above play, pause and stop controls with a title line and an
 * elapsed-time line. It implements the adapter's click and context-menu callbacks, so row taps
 * arrive in onItemClick and long-press menus are built in onCreateContextMenu.
 */
public class Shoutcastradio_1594237938_8e35b87295 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	/**
	 * Receives the ringtone service's result broadcasts while the activity is started; it accepts
	 * both the success and the error action and changes nothing on screen for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Copies playback service broadcasts into the control bar. It is registered on the local
     * broadcast manager in onStart and unregistered in onStop, so it runs only while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen's controls never show
            // the state of a different station list that the shared service may be playing.
            if (!isPlaylistCurrent()) {
                return;
            }

			if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the exact constant name: an unknown name throws
				// IllegalArgumentException and a missing extra throws NullPointerException.
				final AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);

				switch (pbState) {
					case Stopped:
                        // The seek bar is looked up lazily because onStop clears the cached
                        // reference. The radio controls layout may not contain one, hence the
                        // second null check.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, except when it is unset or already shows
						// the no-track text; that message is kept.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTitleText("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							// Preparing shows the service's now-playing text and the pause button
							// before audio starts, so a stream that is still connecting can be
							// paused or stopped.
							setTitleText(audioService.getNowPlayingText());
						}
                        updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setTimeText("0:00");
						break;

					case Playing:
						// Playing re-reads position and title from the service rather than from
						// the broadcast, then stops the pause blink with the time left visible.
						updatePlaybackUi();
                        updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
                        updatePlayPauseButtons(false);
						if (blinker != null) {
							// While paused the elapsed time blinks; the BlinkTimer runnable
							// toggles the time view on each tick until stop() is called.
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the adapter can mark which track is
				// playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes into the seek bar when one exists; the time text is
                    // updated either way, formatted by TimeFormatter from the same value.
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. When the service is stopped,
                // any other text becomes an empty title unless the current title is unset or
                // already the no-track string. This keeps old station text from staying up after a
                // stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        text = "";
                    }
                }
                setTitleText(text);
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {

				// Service errors replace the title; an error broadcast without a message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver type for cache service broadcasts; its handler does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and this
     * activity's playlist is the service's list; play appears otherwise. Buttons are fetched
     * lazily because the controls come from an inflated stub and may be absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentlyPlaying = playing && isPlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and both refer to the same list by
     * isSameAs. Most UI updates driven by the service are gated on this.
     */
    private boolean isPlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the playlist manager service's replies to the LOAD, EXPAND and SAVE requests this
     * activity starts. A load that finds nothing falls through to an expand, so a first run goes
     * LOAD, PLAYLIST_NOT_LOADED, EXPAND, PLAYLIST_EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            PlaylistStatus status;

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced, because it compares the
                // service's list with the old playlist. The service is repointed only when it had
                // no list or was already playing this screen's list.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF and shuffle is taken from getPlaylistMode each time a
                // playlist arrives, overriding whatever modes the stored list carried.
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                // The loaded list is handed over through the manager's static current-playlist
                // slot rather than inside the intent. A null slot means nothing arrived, and the
                // broadcast then has no effect.
                Playlist loadedPlaylist = Shoutcastradio_1594237938_8e35b87295_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // A save request follows the load, so the manager's stored copy carries the
                    // repeat and shuffle modes just applied.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // If the service is already paused on this list, the time starts blinking at
                    // once instead of waiting for another state broadcast.
                    if (audioService != null && isPlaylistCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing starts a rebuild from the bundled resource arrays;
                // the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except for two things. There is no save request,
                // because expandPlaylist already asked the manager to save after expanding. The
                // refresh spinner is also stopped afterwards, even when no list arrived.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1594237938_8e35b87295_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on: it ends the spinner started by expandPlaylist.
                // A status name the enum lacks makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // if the service plays the same playlist, copy its current track and state into the new one
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a bound service or a new list there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match the activity's current playlist field, the
            // new list must at least be the same list as the service's. Otherwise the method
            // returns and the service keeps its own list.
            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's index is kept only if it still points at the item the service is
                // playing. Otherwise the playing item is searched in the new list, first by item
                // and then by URI. Example: an item that moved from index 2 to 5 after a reload
                // gives 5; an item found by neither search gives -1.
                int currentIndex = currentPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An invalid index such as -1 leaves the new list's current index as it was.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The service's playback state is copied so the rows, and the player state written by
            // saveListState, match the service.
            newPlaylist.playerState = audioService.getState();
        }

        // This point is also reached when the service had no list, so in that case the new list is
        // handed over directly.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

	/**
	 * Background pass that checks each playlist item's cache record against files on disk and
	 * against the service's current track. doInBackground returns whether any record changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute, since
	 * every step dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1594237938_8e35b87295 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			// With no playlist or no bound cache service, nothing is checked and false is
			// returned.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					if (activity.audioCacheService == null) {
					}
				}
				return needUpdate;
			}

			// Both settings are read once per run, so a change made during a run takes effect on
			// the next pass.
			boolean preserveCache = CacheSettings.isCacheEnabled();
			boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service plays another list, each item is compared against an empty item
				// instead of the service's current one.
				AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// isCancelled is polled before each item, so cancel(true) from onStop ends the
				// loop early; after cancellation AsyncTask calls onCancelled instead of
				// onPostExecute, so no redraw happens.
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String itemUri = item.uri;
					boolean isCurrentItem = item.matches(currentItem);

					if (activity.audioCacheService.hasItem(itemUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						// A pinned entry stays pinned only while caching is enabled and its file
						// name resolves to an existing file; otherwise it is unpinned and a redraw
						// is requested.
						if (cacheItem.pinned) {
							boolean isFileAvailable = false;
							if (preserveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File downloadedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
								if (downloadedFile.exists()) {
									isFileAvailable = true;
								}
							}
							if (!isFileAvailable) {
								// preserve disabled or file not available
								activity.audioCacheService.setItemPinned(itemUri, false);
								needUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// An unpinned downloaded entry is pinned if its file exists and
							// caching is on, or falls back to NONE otherwise; both outcomes count
							// as a change.
							boolean isFileAvailable = false;
							if (preserveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File downloadedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
								if (downloadedFile.exists()) {
									isFileAvailable = true;
								}
							}
							if (isFileAvailable) {
								activity.audioCacheService.setItemPinned(itemUri, true);
							} else {
								// preserve disabled or file not available
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
							}
							needUpdate = true;
						}

						// Queued entries are requested again through downloadIfAbsent, but only
						// with auto-download on and only for downloadable items that are not live
						// streams.
						CacheItem.CacheState itemState = cacheItem.state;
						if (downloadQueued && itemState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								// re-enqueue the item
								activity.audioCacheService.downloadIfAbsent(item.uri);
							}
						} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING mark on anything other than the service's
							// current item of this list is out of date and is set to STOPPED.
							if (!playlistIsCurrent || !isCurrentItem) {
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
								needUpdate = true;
							}
						}
					}
                    // The current item is then marked STREAMING, PLAYING or PAUSED from the
                    // service, whether or not it had a cache record. A stopped service leaves the
                    // mark as it is.
                    if (playlistIsCurrent && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                            }
                            needUpdate = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                            needUpdate = true;
                        }
                    }
                }
			} else {
				// With no playback service only the pin and file checks run; play marks are left
				// untouched.
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String itemUri = item.uri;

					if (activity.audioCacheService.hasItem(itemUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						if (cacheItem.pinned) {
							boolean isFileAvailable = false;
							if (preserveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File downloadedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
								if (downloadedFile.exists()) {
									isFileAvailable = true;
								}
							}
							if (!isFileAvailable) {
								activity.audioCacheService.setItemPinned(itemUri, false);
								needUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean isFileAvailable = false;
							if (preserveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File downloadedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
								if (downloadedFile.exists()) {
									isFileAvailable = true;
								}
							}
							if (isFileAvailable) {
								activity.audioCacheService.setItemPinned(itemUri, true);
							} else {
								// preserve disabled or file not available
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
							}
							needUpdate = true;
						}
					}
				}
			}
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
			// The cast relies on doInBackground returning a Boolean on every path. The adapter is
			// refreshed only for an uncancelled run that changed something.
			Boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
        }
    }
	/**
	 * Sentinel for "no pending request" or "no track". Being -1, it never equals a track index or
	 * a ringtone type code.
	 */
	private static final int REQUEST_NONE = -1;

	/**
	 * Managed dialog ids for showDialog: the track info sheet, and the spinner shown while its
	 * metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCH_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code used for the system write-settings screen and matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Station colour id passed to StationNames; it stays -1 until onCreate fills in the default.
	 */
	int themeColor = -1;

    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
	private static boolean enabled = true;

    /**
     * Last text given to setTitleText, kept even when no title view exists. The receivers compare
     * it with the no-track string, and it is saved and restored across recreation.
     */
    private String statusText;
	private int toolbarColor;
	/**
	 * Ringtone action code (1 ringtone, 2 notification, 3 alarm) waiting on a permission;
	 * REQUEST_NONE when nothing is pending.
	 */
	private int permissionRequestCode = REQUEST_NONE;
	/**
	 * Holds the playlist index of the track waiting to be set as a sound, paired with
	 * permissionRequestCode; REQUEST_NONE when nothing is pending.
	 */
	private int pendingRingtoneType = REQUEST_NONE;
	private PlayerType playerKind = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Colours for control icons and text. They start as white with alpha 0xDF until
	 * applyThemeColors replaces them from the toolbar theme or the palette swatch.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int controlTintColor = 0xDFFFFFFF;

    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy; nearly every
     * path null-checks it.
     */
    private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
	 * marks a bind in progress, so onStart does not bind a second time before the callback
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flags that decide which long-press menu entries appear; only share starts enabled.
	 */
	private boolean contextRingtone = false;
	private boolean contextNotification = false;
	private boolean contextAlarm = false;
	private boolean contextShare = true;
    private boolean showShareAction = true;
    /**
     * Running metadata fetch for the info dialog; it is cancelled when the spinner is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Whether the toolbar keeps its refresh entry; true for expandable playlists, and restored
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Track whose info is being fetched. onPrepareDialog starts the fetch from it, and it is saved
	 * in instance state so a recreated activity can resume the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Texts shown by the track info dialog, filled by showTrackInfo and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured on save and restored after layout.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * URI that track info lookups for live streams compare against through hasNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Set on a fresh launch that did not come from the notification. The first track then
	 * auto-plays once both playlist and service are ready, and the flag is cleared.
	 */
	private boolean playFirstTrack;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while a retained instance is handed over for a configuration change; reset in onPause.
	 */
	private boolean retainingInstance;

    private Playlist playlist;

	/**
	 * Current phase of the blinking time label, flipped on each blink tick.
	 */
	private boolean timeVisible = false;
	private View trackInfoView;

	private TextView timeView, titleView;
	private ImageButton pauseButton, playButton, stopButton;
	private SeekBar seekBar;
	private PlaylistLoader mediaInfo;

	/**
	 * Handler created with the activity on the main thread; used to run dialog work after the
	 * current callback has returned.
	 */
	private final Handler mainHandler = new Handler();
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner once the item is there, and the flag survives recreation.
     */
    private boolean startProgressWhenReady;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cache reconciliation task, cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Display rotation read in onCreate; -1 if no display was available.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or REQUEST_NONE. It is consumed
	 * by whichever of onServiceConnected or refreshPlaylistView first has both service and
	 * playlist.
	 */
	private int autoPlayTrack = REQUEST_NONE;

	/**
	 * Binding callback for the playback service. On connect it refreshes the UI, settles which
	 * playlist instance both sides share, and carries out any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes a reference to the service object; its get() may give null, which
			// the later checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlaylistCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this activity's list, with
                    // auto-resume turned off.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already plays the same list, the activity switches to
                        // the service's instance, so index and state changes made by the service
                        // appear in the rows directly.
                        if (playlist.isSameAs(currentPlaylist)) {

                            playlist = currentPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

					boolean currentPl = playlist.isSameAs(audioService.getPlaylist());
					// A requested track takes precedence over playFirstTrack. Either one plays
					// only when the service is stopped, or paused on a different list, so
					// returning to a station already playing or paused does not restart it. Both
					// requests are dropped afterwards.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !currentPl)) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = REQUEST_NONE;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
						if (audioService.isStopped() || (audioService.isPaused() && !currentPl)) {
							playTrack(0);
						}
						playFirstTrack = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache service binding: on connect the service is given one data file name to select and a
	 * second, station-specific one to load in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadInBackground("Shoutcastradio_1594237938_8e35b87295_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			mediaInfo = null;
		}
	};

	/**
	 * Blink tick: alternates the time label between visible and invisible. It runs while paused,
	 * and every stop() call site also forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while it is playing, so polling ends
	 * on its own after a pause or stop. A position of -1 shows 0:00. Without a seek bar only the
	 * time text is updated, scheduled through the time view instead.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
		public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    }
                    setTimeText(text);
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int position = audioService.getPosition();
                seekBar.setProgress(position);
                if (position != -1) {
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
	};

    /**
     * Lowercases the activity type and appends a suffix: "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild this station's list from four parallel resource
     * arrays (files, titles, descriptions, types) and to save it afterwards. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594237938_8e35b87295_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Shoutcastradio_1594237938_8e35b87295/radio_playlist_37";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist createdPlaylist = builder.build();

        // The list built here, with path, source, modes and owner class set, is placed in the
        // manager's static slot before the service is started, so it is already there when the
        // expand request arrives.
        Shoutcastradio_1594237938_8e35b87295_PlaylistManager.setCurrentPlaylist(createdPlaylist);

        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594237938_8e35b87295_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594237938_8e35b87295_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594237938_8e35b87295_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594237938_8e35b87295_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594237938_8e35b87295_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on first use and fed the new playlist afterwards. Pending auto-play
     * starts only when the service is stopped, or is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls pass the new list to the same adapter, so
        // the RecyclerView keeps its state.
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594237938_8e35b87295));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

		// Scroll position comes from the preference that saveListState writes in onPause and
		// before a refresh.
		restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPl = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPl)) {
                	playTrack(autoPlayTrack);
				}
                // The requested track is consumed even when the service's state prevented
                // playback, so it is never retried.
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean currentPl = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPl)) {
                    playTrack(0);
                }
            }
			// Cleared as soon as both playlist and service exist, whether or not playTrack ran.
			playFirstTrack = false;
        }
    }

    /**
     * Preference file for shuffle and repeat modes, kept apart from the activity's own
     * getPreferences file, which stores scroll and track state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		// Defaults to row 0 when nothing has been saved yet.
		int scrollIndex = prefs.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(scrollIndex);
		}
	}

	private void saveListState() {

		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is stored; when there is none, for example an empty or not
		// yet laid out list, row 0 is stored instead.
		int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (scrollIndex == RecyclerView.NO_POSITION) {
			scrollIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", scrollIndex);
		if (playlist != null) {
			// Player state name and current index are stored alongside the scroll row; commit
			// writes synchronously, so the values are on disk before onPause returns.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Puts the playlist in the manager's static slot, then requests SAVE under the station's JSON
	 * file name; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594237938_8e35b87295_PlaylistManager.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594237938_8e35b87295_playlist.json");

		Shoutcastradio_1594237938_8e35b87295_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Requests a LOAD of the saved file, passing maxAgeMillis to the manager. The reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day (86,400,000 ms), or 0 when
	 * the info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594237938_8e35b87295_PlaylistManager.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594237938_8e35b87295_playlist.json");
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Refreshes title, elapsed time and the play/pause pair from the service; it does nothing
	 * unless this screen's list is current.
	 */
	private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistCurrent()) {
            return;
        }

        String textToDisplay = "";

        if (audioService.hasCurrentTrack()) {
            // The title is rewritten only when the cached title view is null, which is the case
            // after playTrack or onStop clear it; the receivers keep it current otherwise.
            if (titleView == null) {
                String title = audioService.getNowPlayingText();
                setTitleText(title);
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                textToDisplay = TimeFormatter.format(seekPosition);
            } else {
                textToDisplay = "0:00";
            }
            setTimeText(textToDisplay);

            // Starts the once-a-second poller when the service is playing and the time view
            // exists.
            if (audioService.isPlaying() && timeView != null) {
                timeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            textToDisplay = "0:00";
            setTimeText(textToDisplay);
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The share entry is pinned into the toolbar with its icon. The refresh entry is kept only for
     * expandable lists, and its reference is stored so the spinner can be attached, including one
     * requested before the menu existed.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// This entry always answers with a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;

			// The scroll position is saved before the rebuild, so refreshPlaylistView can restore
			// it when the expanded list arrives.
			case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent as an intent using the action string the service reports for itself.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share text comes from, in order: the service's current track, giving the
            // listening-to text plus any shareable URI; then the playlist's current item; then the
            // station name. For example, a track titled "Morning Show" with a shareable URI gives
            // the listening-to string, a space and the URI; a no-track title contributes nothing.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
                break;

            // Menu shuffle entries apply the mode without a toast.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // Repeat menu entries act only when a playlist exists, and report handled only in that
            // case.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * After the system write-settings screen closes, the permission is checked again with
	 * canWriteSettings instead of reading resultCode. If granted, the stored type and track go on
	 * to the storage permission step; if not, both pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION: {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					// permitted, do what user wanted
					if (permissionRequestCode != REQUEST_NONE && pendingRingtoneType != REQUEST_NONE) {
						setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
					}
				} else {
					// still not permitted
					permissionRequestCode = REQUEST_NONE;
					pendingRingtoneType = REQUEST_NONE;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches control bar taps by view id; the shuffle and repeat ids change modes and show a
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first gives this list to the service, so tapping play on this screen
				// switches the service to this station. The track index is the playlist's current
				// index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent;
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this list. Otherwise they
			// only move this list's cursor and redraw the rows, without starting playback.
			if (isPlaylistCurrent()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistCurrent()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's current
			// mode.
			Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be a different object,
	 * then stores it under PLAYLIST_MODE. A null or empty toastText shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat goes to the service through its setter and to the local list as a field, and is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the text survives
	 * recreation and feeds the receivers' checks.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The time view is looked up lazily, like the other controls; a layout without it makes this a
	 * no-op.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Maps RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4) to
	 * display names; any other value throws. These differ from the 1/2/3 menu group codes, which
	 * setRingtoneWithPermission translates.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * One Toast object is reused, so quick successive messages replace its text instead of queuing
	 * behind each other.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Row tap; negative indexes such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Moves the playlist cursor first. It continues only if the adapter returns an item at that
	 * index and the service is bound. The service then gets this list with auto-resume off,
	 * followed by a play intent carrying the index.
	 */
	private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemIndex);
        startService(playIntent);

        // Clearing the cached title view makes the next updatePlaybackUi write the now-playing
        // title.
        titleView = null;

        // When not yet bound, the play intent also serves as the bind intent, and the connect
        // callback refreshes the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

	/**
	 * The group id encodes the action and the item id the track index, both read back in
	 * onContextItemSelected. The ringtone entry also needs telephony; a null item shows a generic
	 * header and no info entry.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (contextRingtone && hasTelephony()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
            if (contextNotification) {
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
            if (contextAlarm) {
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (contextShare) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
        }

	}

	/**
	 * Dispatches on group id, using the track index taken from the item id; an id equal to
	 * REQUEST_NONE goes to super. Entries whose feature flag is off do nothing but still report
	 * handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		int playlistItemIndex = item.getItemId();
		if (playlistItemIndex == REQUEST_NONE) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: // ringtone
				// On API 23 and later, writing system settings needs its own permission. Without
				// it the user is asked first, and the request continues in onActivityResult.
				if (contextRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, playlistItemIndex);
					} else {
						requestWriteSettingsPermission(1, playlistItemIndex);
					}
				}
				break;

			case 2: // notification sound
				if (contextNotification) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, playlistItemIndex);
					} else {
						requestWriteSettingsPermission(2, playlistItemIndex);
					}
				}
				break;

			case 3: // alarm sound
				if (contextAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, playlistItemIndex);
					} else {
						requestWriteSettingsPermission(3, playlistItemIndex);
					}
				}
				break;

			// Shares the chosen row's text, falling back to the station name; a missing playlist
			// or item gives an error toast instead.
			case 4: // share
				if (contextShare) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistItemIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Track info: the item is parked in pendingItem and the spinner dialog shown;
			// onPrepareDialog then starts the fetch.
			case 6: // track info
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(playlistItemIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_FETCH_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Download and play. It builds a play intent naming the track, this list's id, the
			// manager's action prefix and the title, plus a nested pending intent that reloads the
			// saved list. This goes to the cache service as the autoplay receipt, directly or
			// through a DOWNLOAD intent when not bound.
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItemToDownload = playlist.getItem(playlistItemIndex);
					if (audioItemToDownload != null && audioItemToDownload.isDownloadable() && !audioItemToDownload.type.isLiveStream()) {

						// Each PendingIntent gets a fresh request code from IdGenerator. With
						// flags 0, an equal intent with the same code would return an existing
						// PendingIntent with its old extras.
						int playAfterReceiptKey = IdGenerator.next();

						Playlist playlistToUse = playlist;

						String title = audioItemToDownload.title;

						Intent playAfterReceiptIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
						playAfterReceiptIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlistItemIndex);
						playAfterReceiptIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);

						if (playlistToUse != null) {
							playAfterReceiptIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", playlistToUse.id);
						}

						playAfterReceiptIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594237938_8e35b87295_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playAfterReceiptIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Shoutcastradio_1594237938_8e35b87295_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594237938_8e35b87295_playlist.json");
						PendingIntent playlistIntentReceipt = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
						playAfterReceiptIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", playlistIntentReceipt);

						PendingIntent receipt = PendingIntent.getService(this, playAfterReceiptKey, playAfterReceiptIntent, 0);
						if (receipt == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						if (audioCacheService != null) {
							audioCacheService.download(audioItemToDownload.uri, false, true, receipt);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItemToDownload.uri);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", receipt);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Download only; live streams and items that are not downloadable are skipped. When
			// the cache service is unbound, a DOWNLOAD intent with autoplay off is sent.
			case 12: // download
				if (playlist != null) {
					AudioItem audioItemToDownload = playlist.getItem(playlistItemIndex);
					if (audioItemToDownload != null && audioItemToDownload.isDownloadable() && !audioItemToDownload.type.isLiveStream()) {

						String audioUriToDownload = audioItemToDownload.uri;

						if (audioCacheService != null) {
							audioCacheService.downloadIfAbsent(audioUriToDownload);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioUriToDownload);
							downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; when it is unbound, nothing happens.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItemToCancel = playlist.getItem(playlistItemIndex);
					if (audioItemToCancel != null) {
						audioCacheService.cancelDownload(audioItemToCancel.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the row, like a tap.
			case 14: // play
			case 15:
				playTrack(playlistItemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the service's current track of this
			// list; other rows are ignored.
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean playerPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					boolean playerTrackIsCurrent = playerPlaylistIsCurrent && playlist.isCurrentIndex(playlistItemIndex);
					if (playerTrackIsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean playerPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					boolean playerTrackIsCurrent = playerPlaylistIsCurrent && playlist.isCurrentIndex(playlistItemIndex);
					if (playerTrackIsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Reset: for the current track the service resets playback and cached progress is set
			// to 0; for other rows only cached progress is reset. Rows are redrawn if anything
			// changed.
			case 18: // reset playback progress
				if (audioService != null && playlist != null) {
					boolean playerPlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					boolean playerTrackIsCurrent = playerPlaylistIsCurrent && playlist.isCurrentIndex(playlistItemIndex);
					boolean valuesChanged = false;
					if (playerTrackIsCurrent) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(playlistItemIndex), 0);
						}
						valuesChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(playlistItemIndex), 0);
						valuesChanged = true;
					}
					if (valuesChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly when bound or through a DELETE intent otherwise.
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audioItemToDelete = playlist.getItem(playlistItemIndex);
					if (audioItemToDelete != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItemToDelete.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItemToDelete.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds share text: the title, then any of artist, album and year in parentheses, then the
	 * URI if it is shareable, all wrapped in the listening-to string. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title, the bare URI is
	 * used; a null item yields the template filled with an empty value.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}

				text = name;
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String audioUri = item.uri;
				if (audioUri != null && audioUri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Before API 23 the write-settings check is skipped and true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Records the pending type and track, then asks whether to open the system write-settings
	 * screen for this package. OK launches it for a result; cancel or dismissal clears the pending
	 * values.
	 */
	private void requestWriteSettingsPermission(final int type, final int playlistItemIndex) {
		permissionRequestCode = type;
		pendingRingtoneType = playlistItemIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = REQUEST_NONE;
						pendingRingtoneType = REQUEST_NONE;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = REQUEST_NONE;
				pendingRingtoneType = REQUEST_NONE;
			}
		};
		String text = getString(R.string.write_settings_permission_request);
		showConfirmDialog(text, clickListener, cancelListener);
	}

	/**
	 * Both buttons share one listener that tells them apart by the button id; a back press or
	 * outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isExternalStorageMounted() {
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		}
		return isMounted;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = false;
		if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	/**
	 * Request codes 1 to 3 are the ringtone action codes passed to requestPermissions, and
	 * pendingRingtoneType supplies the track index. The pending values are cleared for every
	 * outcome, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = REQUEST_NONE;
		pendingRingtoneType = REQUEST_NONE;
	}

	/**
	 * Checks, in order: storage mounted, a valid item, not a live stream, and telephony when
	 * setting a phone ringtone; each failure ends with a toast. Then SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int playlistItemIndex, int type) {
		if (!isExternalStorageMounted()) {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		Playlist   audioPlaylist = null;

		if (playlist != null) {
			audioPlaylist = playlist;
			if (audioPlaylist.isValidIndex(playlistItemIndex)) {
				audioItem = audioPlaylist.getItem(playlistItemIndex);
			}
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
		intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Second permission step: writing to external storage. If it is missing, a rationale dialog
	 * comes first when the system advises one; otherwise the permission is requested directly with
	 * the action code as request code. If it is held, codes 1 to 3 map to RingtoneManager types
	 * and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int type, int playlistItemIndex) {

		permissionRequestCode = type;
		pendingRingtoneType = playlistItemIndex;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// "permission is required to write files to the external storage"
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode is read when OK is pressed and still holds
								// the action code stored at the top of this method.
								ActivityCompat.requestPermissions(Shoutcastradio_1594237938_8e35b87295.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = REQUEST_NONE;
								pendingRingtoneType = REQUEST_NONE;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = REQUEST_NONE;
						pendingRingtoneType = REQUEST_NONE;
					}
				};
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(playlistItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(playlistItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(playlistItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			permissionRequestCode = REQUEST_NONE;
			pendingRingtoneType = REQUEST_NONE;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves scroll row, player state and track index each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Creates the managed dialogs. The info view is kept in trackInfoView so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(Shoutcastradio_1594237938_8e35b87295.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Shoutcastradio_1594237938_8e35b87295.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Closing clears showingTrackInfo, so saved state no longer records the
						// sheet as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_FETCH_TRACK_INFO_PROGRESS:
				dialog = new ProgressDialog(Shoutcastradio_1594237938_8e35b87295.this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running fetch and removes the dialog,
						// so the next showDialog builds it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_FETCH_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including after recreation. The info sheet is
	 * refilled from the saved fields, and the spinner restarts the fetch from pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// Each optional section (artist, album, year, metadata, description) has a
				// heading, a divider and a text view, shown together only when the value is
				// non-empty.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String countText;
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								countText = trackInfoTitle;
							} else {
								countText = getString(R.string.track_has_no_title);
							}
							textView.setText(countText);
						}

						View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						View artistText = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								((TextView) artistText).setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeader = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						View albumText = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								((TextView) albumText).setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeader = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						View yearText = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								((TextView) yearText).setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								((TextView) shoutcastText).setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						View descriptionText = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								((TextView) descriptionText).setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// The scroll restore is posted so it runs after the description
								// text has been laid out.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_FETCH_TRACK_INFO_PROGRESS:
				// With no pending item the spinner has nothing to wait for, so it is removed by a
				// post that runs after this callback returns.
				if (pendingItem == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Shoutcastradio_1594237938_8e35b87295.this.removeDialog(DIALOG_FETCH_TRACK_INFO_PROGRESS);
							}
						});
					}
					break;
				} else if (pendingItem.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the lookup and opens the
					// sheet with empty metadata.
					if (hasNewHtml(pendingItem.uri)) {
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
						break;
					}
				}

				final AudioItem trackItem = pendingItem;

				StreamInfoTask.ResolveListener streamInfoListener = new StreamInfoTask.ResolveListener() {
					public final void onResolved(TrackMetadata result) {
						onFinished(result);
					}

					public final void onError(String url, int code) {
						onFinished(null);
					}

					public final void onFinished(TrackMetadata result) {
						trackInfoTask = null;
						showTrackInfo(trackItem, result);
					}
				};

				TrackInfoCallback trackInfoListener = new Shoutcastradio_1594237938_8e35b87295_TrackInfoLoadedCallback(this, trackItem);

				pendingItem = trackItem;

				// The fetch source follows the item type: StreamInfoTask for live streams,
				// AssetInfoTask on an asset file descriptor for bundled files, UrlInfoTask for
				// everything else. Each result ends in showTrackInfo.
				if (trackItem.type.isLiveStream()) {
					StreamInfoTask task = new StreamInfoTask(streamInfoListener);
					trackInfoTask = task;
					String	trackUri = trackItem.uri;
					task.execute(trackUri);
				} else if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(trackInfoListener);
					trackInfoTask = task;
					try {
						String	trackUri = trackItem.uri;
						// Assets sit under the playlist folder: folder "radio" and uri "a.mp3"
						// give "radio/a.mp3"; a null or empty folder leaves the uri unchanged.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							trackUri = folder + "/" + trackUri;
						}
						AssetManager assets = getAssets();
						AssetFileDescriptor descriptor = assets.openFd(trackUri);
						task.execute(descriptor);
					} catch (IOException e) {
						// When the asset cannot be opened, fetch state is cleared, the spinner
						// removed, and the title reports that the track could not be read.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Shoutcastradio_1594237938_8e35b87295.this.removeDialog(DIALOG_FETCH_TRACK_INFO_PROGRESS);

									AudioItem playItem = trackItem;
									String title = "";
									if (playItem != null) {
										title = playItem.title;
									}

									setTitleText(getString(R.string.status_could_not_read_from_uri, title));
								}
							});
						}
					}
				} else {
					UrlInfoTask task = new UrlInfoTask(trackInfoListener);
					trackInfoTask = task;
					String trackUri = trackItem.uri;
					task.execute(trackUri);
				}
				break;
		}
	}

	/**
	 * Called from the fetch callbacks. It clears fetch state immediately, then posts the dialog
	 * work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem playItem, final TrackMetadata info) {
		trackInfoTask = null;
		pendingItem = null;

		if (mainHandler == null) {
			return;
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Shoutcastradio_1594237938_8e35b87295.this.removeDialog(DIALOG_FETCH_TRACK_INFO_PROGRESS);

				String shoutcastValue = "";
				String trackTitle = "";

				String line = System.getProperty("line.separator");
				// With no metadata only the item title is shown. Otherwise a non-empty song title
				// is appended after a blank line, and a status block is built line by line: online
				// or offline, current and unique listeners, peak, maximum and bitrate.
				boolean isEmpty = info == null || info == TrackMetadata.empty();
				if (isEmpty) {
					trackTitle = playItem.title;
				} else {
					String song = info.getSongTitle();
					if (song.length() > 0) {
						trackTitle = playItem.title + line + line + info.getSongTitle();
					} else {
						trackTitle = playItem.title;
					}

					shoutcastValue = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, info.peakListeners) + line + getString(R.string.metadata_max_listeners, info.maxListeners) + line + getString(R.string.metadata_bitrate, info.bitrate);
				}

				trackInfoTitle = trackTitle;
				trackInfoShoutcast = shoutcastValue;

				// Artist, album and year are always blank here, so those sections stay hidden in
				// the sheet.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = playItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				hasNewHtml(playItem.uri);
			}
		});
	}

	/**
	 * True for any non-null URI other than lastBadHtml; null gives false.
	 */
	private boolean hasNewHtml(String audioUri) {
		return audioUri != null && !audioUri.equals(lastBadHtml);
	}

	/**
	 * On returning to an expandable list, the manager's stored status decides what happens. An
	 * expanded list is rebuilt, a saved one is reloaded with a one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Shoutcastradio_1594237938_8e35b87295_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
        }
	}

	/**
	 * Flags the configuration handover; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1594237938_8e35b87295_activity_title);
	}

	/**
	 * Saves the info dialog content with its live scroll offset, the pending fetch item, the
	 * spinner and refresh flags, the expandable flag and the title text. onCreate reads the same
	 * keys back.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the screen: inflates the controls, wires the buttons, restores saved state, reads
	 * launch extras, then gets the playlist from the manager, a load, or the resources. Binding
	 * and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// This local also counts a pending fetch as showing info; it only serves to choose the
		// load age below.
		boolean showingTrackInfo = false;

		setToolbarTitle(R.string.Shoutcastradio_1594237938_8e35b87295_activity_title);

		// The controls are inflated from a stub switched to the radio layout; NO_ID keeps whatever
		// id the inflated root declares.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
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

		boolean fromNotification = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationNames.getDefaultId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = showingTrackInfo || (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", REQUEST_NONE);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track happens only on a fresh launch. Recreation and notification
		// taps leave playback alone.
		boolean isInitialCreation = savedInstanceState == null;
		playFirstTrack = isInitialCreation && !fromNotification;

		// While the manager is still working, the flags are computed only on first creation
		// (restored otherwise), and the spinner restarts if an expand is running; the receivers
		// deliver the result.
		if (Shoutcastradio_1594237938_8e35b87295_PlaylistManager.isLoading(this)) {
			if (isInitialCreation) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594237938_8e35b87295_track_types, R.array.Shoutcastradio_1594237938_8e35b87295_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1594237938_8e35b87295_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {

			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594237938_8e35b87295_track_types, R.array.Shoutcastradio_1594237938_8e35b87295_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms; 0 forces a fresh load while the info dialog
                // is being restored.
                long maxAge = 1000L * 60 * 60 * 24; // one day
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {

                // Lists that cannot be expanded are built at once from the resource arrays, with
                // no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Shoutcastradio_1594237938_8e35b87295/radio_playlist_37";
                builder = builder.fromResources(this, R.array.Shoutcastradio_1594237938_8e35b87295_track_files,
                        R.array.Shoutcastradio_1594237938_8e35b87295_track_titles,
                        R.array.Shoutcastradio_1594237938_8e35b87295_track_descriptions,
                        R.array.Shoutcastradio_1594237938_8e35b87295_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, bannerLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

        // -1 tells applyThemeColors to take the control colour from the toolbar theme.
        applyThemeColors(-1);
	}

	/**
	 * Reads the player type, binds both services unless already bound or binding, registers the
	 * three local receivers once, and refreshes the UI, which does nothing until the service
	 * connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		PlayerType type = PodcastPreferences.getPlayerType(this);
		playerKind = type;

		// The bind carries the player type extra; serviceBinding blocks another bind until
		// onServiceConnected or onStop resets it.
		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent playerStartIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
			playerStartIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
			bindService(playerStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * A controlColor of -1 means the colour is read from the toolbar theme; without that theme the
	 * previous colour is kept. Play, pause and stop icons are tinted with SRC_IN, and the title
	 * and time text take the same colour.
	 */
	private void applyThemeColors(int controlColor) {

        if (controlColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.controlColor = controlColor;
			}
		} else {
			this.controlColor = controlColor;
		}

		controlTintColor = this.controlColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), this.controlColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
            textView.setTextColor(this.controlColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
            textView.setTextColor(this.controlColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A backgroundColor of -1 means no swatch colour, so the control bar background is left alone;
	 * controls are recoloured either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {

		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (parentLayout != null) {
				parentLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Requests a save unless the manager is already saving or expanding. It then cancels the cache
	 * task, unbinds both services and unregisters the receivers. Cached views are dropped so they
	 * are looked up again after a restart, and blinking stops with the time visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1594237938_8e35b87295_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

        titleView = null;
        seekBar = null;
        blinker.stop();
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch and drops the pending item and the service reference before the
	 * base class finishes.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
        super.onDestroy();
	}

    /**
     * Toolbar refresh entry; null when the menu lacks it or has not been created yet.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Attaches the progress view if the item exists; otherwise sets startProgressWhenReady so
	 * onCreateOptionsMenu attaches it later.
	 */
	private void startRefreshAnimation() {
        boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Removes the progress view and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
        startProgressWhenReady = false;
	}

}
