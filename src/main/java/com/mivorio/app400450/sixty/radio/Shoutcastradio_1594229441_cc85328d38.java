/*
 * Shows one radio playlist in a scrolling list and controls a bound AudioService by sending it
 * intents, then reflects its broadcasts in the play, pause and stop buttons, the seek bar, the
 * elapsed time and the title. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load it. When the file can't be loaded, the manager expands it
 * instead, and PlaylistManagerReceiver takes each result and passes it to the audio service
 * through syncWithServicePlaylist. onStart binds the audio and cache services and registers three
 * local broadcast receivers, and onStop undoes all of this, so that pair must stay balanced. The
 * shared state is the playlist field, the service references and the pending* fields that carry a
 * request across a permission prompt or an async track-info lookup. Context-menu actions cover
 * setting a track as ringtone, notification or alarm sound, sharing, a track info dialog and cache
 * downloads.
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

public class Shoutcastradio_1594229441_cc85328d38 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, meaning unset. onCreate replaces it with StationNames.getDefaultId, and the
     * share paths later pass it to StationNames.getName when no track text is available.
     */
    int themeColor = -1;
    private static boolean isEnabled = true;
    /**
     * Keys for the instance-state Bundle that onSaveInstanceState writes and onCreate reads back.
     * LAST_BAD_7_HTML holds lastBadHtml.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Folder given to every Playlist.PlaylistExpander built here, on both the resource path and
     * the expand path, so the two produce the same kind of playlist.
     */
    private static final String PLAYLIST_BASE_DIR = "Shoutcastradio_1594229441_cc85328d38/radio_playlist_20";
    /**
     * File the playlist manager loads, saves and expands into. The same name is also baked into
     * the load PendingIntent for the download-then-play action.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1594229441_cc85328d38_playlist.json";
    /**
     * startActivityForResult code for the system write-settings screen. onActivityResult uses it
     * to continue a pending sound request.
     */
    private static final int REQUEST_ANDROID_SETTINGS_WRITE = 50;
    /**
     * Managed-dialog ids for showDialog. DIALOG_TRACK_INFO shows the collected info, and
     * DIALOG_TRACK_INFO_GET_MSG is the progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_GET_MSG = 3;
    /**
     * Static, so a single checker is shared by every instance of this activity. isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It stays set after
     * onServiceDisconnected, so each use checks it for null but not serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from issuing a second bindService while an earlier bind is still
     * waiting for onServiceConnected. onStop resets it together with serviceBound.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Hold a sound request (type 1 to 3 and the track position) while a permission dialog or the
     * settings screen is up. -1 means no request is pending, and every outcome path resets both
     * fields.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's own copy of the playlist. A loaded or expanded playlist from the manager
     * replaces it, and isSameAs compares it with the service's playlist to decide whether this
     * screen is the one playing.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    /**
     * Content of the track info dialog. onPrepareDialog reads these fields, and the instance-state
     * Bundle carries them so the dialog can be rebuilt without a second lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * showingTrackInfo is true while the info dialog is meant to be visible. pendingItem is the
     * track whose info is being fetched, and pendingTask is the running lookup, which is cancelled
     * from the progress dialog's cancel listener and in onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewHtml. When the two are equal, the stream lookup is
     * skipped and empty metadata is shown. It is kept in the saved Bundle.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * startProgressWhenReady records that the refresh spinner was requested before the options
     * menu existed. needRefreshAction keeps the refresh menu item, and playlistExpandable chooses
     * the manager-based load, save and restart paths.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that was not opened from a notification. It is cleared once an
     * autoplay decision has been made, so autoplay happens at most once.
     */
    private boolean shouldAutoPlay;
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Default control color, used until applyToolbarColor derives one from the toolbar theme or
     * the swatch.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    private int swatchColor;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Lookup callbacks use it to post dialog
     * work back to that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick flips currentTimeText between visible and invisible, so the elapsed time blinks
     * while paused. Every path that stops the blinker also forces the view back to VISIBLE,
     * because a tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (timeBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView trackTitleText;
    private TextView currentTimeText;
    /**
     * Refreshes the seek bar and the elapsed time from the service. A position of -1 means the
     * service has none and shows as "0:00". The runnable reposts itself after 1000 ms only while
     * the service reports playing, so the loop ends by itself once playback pauses or stops. It
     * posts on the seek bar when there is one and on the time text otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track position from the "AutoPlayTrack" extra of the start intent, or -1 for none.
     * refreshPlaylistView or onServiceConnected uses it once, whichever runs when the playlist and
     * the service are both available, and then sets it back to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be cleared.
     */
    String statusText;
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a shareable uri is added after a space. Without a title, only
     * the uri is used. The result is always formatted into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        // Get the item's metadata, if any.
        if (item != null) {
            String title = item.title;

            // Add track artist, album, and year if available.
            if (title != null && title.length() > 0) {
                message = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album and year is present,
                // and ", " goes only between fields that are present. For example, album "B" alone
                // gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", ";
                            message += album;
                        }
                        if (hasYear) {
                            message += ", ";
                            message += year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", ";
                            message += year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                // The uri is added only for items that report a shareable uri, so other tracks are
                // described by their tags alone.
                if (item.hasShareableUri()) {
                    String url = item.uri;
                    if (message.length() > 0) message += " ";
                    message += url;
                }
            } else {
                // Metadata's not available. Use the URL if any.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Second step of a sound request, needing WRITE_EXTERNAL_STORAGE. If the permission is
     * granted, the sound is set at once and the pending fields are cleared. Otherwise the request
     * is stored and the permission is requested with the sound type (1 to 3) as the request code,
     * so onRequestPermissionsResult knows which sound to set. A rationale dialog comes first when
     * the platform asks for one.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String explanation = getString(R.string.file_save_permission_request);

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingSoundType, not the captured parameter, as the
                                // request code. This is the same value stored above, and it routes
                                // the answer to the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594229441_cc85328d38.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            // Declining or dismissing the rationale drops the pending request, so
                            // a later permission result can't act on stale values.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(explanation, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The request type (1-3) maps onto the ringtone type to set.
            switch (type) {
                case 1:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request was served directly, so the pending values are cleared to keep a later
            // onActivityResult from repeating it.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME if it is no older than
     * fileAgeTimeout milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED leads to
     * expandPlaylist. onCreate passes 0 when it is restoring track-info state.
     */
    private void schedulePlaylistLoad(long fileAgeTimeout) {
        Intent pmIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1594229441_cc85328d38_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pmIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeTimeout);
        startService(pmIntent);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the four resource arrays in the manager service. The expander
     * result is stored as the manager's current playlist before the EXPAND intent is sent, and
     * SAVE_AFTER_EXPANDING makes the manager save it, which is why the EXPANDED branch of the
     * receiver doesn't save again. The spinner shown here is hidden on PLAYLIST_EXPANDED or on an
     * ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594229441_cc85328d38_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = PLAYLIST_BASE_DIR;
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Shoutcastradio_1594229441_cc85328d38_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594229441_cc85328d38_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594229441_cc85328d38_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594229441_cc85328d38_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594229441_cc85328d38_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service holds this activity's playlist, so playback of some other playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing: restart the progress loop, show the pause button and stop any
                        // blink left over from a pause.
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing: a new track is starting, so the title comes from the service and
                    // the seek bar and time go back to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Turn on the blinker.
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it already shows 'no track'.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }

                // Rows show per-track state, so the whole list is redrawn after every state
                // change. recyclerView is assumed to exist because onCreate set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0. The value moves the seek bar when
                    // there is one and is always formatted into the time text.
                    int message = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(message);
                    setCurrentTime(TimeFormatter.format(message));
                } else {
                    int message = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(message));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title isn't
                // already no_track, real text is replaced by "" so a stopped player shows no stale
                // title.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // The error text takes the title's place. A broadcast without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat forced OFF and the current shuffle mode, sync it with the
     * service and redraw the list. NOT_LOADED falls back to expanding, and ERROR clears the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service if it has none or the same one we have.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Shoutcastradio_1594229441_cc85328d38_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED path saves here. The expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The progress display and the paused blink are restored only after the
                    // service holds the new playlist, because both depend on isPlaylistPlaying.
                    updateProgressDisplay();

                    // Blink the time indicator while playback is paused.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service if it has none or the same one we have.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Shoutcastradio_1594229441_cc85328d38_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when the manager had no playlist to hand back, so the spinner can't
                // stay on after a finished expand.
                hideRefreshSpinner();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws on an unknown STATUS name. A missing extra is skipped by the
                    // null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Connection to AudioService. binder.serviceRef is read through get(), so audioService may
     * still be null, and every step below checks it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateProgressDisplay();

            // Blink the time indicator while playback is paused.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same as ours, the service's instance is adopted, together with its current index and
            // state. If the service's playlist is empty or missing, ours is handed over. A
            // different non-empty playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    boolean shouldPlay = playlist.isSameAs(current);
                    if (shouldPlay) {
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // autoPlayIndex comes from the start intent.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // autoPlayIndex wins over shouldAutoPlay. Playback starts only when the service is
                // stopped, or paused on another playlist, so a paused track of this playlist is
                // never restarted. Example: autoPlayIndex 3 with the service stopped calls
                // playTrackAt(3). Both flags are cleared in either case.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, and playTrackAt uses
            // !serviceBound to bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, it selects the cache file and starts a
     * background load of this screen's cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadInBackground("Shoutcastradio_1594229441_cc85328d38_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any loader tied to the lost cache binding is dropped together with the flag.
            pendingLoader = null;
        }
    };

    /**
     * Passes newPlaylist to the service while keeping the service's place in it. When the
     * service's playlist doesn't match the local playlist field but is the same as newPlaylist,
     * the service's current track is carried over. The current index is kept if it still points at
     * the item the service is playing. Otherwise the item is looked up in newPlaylist, first as an
     * item and then by uri. Example: the item the service is playing is found at position 6 of
     * newPlaylist, so 6 becomes its current index.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The check is against the playlist field, not newPlaylist. When the service
                // matches it, the index copy is skipped and only the player state is carried over.
                if (!current.matches(playlist)) {
                    // The service is on an unrelated playlist, so nothing is handed over and the
                    // service keeps its own.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from failed lookups is never applied, so newPlaylist keeps
                    // its own current index in that case.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into newPlaylist, so rows and
                // saveListState report the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the string is non-empty and the path resolved by
     * the cache service exists on disk. CacheSyncTask uses it to confirm downloaded files.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Stores the current playlist as the manager's current playlist and then sends SAVE for
     * PLAYLIST_FILENAME, so the playlist to save is in place before the save request is issued.
     * Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1594229441_cc85328d38_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1594229441_cc85328d38_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
        // Asks the shared static checker whether a parent activity can be reached under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithPermission. An empty
     * grantResults, as from an interrupted request, counts as denied. The pending fields are
     * cleared whatever the outcome, including for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists only from API 23. On older releases WRITE_SETTINGS is
     * granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * First step when write-settings access is missing. A dialog explains the need, and OK opens
     * the system screen for this package with REQUEST_ANDROID_SETTINGS_WRITE. The pending fields
     * carry the type and track until onActivityResult continues with the storage-permission step.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(intent, REQUEST_ANDROID_SETTINGS_WRITE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(explanation, listener, cancelListener);
    }

    /**
     * That screen's result code isn't used. Access is checked again with canWriteSettings, and the
     * stored request continues only if both pending values are set. Otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ANDROID_SETTINGS_WRITE:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which call neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it. Null or empty messages are ignored.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The pause button shows only when playback is running on this activity's playlist, and the
     * play button shows in every other case, including when another playlist is playing. The
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseIndicator = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseIndicator)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseIndicator)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Private preferences where setRepeatMode and setShuffleMode store the chosen modes under
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL, the value the local variable starts with. New playlists built here, and
     * LOADED or EXPANDED ones, all get this mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Stores the first fully visible row (-1, meaning none, becomes 0) in the activity's own
     * preferences, plus the player state and current track when there is a playlist. commit writes
     * synchronously. It runs from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the index of the topmost item, the player state and the track index.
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
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was saved.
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
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the scroll position. Autoplay follows the same rules as onServiceConnected, but
     * only once the service is bound. Before that, the early return leaves both autoplay flags for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1594229441_cc85328d38));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist other = audioService.getPlaylist();
                boolean shouldPlay = playlist.isSameAs(other);
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (shouldAutoPlay) {
                Playlist other = audioService.getPlaylist();
                boolean shouldPlay = playlist.isSameAs(other);
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached after either autoplay branch, so shouldAutoPlay is cleared once a decision
            // has been made, even when nothing started.
            shouldAutoPlay = false;
        }
    }

    /**
     * Moves the current index first, then takes the track from the adapter, so the adapter must
     * exist. Nothing is sent unless both the track and the service are available. The service
     * receives the playlist and then a play intent with TRACK_INDEX, which it handles through
     * startService.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem safeTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (safeTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateProgressDisplay reload the now-playing
            // text, because it fetches the title only when this view is null.
            trackTitleText = null;

            // Bind the service if it isn't bound yet; serviceBound is set once it connects.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }
    }

    /**
     * With -1, the control color comes from the toolbar theme's text color. If that theme
     * attribute is missing (id 0), the previous color stays. The color is applied with SRC_IN, so
     * each icon keeps its shape and takes the solid color. The track title and elapsed time get it
     * as text color.
     */
    private void applyToolbarColor(int newColor) {
        // -1 means: take the control color from the toolbar theme.
        if (newColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                newColor = ThemeUtils.getTextColor(themeContext);
                controlColor = newColor;
            }
        } else {
            controlColor = newColor;
        }

        controlTintColor = controlColor;
        int themeResId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            controlTintColor = ThemeUtils.getTintColor(themeContext, controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any value other than the three
     * types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE. The
     * repeat button passes a message and gets a toast, while the options menu passes null and
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, which may be the
     * same instance, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist other = null;
        if (audioService != null) other = audioService.getPlaylist();

        if (other != null) other.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0) return;
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The main check for "this screen owns playback". It needs both objects and a service playlist
     * that isSameAs ours. It doesn't look at whether anything is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id of each item encodes the action and the item id carries the track position,
     * which onContextItemSelected decodes. The ringtone entry also needs a phone radio. Invalid
     * positions get no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for any non-null string different from lastBadHtml. Null gives false, so a live stream
     * without a uri skips the lookup and shows empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows the info dialog for a live stream. It may be called from a lookup callback, so the UI
     * work is posted to the handler. pendingTask and pendingItem are cleared first so the progress
     * dialog's cancel listener no longer cancels a finished lookup.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {

        // No longer getting the track info.
        pendingTask = null;
        pendingItem = null;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clean up the progress dialog if it's up.
                removeDialog(DIALOG_TRACK_INFO_GET_MSG);

                // Compile the metadata into a string if we got it.
                String shoutcastInfo = "";
                // Null or empty metadata, which also covers a failed lookup, shows only the item's
                // title with no stream section.
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String newLine = System.getProperty("line.separator");

                    // The song title is added below the item's title after a blank line, e.g.
                    // "Station", two line separators, then "Song".
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero status selects the online text. The other lines show current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    shoutcastInfo =
                            getString(metadata.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                }
                trackInfoShoutcast = shoutcastInfo;
                // Streams carry no tags, so these are blanked and onPrepareDialog hides their
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // Scroll the description to the top.
                trackInfoScrollY = 0;

                // Show the info dialog.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        };
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * Legacy managed dialogs are created once per id and then prepared by onPrepareDialog on each
     * show. removeDialog discards an instance, so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Closing the dialog with either OK or back clears the flag, so it
                                // is not rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_GET_MSG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling the progress dialog cancels the running lookup, forgets the item and
                // removes the dialog. With no task pending, the cancel does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GET_MSG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Preparing DIALOG_TRACK_INFO fills it from the trackInfo* fields. Preparing
     * DIALOG_TRACK_INFO_GET_MSG starts the lookup for pendingItem, so showing the progress dialog
     * is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog should be showing and its view exists.
                // Otherwise the view keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title text.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String temp = trackInfoTitle;
                        // A missing or empty title is replaced by the track_has_no_title text.
                        if (temp == null || temp.length() <= 0) {
                            temp = getString(R.string.track_has_no_title);
                        }
                        textView.setText(temp);
                    }

                    // Show the artist section only if the artist field is set.
                    View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    // Show the album section only if the album field is set.
                    View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    // Show the year section only if the year field is set.
                    View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    // Show the shoutcast section only if there is shoutcast metadata.
                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Show the description section only if there is a description.
                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_GET_MSG: {
                // pendingItem may come from a context-menu choice or from the saved Bundle after
                // recreation.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream gets a StreamInfoTask only when its uri differs from
                        // lastBadHtml. Otherwise the dialog opens with empty metadata and no
                        // network lookup.
                        if (isNewHtml(item.uri)) {
                            // Get the stream's metadata.
                            pendingItem = item;

                            StreamInfoTask.ResolveListener infoCallback = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failed lookup has no metadata: the dialog shows the title alone.
                                    showTrackInfoDialog(item, null);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Used by both the asset and the url lookup. Null trackInfo gives null
                        // tags. The title falls back to the item's own title when the tag is null
                        // or empty, and the dialog work is posted to the handler because the
                        // callback may come from another thread.
                        TrackInfoCallback infoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A file that could not be read gives no tags.
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_GET_MSG);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are opened from the app's assets, with the path prefixed by
                        // the playlist folder when it is non-empty. Example: folder "radio" and
                        // uri "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            // Use an AssetInfoTask for asset tracks.
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            pendingTask = task;

                            try {
                                String siteUrl = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                String assetPath = siteUrl;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_GET_MSG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Use a UrlInfoTask for other tracks.
                            UrlInfoTask task = new UrlInfoTask(infoCallback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // If there's no pending track to show info for, clean up and show nothing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_GET_MSG);
                            }
                        });
                    }
                }
            }
            default:
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594229441_cc85328d38_activity_title);
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise a device counts as having
     * a phone radio unless its phone type is NONE.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone needs a phone radio. Each failed check shows a
     * long toast. When all pass, the item, the playlist folder and the sound type go to
     * SetRingtoneService.
     */
    private void setSoundForTrack(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the fully mounted state passes, so read-only storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play gives our playlist to the service and plays its current
     * index (0 without a playlist). Pause and stop are forwarded to the service. Prev and next are
     * sent to the service only when it plays our playlist; otherwise they move the local cursor
     * and redraw the list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrack = 0;
                    if (playlist != null) {
                        playTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playTrack);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next must not change it, so only the
                // local selection moves.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Without a playlist the mode comes from getShuffleMode, so the first tap turns
                // shuffle on.
                Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen, restores saved state, then either loads the playlist through the manager
     * or builds it directly from resource arrays. Receivers and service bindings are not set up
     * here but in onStart, which runs next.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594229441_cc85328d38_activity_title);

        // Inflate the radio controls into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id they have in their own
            // layout. If inflation returns null, the stub is hidden.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the inflated controls and set their OnClickListener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list is required: later code calls recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        // Restore saved state if any.
        boolean isRestoredState = false;
        // A restored pendingItem marks an unfinished track-info lookup. That makes isRestoredState
        // true, and the playlist load below then uses a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                isRestoredState = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Grab info from our start intent if any.
        Intent intent = getIntent();
        boolean lastFromNotification = false;
        if (intent != null) {
            // autoPlayIndex is read from the intent on every creation, so unlike shouldAutoPlay,
            // saved state doesn't suppress it.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            lastFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedInstanceState == null && !lastFromNotification;

        // If the manager isn't already working, an expandable playlist is loaded with a one-day
        // age limit (86400000 ms), or 0 when restoring track-info state. A non-expandable one is
        // built synchronously from the resources and shown at once.
        if (!Shoutcastradio_1594229441_cc85328d38_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594229441_cc85328d38_track_types, R.array.Shoutcastradio_1594229441_cc85328d38_track_files);

            // If so, load it using the playlist manager.
            if (playlistExpandable) {
                needRefreshAction = true;
                long fileAgeTimeout = !showingTrackInfo && !isRestoredState ? 86400000L : 0L;
                schedulePlaylistLoad(fileAgeTimeout);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = PLAYLIST_BASE_DIR;
                pe = pe.fromResources(this, R.array.Shoutcastradio_1594229441_cc85328d38_track_files,
                        R.array.Shoutcastradio_1594229441_cc85328d38_track_titles,
                        R.array.Shoutcastradio_1594229441_cc85328d38_track_descriptions,
                        R.array.Shoutcastradio_1594229441_cc85328d38_track_types);

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = shuffleMode;
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();

                playlist = pe.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594229441_cc85328d38_track_types, R.array.Shoutcastradio_1594229441_cc85328d38_track_files);
            }

            if (Shoutcastradio_1594229441_cc85328d38_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Allow volume control buttons to adjust our playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control color come from the toolbar theme until a swatch supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the list position and player state are stored before the
        // activity may be stopped or killed.
        saveListState();

        // Reset so a value set by onRetainCustomNonConfigurationInstance doesn't carry over into
        // later pauses.
        isRetaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When coming back from stopped with an expandable playlist, the manager's recorded status
     * decides the refresh. EXPANDED expands again, SAVED loads the file with a one-day age limit,
     * and other statuses leave things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Shoutcastradio_1594229441_cc85328d38_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, because it may have changed
        // elsewhere while the activity was stopped.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once with the local broadcaster and set to null in onStop,
        // so every start registers again without duplicates.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected, and onServiceConnected repeats it then.
        updateProgressDisplay();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels cache sync, unbinds both services, unregisters the receivers and drops
     * cached views so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1594229441_cc85328d38_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Reset so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;
        // The blinker might have hidden the time text mid-blink, so it is stopped and the text
        // forced visible.
        blinker.stop();
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }

        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A lookup that finishes after destruction must not reach this activity's dialogs, so it
        // is cancelled and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The group id selects the action and the item id is the track position. An item id of -1 goes
     * straight to super. Groups 1 to 3 check write-settings access first and only then the storage
     * permission, each through its own prompt. Every handled group returns true even when its
     * checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = describeTrack(track);
                            // Falls back to naming the station when the description is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Request the track info.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_TRACK_INFO_GET_MSG);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Download-then-play. A PLAY intent for AudioService, carrying the track,
                    // player type, playlist id, prefs name and a PendingIntent that reloads the
                    // playlist file, is wrapped as a PendingIntent for the cache service to fire
                    // once the file is ready. Two separate IdGenerator codes are used because
                    // PendingIntents that differ only in extras but share a request code are
                    // treated as equal, and the second would reuse the first one's extras.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int downloadRequestId = IdGenerator.next();

                        Playlist playlistToPlay = playlist;
                        String title = track.title;
                        Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemId);
                        downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID",
                                    playlistToPlay.id);
                        }
                        downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1594229441_cc85328d38_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                        }
                        Intent mIntent = Shoutcastradio_1594229441_cc85328d38_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), mIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                downloadRequestId, downloadIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the service with the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent startDownloadIntent =
                                        new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                startDownloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", track.uri);
                                startDownloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                startDownloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(startDownloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queue the track for download.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Queues a download with no autoplay, either through the bound service or
                    // through a DOWNLOAD intent. Live streams and tracks that aren't downloadable
                    // are skipped.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent startDownloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startDownloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI",
                                    track.uri);
                            startDownloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY",
                                    false);
                            startService(startDownloadIntent);
                        } else {
                            cacheService.downloadIfAbsent(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the track's download.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the track.
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent startPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startPauseIntent);
                }
                break;
            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent startStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startStopIntent);
                }
                break;
            case 18:
                // Reset the track's progress.
                if (audioService != null && playlist != null) {
                    boolean updateDisplay = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updateDisplay = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updateDisplay = true;
                        }
                    }

                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the track's cached file.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deleting works through either the bound cache service or a DELETE
                        // intent, so it doesn't wait for the binding.
                        if (cacheService == null) {
                            Intent startDeleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startDeleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI",
                                    track.uri);
                            startService(startDeleteIntent);
                        } else {
                            cacheService.deleteItem(track.uri);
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
     * The share item is promoted to an always-visible action. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started as soon
     * as the item is found. The last call uses the base activity's three-argument overload.
     */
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // A manual refresh saves the list position first, then rebuilds the playlist from
            // resources through the manager, regardless of file age.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries count as handled only with a playlist. Shuffle entries leave handled
            // false, so they are also passed to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Prefers the service's now-playing text unless it equals no_track, and adds a
            // shareable stream uri. Without a current service track it describes the local current
            // item, and with an empty message it falls back to the station name.
            case R.id.share:
                String message = "";
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    // Get the current track.
                    String trackDisplayName = audioService.getNowPlayingText();
                    if (trackDisplayName != null && trackDisplayName.length() > 0 &&
                            !trackDisplayName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackDisplayName);
                    }

                    // Append the stream URL for shoutcast items.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        String url = track.uri;
                        if (message.length() > 0) message += " ";
                        message += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A defaultColor of -1 means no swatch color, and the controls background is left as it is.
     * The revised color goes to applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int revisedColor) {
        if (defaultColor != -1) {
            swatchColor = defaultColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(revisedColor);
    }

    private void setTrackTitle(String s) {
        // Stored before the view lookup, so saved state and the no_track checks see the text even
        // when the view doesn't exist yet.
        statusText = s;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(s);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * With the menu item present, its action view becomes a progress indicator and the deferred
     * flag is cleared. Without it, the flag is set so onCreateOptionsMenu starts the spinner
     * later. The flag is saved across recreation.
     */
    private void showRefreshSpinner() {
        // Without the menu item yet, remember to start the spinner once it exists.
        boolean spinnerStarted = true;
        if (refreshItem != null) {
            spinnerStarted = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }

        startProgressWhenReady = spinnerStarted;
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when this screen owns playback. The title is fetched from the service only when no
     * cached title view exists, which is the case after playTrackAt or onStop. While playing, the
     * next elapsed-time tick is scheduled one second out.
     */
    private void updateProgressDisplay() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Keep updating the current time every second while playing.
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            // Update the play/pause button state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention. onPause resets the flag.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An unfinished lookup's item is saved, so onPrepareDialog can restart the fetch after
        // recreation.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        // Save the track info dialog if it's visible.
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the track info so we don't have to go fetch it again.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save whether we should start the progress spinner when the action is available.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text
        outState.putString(STATUS_TEXT, statusText);
    }

    // Brings the cache state of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads and updates.
         * doInBackground dereferences it on its first line, so it must be set before the task
         * runs.
         */
        Shoutcastradio_1594229441_cc85328d38 activity;

        /**
         * Goes through the playlist's tracks, stopping early when cancelled, and makes the cache
         * records agree with the files on disk and the player. Pinned items whose file or storage
         * is gone are unpinned, and downloaded items are pinned if the file exists or reset to
         * NONE if it doesn't. With a bound audio service it also restarts queued downloads, turns
         * stale PLAYING or STREAMING records into STOPPED, and writes the current track's live
         * state. It returns whether any record changed. Example: a pinned item whose file was
         * deleted is unpinned and the result is true.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItem is the service's current track only when the service plays this
                    // playlist, and AudioItem.empty() otherwise. Because isServicePlaylist is
                    // required as well below, no track of another playlist is treated as current.
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cached.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued downloads resume only when CacheSettings allows
                                // downloading, and never for live streams or tracks that are not
                                // downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped player leaves the
                            // record unchanged and goes on to the next track.
                            if (isServicePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and download part runs. Records that
                    // are already consistent are skipped with continue, so changed becomes true
                    // only when one of them is modified.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.pinned) {
                                    if (storageAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
