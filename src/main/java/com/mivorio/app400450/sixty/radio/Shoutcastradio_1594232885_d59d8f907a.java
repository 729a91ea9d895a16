/*
 * Runs a playlist screen for a radio player. It shows the tracks in a RecyclerView and keeps a
 * small control bar in step with a bound AudioService. Play, pause, stop, skip and per-row actions
 * are sent to that service as direct calls or as intents through startService. The playlist is
 * either built at once from resource arrays or obtained from a playlist manager service. That
 * service loads, expands and saves it as a JSON file and returns it through a static cache slot
 * plus local broadcasts. The service binding and the playlist can arrive in either order, so
 * onServiceConnected and refreshPlaylistAdapter both check the one-time autoplay flags, and
 * whichever runs second starts playback. The context menu also sets a row as a system sound
 * through a chain of write-settings and storage permission steps, and it fetches track details
 * behind a progress dialog before showing them in a details dialog.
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
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control-bar buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows. Each control path ends in one of three places: a call on the bound
 * AudioService, an intent sent through startService, or a request to the playlist manager service.
 */
public class Shoutcastradio_1594232885_d59d8f907a extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so all instances of this activity share one checker; its only use in this class is
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentActivityChecker themeHelper
            = new MivorioActivity.ParentActivityChecker();
	private static boolean enabled = true;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored as StatusText, and the Stopped
	 * and NOW_PLAYING_TEXT handlers compare it with the no_track string to decide whether to blank
	 * the title.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected runs, and set back to null in onDestroy. Most handlers check
	 * it and skip their work while it is null, so a tap made before the bind completes does
	 * nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheServiceConnection, and cleared in onStop after unbinding, so onStop unbinds
     * only a connection that actually completed.
     */
    private boolean cacheBound;
	/**
	 * When this is null, the download and delete actions fall back to sending intents to
	 * AudioCacheService through startService instead of calling it directly; cancelling a download
	 * has no such fallback.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track details dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * reads its children, and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, so the text stays where it was across recreation; it is reset
     * to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of the details dialog. showTrackInfo or the tag
     * callback fills them, onPrepareDialog renders them, and onSaveInstanceState persists them; a
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null while the progress dialog (id 3) is
     * running a lookup, and it is saved as GettingTrackInfo so a recreated activity knows a lookup
     * was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, if any. It is kept so that cancelling the progress dialog or destroying
     * the activity can cancel it, and each callback path sets it back to null when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackHtml to decide whether a live stream's status is queried again;
     * declared volatile and saved as LastBad7Html.
     */
    volatile String lastTrackHtml;
	/**
	 * True when the resource arrays call for the playlist manager service. In that case the list
	 * is loaded or expanded asynchronously and saved in onStop; otherwise onCreate builds it
	 * directly from the arrays.
	 */
	private boolean playlistExpandable;
    /**
     * Armed only for a fresh launch that did not come from a notification. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, to start track 0 when nothing else would be
     * interrupted.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and null again when the refresh item is removed; the
     * spinner helpers do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the refresh item existed, so onCreateOptionsMenu
	 * can attach the spinner later. It is saved as StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
    /**
     * onPrepareDialog fills the details dialog only while this is set. Closing the dialog either
     * way clears it, and it is saved so that recreation keeps the content.
     */
    boolean showingTrackInfo;
	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance, and a load or expand from the manager may replace it with a fresh one. It is null
	 * until one of the build or load paths finishes.
	 */
	private Playlist playlist;
    private PlaylistLoader cacheBinder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and the share actions
     * pass it to StationNames.getName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Which kind of sound a pending request is for: 1 ringtone, 2 notification, 3 alarm, matching
     * the context menu group ids. It is -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist row position chosen in the context menu, not a
     * sound type, and it is passed as the index argument of setRingtoneFromItem. It is -1 when
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
	/**
	 * serviceBindRequested keeps a second onStart or playTrack from binding again while the first
	 * bind still waits for onServiceConnected. onStop clears both flags together after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * ringtoneEnabled, notificationEnabled and alarmEnabled start false and shareEnabled starts
	 * true. onCreateContextMenu adds, and onContextItemSelected acts on, only the sound and share
	 * entries whose flag is set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept and shown as an action, or
	 * removed from the menu.
	 */
	private boolean shareMenuShown = true;
    private boolean progressVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the main thread. The lookup
     * callbacks use it to move dialog and toast work onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to autoplay, taken from the AutoPlayTrack launch extra; -1 means none. When it is set,
     * it takes priority over autoPlayPending and is cleared once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding started in onStart or playTrack. It reconciles the
     * service's playlist with this screen's and then applies any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast assumes the binder is a ServiceBinder. audioService comes from its
			// serviceRef and is still null-checked before any use below.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
            // Brings the title, time and play/pause buttons in line with the service's current
            // state right away, rather than waiting for its next broadcast.
            updateNowPlayingUi();
            // When this binds to a service already paused on this playlist, the blink timer is
            // started here, so the time display blinks the same way it does after a Paused
            // broadcast.
            if(audioService != null && isCurrentPlaylistPlaying()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if(playlist != null) {
                if(audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // and gets autoresume switched off.
                    if((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else if(playlist.isSameAs(audioPlaylist)) {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance and points the adapter at it. The current index and player
                        // state that the service moves then show in the list directly.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                    // Autoplay may interrupt only a service that is stopped, or one paused on some
                    // other playlist. A service that is playing, or paused on this same list, is
                    // left alone. For example, paused on another playlist gives true, while
                    // playing anything gives false.
                    boolean replacePlaylist = ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist()))));
                    // Both autoplay flags are cleared whether or not a track was started, so
                    // autoplay is tried at most once per launch. An explicit AutoPlayTrack index
                    // takes priority over the default of track 0.
                    if(autoPlayTrack >= 0) {
                        if(replacePlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        if(replacePlaylist) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

		// Only the flag is cleared; audioService keeps its last value, so later null checks on it
		// still pass.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

    /**
     * As soon as the cache service is bound, this selects its cache file and then starts loading
     * this activity's own cache data in the background, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594232885_d59d8f907a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick applies the current value of progressVisible and then flips it, so the
                // time view alternates between shown and hidden. Every caller that stops the timer
                // in this class sets the view back to VISIBLE.
                @Override
                public void run() {
                    if(currentTimeView != null) {
                        currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                        progressVisible = !progressVisible;
                    }
                }
            }
    );
	
	/**
	 * Negative positions, such as -1, are ignored; any other index goes straight to playTrack,
	 * which starts it on the service.
	 */
	@Override
	public void onItemClick(int index) {
		if(index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * The group id names the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the row position, which onContextItemSelected reads back with getItemId.
     * Nothing is added for an out-of-range position. A null item still gets the sound and share
     * entries, but no details entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, as reported by hasTelephony.
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594232885_d59d8f907a_activity_title);
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is still
     * pending, the flow moves on to the storage permission step; otherwise the pending pair is
     * dropped. Every code still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestSavePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar and indicator taps by view id; a null view is ignored.
     */
    @Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			
			if(viewId == R.id.play) {
                // Play hands this screen's playlist to the service before starting it, so pressing
                // play switches the service to this list. It starts at the playlist's current
                // index, or at 0 when there is no playlist.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // While the service is on this playlist, skipping is delegated to it. Otherwise
                // only the local cursor moves and the list is redrawn so the highlighted row
                // follows, without starting playback; with no playlist at all a toast is shown.
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The choice is applied and persisted by setPlaylistMode, which also
                // shows the toast.
                Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
                switch(mode) {
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;

                    case SHUFFLE:
                    default:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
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
	}
	
    /**
     * The menu item id is the row position set in onCreateContextMenu, and -1 is passed to super.
     * Every recognised group returns true, even when its guard prevents any action, so unknown
     * groups are the only ones super sees.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if(ringtoneEnabled) {
                        // Writing a system sound needs WRITE_SETTINGS first. When it is already
                        // granted, the flow goes straight to the storage permission check;
                        // otherwise the user is sent to the settings screen and onActivityResult
                        // resumes the flow.
                        if(canWriteSettings()) {
                            requestSavePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestSavePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestSavePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if(shareEnabled) {
                        // The share text comes from buildNowPlayingText for the chosen row. When
                        // the item or the playlist is missing, a toast is shown and no send intent
                        // is started.
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            // The item is stored in pendingTrackItem and the progress dialog is
                            // shown; onPrepareDialog for that dialog is what actually starts the
                            // lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play applies only to downloadable, non-live items; for
                        // anything else this group does nothing.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            Intent intent;

                            // Android treats PendingIntents with the same action, data, component
                            // and request code as one, and ignores their extras. Each
                            // PendingIntent here therefore takes its own code from
                            // IdGenerator.next(), which keeps the play intent and the
                            // playlist-load intent apart.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent;
                            Playlist syncPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            // The play intent names the row index, player type, playlist id,
                            // manager action prefix and title, and embeds a second PendingIntent
                            // that reloads the saved playlist JSON. The whole intent is handed
                            // over as the autoplay intent of the download.
                            intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (syncPlaylist != null) {
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", syncPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1594232885_d59d8f907a_playlist.json");
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound, it is called directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true and the PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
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
                    // Download
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            Intent intent;
                            // A plain download uses downloadIfAbsent when the cache service is
                            // bound, and otherwise a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if((playlist != null) && (audioCacheService != null)) {
                        // Cancelling works only through a bound cache service; no intent fallback
                        // is sent when it is unbound.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null)) {
                            Intent intent;
                            // Deleting works for any item, downloadable or not: it calls
                            // deleteItem directly when the cache service is bound, or sends a
                            // DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is on; for any other row they do nothing.
                case 16:
                    // Pause
                    if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop
                    if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset playback position
                    if((audioService != null) && (playlist != null)) {
                        // There are two cases. For the service's current track, the player is
                        // reset and the stored progress zeroed. For any other row, only the stored
                        // progress is zeroed, which needs the cache service. The list is redrawn
                        // only when one of these happened. Example: choosing row 3 while the
                        // service plays row 1 of this playlist, with the cache bound, sets row 3's
                        // progress to 0 and redraws.
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                        boolean shouldReset = (playlistMatches && (playlist.isCurrentIndex(position)));
                        if(shouldReset) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            shouldReset = true;
                        }
                        if(shouldReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the control bar and list, restores saved state and reads the launch extras. It then
     * obtains the playlist, either synchronously from resource arrays or asynchronously through
     * the playlist manager service.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594232885_d59d8f907a_activity_title);

		// The controls stub is inflated with the radio_controls layout. setInflatedId(-1), which
		// is View.NO_ID, keeps the layout's own root id instead of replacing it.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if(controls != null) {
			int controlsId = R.layout.radio_controls;
			controls.setLayoutResource(controlsId);
            controls.setInflatedId(-1);
			View inflatedControls = controls.inflate();
            if(inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
		}

		// Each button is looked up only while still null, and each one gets this activity as its
		// click listener.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relaying out itself on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent id is filled in once from StationNames.getDefaultId while it still holds the
        // -1 sentinel.
        if(accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        boolean restoreScrollPosition = false;
		// When a saved bundle exists, a non-null pending lookup means a details request was in
		// progress. That later makes the playlist load use an age of 0 instead of one day.
		if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoreScrollPosition = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
            // Restored status text is written to the title view right away, before any service
            // broadcast arrives.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only for a fresh launch that did not come from a notification, so
        // recreation after rotation or a notification tap does not autoplay track 0.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // When the manager service is idle, an expandable playlist is loaded from its saved JSON,
        // and any other playlist is built here from the resource arrays and shown at once. When
        // the manager is busy loading or expanding, the result arrives later through
        // PlaylistManagerReceiver.
        if(!Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594232885_d59d8f907a_track_types, R.array.Shoutcastradio_1594232885_d59d8f907a_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000). The age passed drops to 0 while the
                // details dialog is shown or a lookup is pending.
                long maxPlaylistAge = ((showingTrackInfo) || (restoreScrollPosition)) ?
                        0L : 86400000L;
                needRefreshAction = true;
                loadPlaylist(maxPlaylistAge);
            } else {
                // The non-expandable path builds the playlist in memory from the four parallel
                // resource arrays, with the shuffle mode from getShuffleMode and repeat OFF.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Shoutcastradio_1594232885_d59d8f907a/radio_playlist_28";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Shoutcastradio_1594232885_d59d8f907a_track_files,
                        R.array.Shoutcastradio_1594232885_d59d8f907a_track_titles,
                        R.array.Shoutcastradio_1594232885_d59d8f907a_track_descriptions,
                        R.array.Shoutcastradio_1594232885_d59d8f907a_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh launch while the manager is busy still decides whether the refresh action is
            // offered; a recreated activity keeps the saved flag.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594232885_d59d8f907a_track_types,
                        R.array.Shoutcastradio_1594232885_d59d8f907a_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expand is already running, the refresh spinner is requested now; it appears
            // once the menu exists.
            if(Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        // The current display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the text color from the toolbar theme until a
        // swatch color arrives through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched. onPrepareDialog fills dialog 2 and starts the lookup for dialog 3 each time
     * showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch(dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so its
                                // content is not refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup, clears the
                        // pending item and discards the dialog, so the next showDialog(3) builds a
                        // fresh one. When no task is stored, nothing is cleared.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

	/**
	 * Share is kept or removed according to shareMenuShown. The refresh item exists only when
	 * needRefreshAction is set, and refreshMenuItem is cleared otherwise, so later spinner calls
	 * leave the menu alone.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, marked by progressRunning, is attached
            // now that the refresh item is known.
            if(progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
    }

    /**
     * Any running lookup is cancelled and its references dropped before super, so a late callback
     * finds pendingTrackItem already null.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
	    super.onDestroy();
	}

    /**
     * Handles the options menu. The result is true when this method dealt with the item; otherwise
     * it is whatever super returns.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int itemId = item.getItemId();
		
		// The go-to-current-track item only reports that there is no current track.
		if(itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if(itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
        } else if(itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
        }
        // The repeat items change the mode only when a playlist exists, and they pass no toast
        // text.
        if(itemId == R.id.repeat_mode_off) {
            if(playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if(itemId == R.id.repeat_mode_single) {
            if(playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if(itemId == R.id.repeat_mode_all) {
            if(playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        }

        // Refresh saves the scroll position and playback state, then asks the manager to rebuild
        // the playlist. The new list arrives as a PLAYLIST_EXPANDED broadcast, and the spinner
        // shows meanwhile.
        if(itemId == R.id.refresh) {
            savePlaybackState();

            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        if(itemId == R.id.share) {
            // The share text prefers the service's now-playing text, skipping it when it equals
            // the no_track placeholder, and appends the item's uri when that is shareable. Without
            // a current service track, it falls back to the playlist's current item, and last of
            // all to StationNames.getName for accentColor. Example: now-playing text X with a
            // shareable item gives listening_to(X), then a space and the uri.
            String shareText = "";
            if((audioService != null) && (audioService.hasCurrentTrack())) {
                String currentTitle = audioService.getNowPlayingText();
                if((currentTitle != null) && (currentTitle.length() > 0) &&
                        (!currentTitle.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, currentTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if((audioItem != null) && (audioItem.hasShareableUri())) {
                    if(shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if(shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        StationNames.getName(this, accentColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        }

        if(itemId == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
        }
		
		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * The scroll row, player state and current track are saved on each pause, so
	 * restoreScrollPosition can return to the same row.
	 */
	@Override
	public void onPause() {
		super.onPause();
        savePlaybackState();
        retainingInstance = false;
	}

    /**
     * Fills the details dialog from the trackInfo fields, or starts the lookup that the progress
     * dialog waits on.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView titleView;
        View divider;
        TextView textView;

        switch(dialogId) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if((showingTrackInfo) && (trackInfoView != null)) {
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        // An empty or missing title is replaced by the track_has_no_title text
                        // rather than hidden.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text together when its string is non-empty,
                    // and hides all three otherwise.
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out the new text; scrolling before layout would be limited by
                                // the old content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the lookup for pendingTrackItem; the path depends on whether it is a live
                // stream, an asset or any other uri.
                if(pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if(audioItem.type.isLiveStream()) {
                        // Live streams have their status queried through StreamInfoTask, unless
                        // the uri equals lastTrackHtml. In that case the dialog shows only the
                        // item's own title and description.
                        if(isNewTrackHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.ResolveListener callback =
                                    new StreamInfoTask.ResolveListener() {
                                        @Override
                                        public void onResolved(TrackMetadata metadata) {
                                            showTrackInfo(audioItem, metadata);
                                        }

                                        public void infoReadyWithBad7Metadata(TrackInfo id3Tag) {
                                        }

                                        public void infoReadyWithId3Metadata(TrackInfo id3Tag) {
                                        }

                                        public void imageReadyWithArtBitmap(Bitmap bitmap) {
                                        }

                                        // Clears the lookup state, then posts the toast and the
                                        // dialog removal through handler, so they run on the main
                                        // thread whatever thread reports the error.
                                        @Override
                                        public void onError(String url, int code) {
                                            trackInfoTask = null;
                                            pendingTrackItem = null;
                                            if(handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(Shoutcastradio_1594232885_d59d8f907a.this,
                                                                R.string.error_getting_track_info,
                                                                Toast.LENGTH_LONG).show();
                                                        removeDialog(3);
                                                    }
                                                });
                                            }
                                        }
                                    };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callback =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo) {
                                        // A null result is treated as a failure and goes through
                                        // onException with a "No tags" IOException.
                                        if(trackInfo != null) {
                                            infoReadyWithId3Metadata(trackInfo);
                                        } else {
                                            onException(new IOException("No tags in " + audioItem.uri));
                                        }
                                    }

                                    public void infoReadyWithShoutCastBad7Metadata(TrackMetadata trackMetadata) {
                                    }

                                    // This path shows the details dialog with empty metadata,
                                    // meaning only the item's title and description.
                                    public void infoReadyWithBad7Metadata(TrackInfo basicId3Tag) {
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        if(handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    TrackMetadata metadata = TrackMetadata.empty();
                                                    showTrackInfo(audioItem, metadata);
                                                }
                                            });
                                        }
                                    }

                                    // The tag fields are copied into the trackInfo fields on the
                                    // main thread, the stream status section is emptied, the
                                    // scroll is reset and dialog 2 replaces dialog 3.
                                    public void infoReadyWithId3Metadata(final TrackInfo id3Tag) {
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        if(handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    trackInfoTitle = audioItem.title;
                                                    trackInfoArtist = id3Tag.artist;
                                                    trackInfoAlbum = id3Tag.album;
                                                    trackInfoYear = id3Tag.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = audioItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }

                                    public void imageReadyWithArtBitmap(Bitmap bitmap) {
                                    }

                                    public void onException(Exception e) {
                                        e.printStackTrace();
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        if(handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(Shoutcastradio_1594232885_d59d8f907a.this,
                                                            R.string.error_getting_track_info,
                                                            Toast.LENGTH_LONG).show();
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                };
                        // Asset tracks are opened as file descriptors from the app assets, with a
                        // non-empty playlist folder as prefix. For example, folder radio and uri
                        // a.mp3 open radio/a.mp3.
                        if(audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if((prefix != null) && (!"".equals(prefix))) {
                                    filename = prefix + "/" + filename;
                                }
                                assetInfoTask.execute(getAssets().openFd(filename));
                            } catch(IOException e) {
                                // A failure in openFd ends the lookup at once, with a
                                // could-not-open toast naming the uri.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Shoutcastradio_1594232885_d59d8f907a.this,
                                                    getString(R.string.error_could_not_open_file,
                                                            audioItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // All other items are read from their uri by UrlInfoTask, with the
                            // same callback.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if(handler != null) {
                    // Dialog 3 shown without a pending item only reports an error and closes
                    // itself.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Shoutcastradio_1594232885_d59d8f907a.this,
                                    R.string.error_getting_track_info,
                                    Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1, 2 and 3 come from requestSavePermission and map to sound types 1, 2 and 4:
     * ringtone, notification and alarm, as getRingtoneTypeName names them. On a grant, the row
     * saved in pendingRingtoneType is set. Afterwards the pending pair is cleared for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int type = 1;
                    setRingtoneFromItem(pendingRingtoneType, type);
                }
                break;

            case 2:
                if((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int type = 2;
                    setRingtoneFromItem(pendingRingtoneType, type);
                }
                break;

            case 3:
                if((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int type = 4;
                    setRingtoneFromItem(pendingRingtoneType, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

	/**
	 * On a return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status. EXPANDED triggers a new expand, SAVED triggers a load with a one-day age,
	 * and other statuses leave the list alone. AdHelper.reset() runs first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if(playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate reads back; the key names here must stay in step with the
     * keys used there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is read here, so reopening after rotation scrolls to
        // where the user was.
        if((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds both services, registers the three local receivers and refreshes the controls. Each
	 * receiver is registered only while its field is null, and onStop unregisters it and clears
	 * the field, so the two stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

        // The player type preference is read again on each start.
        playbackType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 3 serves as the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the audio service's state, now-playing text, position, track and error
        // broadcasts through LocalBroadcastManager.
        if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service already reports, if it is bound
        // to this playlist.
        updateNowPlayingUi();
    }

    /**
     * Reverses onStart and also saves the playlist, unless the manager is already saving or
     * expanding it.
     */
    @Override
	public void onStop() {
		super.onStop();

        // Saving is skipped while the manager is busy saving or expanding, so a second request is
        // not queued on top of it.
        if(playlistExpandable && !Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped. setTrackTitle, the Stopped handler and
        // updateNowPlayingUi look them up again or rewrite them when needed.
        trackTitleView = null;
        seekBar = null;
        // The blink is stopped and the time view left visible, so the next start does not find it
        // hidden.
        blinkTimer.stop();
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

	/**
	 * A toolbarColor of -1 means no swatch color, which leaves the control bar background
	 * unchanged. The text color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Evaluates to "radio_event": "Radio" in lower case followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before VERSION_CODES.M, WRITE_SETTINGS is granted at install, so this returns true. From M
     * on, the user must grant it explicitly, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * -1 means the text color is taken from the toolbar_theme attribute; when no such theme is set
     * (resource id 0), textColor keeps its previous value. The chosen color tints the play, pause
     * and stop icons with SRC_IN, which keeps each icon's shape but replaces its color, and colors
     * the title and time text.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if(swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0x00000000) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = swatchTextColor;
            }
        } else {
            textColor = swatchTextColor;
        }
        accentTextColor = textColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0x00000000) {
            accentTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Formats listening_to with the title, then an optional parenthesised list of artist, album
     * and year joined by ", ", then the uri when it is shareable. Example: title Song, artist A,
     * no album and year 1999 give "Song (A, 1999)". An item without a title uses its uri alone,
     * and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String titleAlbumYearText = "";
        if(audioItem != null) {
            if((audioItem.title != null) && (audioItem.title.length() > 0)) {
                titleAlbumYearText = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if(hasArtist || hasAlbum || hasYear) {
                    titleAlbumYearText += " (";
                    if (hasArtist) {
                        titleAlbumYearText += artist;
                        if (hasAlbum) {
                            titleAlbumYearText += ", " + album;
                        }
                        if (hasYear) {
                            titleAlbumYearText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleAlbumYearText += album;
                        if (hasYear) {
                            titleAlbumYearText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleAlbumYearText += year;
                    }
                    titleAlbumYearText += ")";
                }

                if(audioItem.hasShareableUri()) {
                    if(titleAlbumYearText.length() > 0) {
                        titleAlbumYearText += " ";
                    }
                    titleAlbumYearText += audioItem.uri;
                }
            } else {
                if((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    titleAlbumYearText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleAlbumYearText);
    }

    /**
     * Records the pending kind and row, then checks WRITE_EXTERNAL_STORAGE. When that is already
     * granted, the sound is set at once and the pending pair cleared. Otherwise the answer to the
     * system request arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestSavePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, the rationale dialog asks first. OK issues
            // the request with pendingRequestCode; Cancel, back or dismissal drops the pending
            // pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594232885_d59d8f907a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Kinds 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping as in
            // onRequestPermissionsResult.
            switch(requestCode) {
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, 1);
                    break;

                case 2:
                    ringtoneType = 2;
                    setRingtoneFromItem(pendingRingtoneType, ringtoneType);
                    break;

                case 3:
                    ringtoneType = 4;
                    setRingtoneFromItem(pendingRingtoneType, ringtoneType);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing
     * maxFileAgeMilliseconds as MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and on the latter it falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxFileAgeMilliseconds) {
        final Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.LOAD",
                null, Shoutcastradio_1594232885_d59d8f907a.this, Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232885_d59d8f907a_playlist.json");
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Ends the lookup and, on the main thread, swaps the progress dialog for the details dialog
     * filled from the item and the stream metadata. The fields are reset to empty first, so
     * nothing from a previous track carries over.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    // With real metadata, the title gains a blank line and the current song title,
                    // if there is one. The stream status section then lists, one per line, online
                    // or offline, current and unique listeners, peak, maximum and bitrate.
                    if((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                audioItem.title + newLine +
                                newLine + metadata.getSongTitle() : audioItem.title;
                        // A status of 0 shows as offline; any other value shows as online.
                        trackInfoShoutcast = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns true for any non-null string that differs from lastTrackHtml; a null string never
     * counts as new.
     */
    private boolean isNewTrackHtml(String s) {
        return ((s != null) && (!s.equals(lastTrackHtml)));
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * checks that a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The playlist is placed in the manager's static cache slot before the SAVE intent is sent, so
     * it is already there when the service handles the request.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.SAVE",
                null, Shoutcastradio_1594232885_d59d8f907a.this, Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232885_d59d8f907a_playlist.json");
        Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.setCachedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Both buttons share clickHandler, which tells them apart by its which argument. Back or an
     * outside tap goes to cancelHandler.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener clickHandler,
                                         DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's, which may be a
     * different object, then persists the mode name under PLAYLIST_MODE; commit writes
     * synchronously. A null or empty message shows no toast, as for changes made from the options
     * menu.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and on this screen's playlist, then
     * persists its name under REPEAT_MODE. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast object is reused, so rapid taps replace its text instead of queueing a separate
     * toast each time.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains why the permission is needed, then opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles. Declining or cancelling clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }
	
	/**
	 * Storage counts as available only in the MEDIA_MOUNTED state; a read-only mount fails this
	 * check.
	 */
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
	
	/**
	 * The valid types are 1, 2 and 4; any other value throws IllegalArgumentException, so callers
	 * must pass one of these.
	 */
	private String getRingtoneTypeName(int type) {
		int textResId;
		switch(type) {
            case 1:
                textResId = R.string.ringtone;
                break;

            case 2:
                textResId = R.string.notification_sound;
                break;

            case 4:
                textResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(textResId);
	}
	
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones a phone radio is present. The first failure
	 * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the type, and its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if(item != null) {
					if(item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Assumes a phone is present when the TelephonyManager is unavailable. Otherwise the result is
	 * true unless the phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephony != null) {
			int phoneType = telephony.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

    /**
     * Looks the time view up once and caches it; if the layout has no such view, this does
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText before displaying it, so the saved state and the Stopped
     * checks see what is actually on screen.
     */
    private void setTrackTitle(String trackTitleString) {
		statusText = trackTitleString;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitleString);
        }
    }

    /**
     * Moves the playlist cursor to trackIndex. If the adapter has an item there and the service is
     * known, it hands the playlist to the service and sends a play intent for that index; without
     * a service reference, nothing plays.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null);

        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Shoutcastradio_1594232885_d59d8f907a.this, audioService.getClass());
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing trackTitleView makes updateNowPlayingUi write the new title, because it
                // sets the title only while that view is not cached.
                trackTitleView = null;
                // If the connection has dropped, the play intent is reused to bind again;
                // otherwise the controls are refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistPlaying = (playing && isCurrentPlaylistPlaying());
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(currentPlaylistPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(currentPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, with
     * SAVE_AFTER_EXPANDING set. A base playlist with path, source, modes and owner class is placed
     * in the static cache slot first. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and
     * ERROR broadcasts, and the spinner is shown until one of them hides it.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Shoutcastradio_1594232885_d59d8f907a/radio_playlist_28";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.setCachedPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594232885_d59d8f907a_track_files);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594232885_d59d8f907a_track_titles);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594232885_d59d8f907a_track_descriptions);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594232885_d59d8f907a_track_types);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232885_d59d8f907a_playlist.json");
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * scrolls to the saved row. With both a playlist and a service, it also consumes the autoplay
     * flags under the same stopped-or-paused-elsewhere rule as onServiceConnected. While the
     * service is still null, the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    Shoutcastradio_1594232885_d59d8f907a.this, Shoutcastradio_1594232885_d59d8f907a.this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1594232885_d59d8f907a));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                Playlist mediaPlaylist = audioService.getPlaylist();
                boolean replacePlaylist = ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(mediaPlaylist))));
                if(replacePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist mediaPlaylist = audioService.getPlaylist();
                boolean replacePlaylist = ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(mediaPlaylist))));
                if(replacePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so this returns early and leaves the flags as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The shuffle and repeat modes are stored in this named preferences file, not in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row that savePlaybackState stored as listIndex; with no saved value it goes
     * to row 0.
     */
    private void restoreScrollPosition() {
        // getPreferences is this activity's own file, keyed by class name, so the saved row
        // does not collide with other screens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0. When a playlist
     * exists, it also saves the player state name and the current track.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(viewIndex == -1) {
                viewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    int currentTrack = -1;
                    editor.putInt("listIndex", viewIndex);
                    if(playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this is true whenever the service's playlist is the same as this screen's,
     * whatever the playback state. The broadcast handler and the control paths use it to tell
     * whether the service is acting on this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }
    /**
     * With a refresh item present, the spinner layout replaces its icon and progressRunning stays
     * false. Without one, progressRunning is set so that onCreateOptionsMenu attaches the spinner
     * later.
     */
    private void showRefreshProgress() {
        boolean startProgress = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        progressRunning = startProgress;
    }

    /**
     * Restores the refresh icon if the item exists and clears the deferred request, so a later
     * menu rebuild does not show a spinner.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Acts only when the service is on this playlist. The title is written only if trackTitleView
     * is not yet cached, and the time shows the position, or 0:00 when it is -1. While playing,
     * progressRunnable is scheduled one second out to keep the time moving.
     */
    private void updateNowPlayingUi() {
        if(audioService != null && isCurrentPlaylistPlaying()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeRemainingMillisec = audioService.getPosition();
                setCurrentTimeText((timeRemainingMillisec != -1) ? TimeFormatter.format(timeRemainingMillisec) : "0:00");
                if(audioService.isPlaying()) {
                    if(currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist on the service, the new one is simply installed. If the service's
        // playlist matches neither this screen's list nor the new one, it is left untouched.
        // Otherwise the service's current item is located in the new list, so the current track is
        // kept across the reload.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if(existingPlaylist != null) {
                Playlist.prepare();
                if(!existingPlaylist.matches(playlist)) {
                    if(!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The existing index is kept only if its item is still the service's current
                    // item; otherwise the new list is searched by item and then by uri. Example:
                    // the service plays an item at index 4 of the old list that sits at index 2 of
                    // the new one, so the new list's current index becomes 2.
                    int existingTrackIndex = existingPlaylist.getCurrentIndex();
                    if((existingTrackIndex == -1) ||
                            !AudioItem.areSame(existingPlaylist.getItem(existingTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem existingItem = audioService.getCurrentItem();
                        if(existingItem != null) {
                            existingTrackIndex = newPlaylist.indexOf(existingItem);
                            if(existingTrackIndex == -1) {
                                existingTrackIndex = newPlaylist.indexOfUri(existingItem.uri);
                            }
                        } else {
                            existingTrackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(existingTrackIndex)) {
                        newPlaylist.setCurrentIndex(existingTrackIndex);
                    }
                }
                // The new list takes over the service's playback state before the service switches
                // to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * A self-rescheduling one-second tick. It reads the service position and shows it, or 0:00
	 * when it is -1, on the time view and on the seek bar when present. It posts itself again only
	 * while the service is playing, so it stops on its own when playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar != null) {
                int position = audioService.getPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
			} else {
                int position = audioService.getPosition();
                if(position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
			}
		}
	};
    
	/**
	 * Reacts to audio service broadcasts only while the service is on this screen's playlist;
	 * events for any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if(isCurrentPlaylistPlaying()) {
                if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                    intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of an AudioService.PlaybackState constant.
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing one.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button at once, stops any
                        // blink and resets the time to 0:00 before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the progress and the buttons, stops any blink and blanks
                        // the title, unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time; Playing,
                        // handled above, stops the blink again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn after each state change, so the row indicators follow
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no_track placeholder. Otherwise, while the
                    // service is stopped and something other than the placeholder is shown, the
                    // title is blanked instead.
                    if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with their message; a missing message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Takes the playlist from the manager's static cache slot when LOADED or EXPANDED arrives,
	 * resets repeat to OFF, applies the shuffle mode, reconciles with the service and redraws.
	 * NOT_LOADED falls back to an expand, and an ERROR broadcast can hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service with
                // the previous list. It is true when the service has no playlist or is on the old
                // one, and in that case the service is moved onto the new list.
                boolean startFromNewPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.getCachedPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if(startFromNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if((audioService != null) && (isCurrentPlaylistPlaying())) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from resources.
                expandPlaylist();
            } else if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startFromExpandedPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.getCachedPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if(startFromExpandedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if the cache slot was empty.
                hideRefreshProgress();
            } else if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // STATUS must be an exact PlaylistStatus name, since valueOf throws for any
                    // other text. Only ERROR_EXPANDING has an effect: it hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
		}
	}

    /**
     * A background pass that reconciles the cache service's records with the playlist and the
     * player. It returns whether any record changed, so onPostExecute can redraw the list. It
     * reaches the activity through its activity field and checks isCancelled before each row.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1594232885_d59d8f907a activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if((activity.playlist != null) && (activity.audioCacheService != null)) {
                // keepCached decides whether records may stay pinned, and autoDownload lets queued
                // rows start downloading.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // activeItem is the service's current item only when the service is on this
                    // playlist; otherwise AudioItem.empty() is used for the comparison.
                    AudioItem activeItem = (isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for(int index = 0; index < count; index++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean activeTrack = audioItem.matches(activeItem);

                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                boolean cached = false;
                                // A pinned record stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned.
                                if(item.pinned) {
                                    if(keepCached) {
                                        cached = activity.isCachedFileAvailable(item.fileName);
                                    }

                                    if(!cached) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED record is pinned when its file is
                                    // usable, or reset to NONE when it is not. Either way, it
                                    // counts as a change.
                                    cached = false;
                                    if(keepCached) {
                                        cached = activity.isCachedFileAvailable(item.fileName);
                                    }
                                    if(cached) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items that are downloadable and not live start
                                // downloading when auto-download is on. A PLAYING or STREAMING
                                // record that is not the service's active item is marked STOPPED.
                                if(autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if(!isCurrentPlaylist || (!activeTrack)) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if((isCurrentPlaylist) && (activeTrack)) {
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinning rules run, and no play states are
                    // touched.
                    int count = activity.playlist.size();
                    for(int index = 0; index < count; index++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String url = audioItem.uri;

                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                boolean cached = false;
                                if(item.pinned) {
                                    if(keepCached) {
                                        cached = activity.isCachedFileAvailable(item.fileName);
                                    }

                                    if(!cached) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = false;
                                    if(keepCached) {
                                        cached = activity.isCachedFileAvailable(item.fileName);
                                    }
                                    if(cached) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the list only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
