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
import android.graphics.Color;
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

import com.mivorio.app400450.sixty.radio.AudioService.PlaybackState;
import com.mivorio.app400450.sixty.radio.CacheItem.CacheState;
import com.mivorio.app400450.sixty.radio.Playlist.AdvanceReason;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistExpander;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistSource;
import com.mivorio.app400450.sixty.radio.Playlist.RepeatMode;
import com.mivorio.app400450.sixty.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1594224091_a261cf6f3a extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Code of the pending sound request while a permission flow is running: 1, 2 or 3, the same
     * values as GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM. It is -1 when nothing is
     * pending. permissionRequestValue holds the playlist position that goes with it, and every
     * path that ends the flow resets both fields to -1.
     */
    private int permissionRequestCode = -1;

    /**
     * Stores the request first, because onRequestPermissionsResult later reads
     * permissionRequestValue rather than getting the position back from the system. If
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the pending fields
     * are cleared. Otherwise it either shows an explanation dialog whose OK button makes the
     * request, or requests straight away. Example: code 2, position 5 with the permission held
     * gives setRingtoneFromItem(5, TYPE_NOTIFICATION), and both fields then go back to -1.
     */
    private void checkStoragePermissionAndSetSound(final int requestCode, int soundItem) {
        permissionRequestCode = requestCode;
        permissionRequestValue = soundItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads the request code from the field when the button is
                                        // pressed, so the system's answer carries whichever code
                                        // is still pending at that moment.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594224091_a261cf6f3a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining, or any other button, drops the pending
                                        // request, so a later permission result cannot act on a
                                        // stale position.
                                        permissionRequestCode = -1;
                                        permissionRequestValue = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestValue = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button clears the request in the
                                // same way as the negative button.
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                            }
                        });
            } else {
                // The pending fields are left set here, because the answer arrives later in
                // onRequestPermissionsResult, which needs the stored position.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other code sets
            // nothing, but still falls through to the reset below.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(soundItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(soundItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(soundItem, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. onStart registers it and onStop unregisters
     * it, so it only runs while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service is
                // bound and either has no playlist or holds the same list this screen showed, so
                // the service only takes over the new list if it was not busy with another one.
                // Example: the service is playing some other list, which makes this false and
                // leaves the service's list untouched.
                boolean newPlaylistNeedsPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatModeDefault();
                ShuffleMode shuffleMode = getPlaylistMode();
                // Reads the manager's shared current playlist; when it is null, the broadcast
                // changes nothing.
                Playlist loadedPlaylist = Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle are overwritten with the defaults from
                    // getRepeatModeDefault and getPlaylistMode rather than kept from the loaded
                    // data.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, because setPlaylistFromManager compares
                    // the service's list against this field. The refreshed list is then shown and
                    // written back to the playlist file through savePlaylist.
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (newPlaylistNeedsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = INITIAL_PLAYER_TYPE;
                    }

                    // If the service is already paused on this list, the time display blinks, just
                    // as when a Paused broadcast arrives.
                    updateNowPlayingUi();

                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the default playlist is built
                // from resources instead, and its result arrives later as PLAYLIST_EXPANDED.
                loadDefaultPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but with no explicit save here, since
                // loadDefaultPlaylist already asks the manager to save after expanding. The
                // refresh spinner is stopped even when no playlist came back.
                boolean newPlaylistNeedsPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatModeDefault();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();

                    if (newPlaylistNeedsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = INITIAL_PLAYER_TYPE;
                    }
                }

                endRefreshProgress();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING triggers an action, which is to stop the refresh spinner;
                // any other status is ignored.
                String statusString = i.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            endRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * Updates the playback controls from the audio service's broadcasts. It returns early unless
     * the service is playing this activity's list, so broadcasts about any other list never change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if (!isPlaylistActive()) return;

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState. Enum.valueOf throws on an
                // unknown name and on null.
                String playbackStateString = i.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");

                i.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);

                switch (playbackState) {
                    case Stopped: {
                        // On Stopped, the seek bar and time are reset, play is shown and blinking
                        // stops. The title is also cleared, unless it already shows the no-track
                        // text.
                        resetTimeDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // On Playing, updateNowPlayingUi reads the position again and restarts the
                        // one-second progress loop while the service plays.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // On Paused, the time text starts blinking; stopTimeBlink in the other
                        // states makes it steady and visible again.
                        startTimeBlink();

                        break;
                    }
                    // Preparing already shows the pause button, copies the service's now-playing
                    // text into the title, and sets progress to 0 and the time to 0:00 before any
                    // position update arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Every state broadcast rebinds all rows of the list. recyclerView is set in
                // onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and goes to both the seek bar and the time
                // text. Without a seek bar, only the text is updated.
                if (seekBar != null) {
                    int seekPosition = i.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = i.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // A null or empty text becomes the no-track string. A non-empty text is blanked
                // while the service is stopped and the title is not already the no-track string,
                // so a stopped player shows an empty title.
                String nowPlayingText = i.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast with no message leaves
                // the title as it is.
                String errorMessage = i.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both ringtone service actions are matched but cause no change on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Constants

    private static boolean defaultFlag = true;
    /**
     * Shared across instances; isParentReachable asks it whether the "material" parent is
     * reachable.
     */
    private static MivorioActivity.ParentActivityChecker themeHelper = new MivorioActivity.ParentActivityChecker();
    /**
     * Activity result code for the system write-settings screen. It is kept apart from the
     * permission codes 1 to 3 so that onActivityResult can tell the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Starts as white, and onCreate replaces it with StationNames.getDefaultId. It is then passed
     * to StationNames.getName to build the fallback share text.
     */
    int defaultColor = Color.WHITE;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Opening the getting-info
     * dialog is what starts a track info lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The item id of each entry is the playlist position, and the first
     * three values also serve as permission request codes.
     */
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_DOWNLOAD_TRACK = 11;
    static final int GROUP_DOWNLOAD_TRACK_NO_PLAY = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;

    static final int GROUP_CONTEXT_MENU_PLAY = 14;
    static final int GROUP_CONTEXT_MENU_PLAY_FROM_POSITION = 15;
    static final int GROUP_CONTEXT_MENU_PAUSE = 16;
    static final int GROUP_CONTEXT_MENU_STOP = 17;
    static final int GROUP_CONTEXT_MENU_RESET = 18;
    static final int GROUP_DELETE_TRACK = 19;

    /**
     * Keys in the named preferences file from getAudioPreferences, which stores mode names through
     * Enum.name().
     */
    final static String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
    final static String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own preferences from getPreferences, written by saveListState and
     * read by restoreListScroll.
     */
    final static String PREF_LIST_INDEX = "listIndex";
    final static String PREF_PLAYER_STATE = "playerState";
    final static String PREF_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Extras sent to SetRingtoneService with the AudioItem and its playlist folder.
     */
    final static String EXTRA_AUDIO_ITEM = "com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM";
    final static String EXTRA_AUDIO_FOLDER = "com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER";

    /**
     * Launch-intent extras. AutoPlayTrack is a position to play once both the playlist and the
     * service are ready, and fromNotification stops the first track from playing automatically.
     */
    final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys for the track info dialog's state, saved in onSaveInstanceState and restored in
     * onCreate.
     */
    final static String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key under which lastFailedHtml is saved, which is the last URL whose info lookup failed.
     */
    final static String EXTRA_SAVED_UR = "LastBad7Html";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, one day in milliseconds. It is sent as the
     * MAX_AGE_MILLISECS extra when loading the saved playlist.
     */
    long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sent with play requests and assigned to audioService.playerType whenever this activity hands
     * a playlist to the service.
     */
    private static final int INITIAL_PLAYER_TYPE = 3;

    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects or in onStop, which uses
     * it to decide whether to unbind.
     */
    private boolean cacheServiceBound = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track info dialog, filled by the two load callbacks and read by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when the two are the same list, so that both sides work on one object.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHolder;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Both colors are replaced in applyToolbarColor, which onCreate calls with white.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = primaryColor;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries appear only
     * when their flag is true, and the share flags control the list entry and the toolbar item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Play the first track once the service and playlist are both ready. It is true only on a
     * fresh launch that did not come from a notification.
     */
    private boolean playFirstTrack;
    /**
     * A position to play automatically, or -1 for none. It is cleared after its first use.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    /**
     * Blink phase, flipped on each timeBlinker tick.
     */
    private boolean timeVisible = false;
    /**
     * serviceStarting blocks a second bind while one is already pending. onStop resets both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate.
     */
    private String statusText;

    /**
     * Volatile, so a write from a lookup callback is seen by any thread that reads it.
     */
    volatile String lastFailedHtml;

    /**
     * Whether the playlist is expandable, whether the refresh menu item is needed, and whether a
     * refresh spinner was requested before the menu item existed. All three are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressPending;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. beginRefreshProgress and
     * endRefreshProgress only touch the menu when it is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created as the activity is built, so posted runnables run on that thread's looper, where the
     * dialog updates are made.
     */
    private final Handler handler = new Handler();

    /**
     * The lookup currently running for trackInfoItem. The dialog cancel, onDestroy and the
     * completion callbacks cancel it or clear it.
     */
    TrackInfoTask trackInfoTask;

    AudioItem trackInfoItem;

    private View trackInfoView;

    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager localBroadcastManager;

    private int permissionRequestValue = -1;

    /**
     * On connect, takes the service from the binder; get() may return null, hence the checks that
     * follow. It then reconciles the two playlists: an empty service gets this list, and an equal
     * one replaces this activity's instance and adapter. Any pending auto-play is handled last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist previousPlaylist = audioService.getPlaylist();

                // A service without tracks simply adopts this list, and auto-resume is turned off.
                if ((previousPlaylist == null) || (previousPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = INITIAL_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(previousPlaylist)) {
                    playlist = previousPlaylist;
                    audioService.playerType = INITIAL_PLAYER_TYPE;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(previousPlaylist);
                    }
                }

                // True when, after reconciliation, the service still holds a different list. A
                // stopped service always starts the requested track, while a paused one only
                // switches if it is paused on another list. Example: autoPlayTrack = 4 with the
                // service stopped gives playTrack(4).
                boolean updatePlaylist = (!(playlist.isSameAs(audioService.getPlaylist())));
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && updatePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are consumed here, so a later reconnect does not
                    // start playback again.
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    if (audioService.isStopped() || (audioService.isPaused() && updatePlaylist)) {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file, starts loading the activity's own cache file in the
     * background, and runs CacheSyncTask to bring the cache states into line with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594224091_a261cf6f3a_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads fields through this reference, so it must be set before execute.
            cacheSyncTask.activity = Shoutcastradio_1594224091_a261cf6f3a.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Disconnect also drops cacheHolder.
            cacheHolder = null;
        }
    };

    /**
     * Each tick applies the current phase and then flips it. timeVisible starts false, so the
     * first tick hides the time and the next shows it.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shows the service's position and re-posts itself 1000 ms later only while the service is
     * playing, so the loop ends by itself on pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen can be reached is left to the shared themeHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594224091_a261cf6f3a_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and sends a play intent for the current index, or 0
     * when there is no playlist. Prev and next go through the service when it is playing this
     * list; otherwise they only move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        // Pause and stop are sent to the service without checking which list it is playing.
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = INITIAL_PLAYER_TYPE;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", INITIAL_PLAYER_TYPE);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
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
                    Toast.makeText(Shoutcastradio_1594224091_a261cf6f3a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1594224091_a261cf6f3a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // becomes SEQUENTIAL. Without a playlist, the current mode comes from getPlaylistMode.
            ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : this.getPlaylistMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
            // playlist it counts as OFF, so the first press gives ONE_TRACK.
            RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A non-white primary color paints the controls bar; the secondary color is always passed on
     * to tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != Color.WHITE) {

            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(secondaryColor);
    }

    /**
     * White means the theme should decide. The secondary color becomes the text color of the
     * toolbar_theme attribute when that attribute resolves, and otherwise keeps its previous
     * value. That color tints the play, pause and stop icons, the title and the time. primaryColor
     * becomes the secondary color, or the theme's tint of it.
     */
    private void applyToolbarColor(int secondaryColor) {

        if (secondaryColor == Color.WHITE) {
            int float_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (float_theme != 0) {
                secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, float_theme));
                this.secondaryColor = secondaryColor;
            }
        } else {
            this.secondaryColor = secondaryColor;
        }

        primaryColor = this.secondaryColor;

        int float_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (float_theme != 0) {
            primaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, float_theme), this.secondaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingView = (TextView) findViewById(R.id.track_title);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(this.secondaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.secondaryColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * True only when the service is bound and its playlist isSameAs this one. The receivers, prev
     * and next, and the play or pause display all depend on it.
     */
    private boolean isPlaylistActive() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The item id is the playlist position and the group id chooses the action. Ids of -1 and
     * unknown groups go to the superclass. Each case checks its own feature flag or bound service
     * and otherwise does nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final int position = item.getItemId();
        int requestCode = 0;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_RINGTONE: {
                // On API 23 and up, writing system settings needs a separate grant from the
                // settings screen. Without it, the request goes through
                // requestWriteSettingsPermission, and onActivityResult then continues with the
                // storage check.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetSound(GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetSound(GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                    }
                }
                break;
            }
            case GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetSound(GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, position);
                    }
                }

                break;
            }
            case GROUP_SHARE: {
                if (shareEnabled) {
                    // Builds plain-text SEND content from describeItem. A missing playlist or item
                    // shows a toast, and no intent is started.
                    String songInfo = "";
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            songInfo = describeItem(audioItem);
                            if (songInfo.length() == 0) {
                                songInfo = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", songInfo);
                        } else {
                            Toast.makeText(Shoutcastradio_1594224091_a261cf6f3a.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1594224091_a261cf6f3a.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);

                    if (mediaItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the actual lookup when that dialog is shown.
                        trackInfoItem = mediaItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_DOWNLOAD_TRACK_NO_PLAY:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams are fetched. With the
                    // cache service bound, it is called directly. Otherwise the service is started
                    // with a DOWNLOAD intent and AUTOPLAY false.
                    if ((mediaItem != null) && (mediaItem.isDownloadable()) && (!mediaItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(mediaItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", mediaItem.uri);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);

                    if ((mediaItem != null) && (mediaItem.isDownloadable()) && (!mediaItem.type.isLiveStream())) {
                        String title = mediaItem.title;
                        String url = mediaItem.uri;
                        // Builds a PendingIntent that later sends a PLAY intent to AudioService
                        // for this position and playlist, with a nested PendingIntent that reloads
                        // the playlist file. The download then carries it so playback can start
                        // once the file is cached. Because PendingIntent matching ignores extras,
                        // fresh request codes from IdGenerator stop an older PendingIntent with
                        // stale extras from being reused.
                        requestCode = IdGenerator.next();
                        Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);

                        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", INITIAL_PLAYER_TYPE);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                        }

                        Intent loadIntent = Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594224091_a261cf6f3a_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);

                        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent serviceIntentPending = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        if (serviceIntentPending != null) {
                            if (audioCacheService != null) {
                                // Fetches the same PendingIntent both ways: directly when the
                                // cache service is bound, or through a DOWNLOAD intent with
                                // AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                                audioCacheService.download(url, false, true, serviceIntentPending);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", serviceIntentPending);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; otherwise it does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem mediaItem = playlist.getItem(position);

                    if (mediaItem != null) {
                        audioCacheService.cancelDownload(mediaItem.uri);
                    }
                }
                break;
            case GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);

                    if (mediaItem != null) {
                        // Deleting goes through the cache service directly when it is bound, and
                        // otherwise through a DELETE intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(mediaItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", mediaItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Both play entries start the track at this position through playTrack.
            case GROUP_CONTEXT_MENU_PLAY: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_CONTEXT_MENU_PLAY_FROM_POSITION: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_CONTEXT_MENU_PAUSE:

                // Pause and stop only act when the chosen row is the current track of the same
                // list the service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = INITIAL_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = INITIAL_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_CONTEXT_MENU_RESET:

                // For the current track, playback is reset and the stored progress set to 0; for
                // any other track, only the progress is reset, which needs the cache service. The
                // rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean shouldUpdate = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = INITIAL_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        shouldUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        shouldUpdate = true;
                    }

                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Runs in this order: inflate the controls stub, wire the buttons, set up the list, restore
     * saved state, read the launch extras, then build the playlist or ask the manager for one. It
     * ends with the volume stream, the ad, the display rotation and the control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594224091_a261cf6f3a_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout. If inflate
            // returns null, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean retainedFragment = false;

        if (defaultColor == Color.WHITE) {
            defaultColor = StationNames.getDefaultId(this);
        }

        // retainedFragment becomes true when the info dialog was showing or a lookup was in
        // progress. That forces a fresh playlist load with a maximum age of 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            retainedFragment = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString(EXTRA_SAVED_UR);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                retainedFragment = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;

        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Example: a first launch from the launcher gives true; a rotation or a launch from a
        // notification gives false.
        playFirstTrack = ((savedInstanceState == null) && (!fromNotification));

        // If the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // one is built right here from the four resource arrays. If the manager is busy, the saved
        // flags are kept, recomputed only on a fresh start, and the spinner is shown while it
        // expands.
        if (!Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types,
                    R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Example: rotating while the info dialog is open passes 0, and a normal start
                // passes PLAYLIST_MAX_AGE_MILLISECS, which is one day.
                startPlaylistLoad(showingTrackInfo || retainedFragment ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594224091_a261cf6f3a/radio_playlist_0";
                PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files,
                        R.array.Shoutcastradio_1594224091_a261cf6f3a_track_titles,
                        R.array.Shoutcastradio_1594224091_a261cf6f3a_track_descriptions,
                        R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types
                );
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // The built list is shown at once; auto-play waits in refreshPlaylistView or
                // onServiceConnected until the service is bound.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types,
                        R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files);
            }

            if (Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.isExpanding(this)) {
                beginRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Looks up the time view only once and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the text is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String titleValue) {
        statusText = titleValue;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleValue);
        }
    }

    /**
     * Sets the current index, then needs the adapter to resolve the item and the service to be
     * present; without either, nothing plays. It sends PLAY for the position and binds the service
     * if it is not yet bound, so onServiceConnected refreshes the screen; otherwise the screen is
     * refreshed straight away.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(position) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = INITIAL_PLAYER_TYPE;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view makes updateNowPlayingUi write the title again,
                // since it only does so while the view reference is null.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries appear only for valid positions, each with the position as its item id. The ringtone
     * entry also needs telephony. Only the track info, ringtone, notification, alarm and share
     * entries are added here.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A named file holding the repeat and shuffle modes, separate from the per-activity file used
     * for list state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so it cannot open a dialog later, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The info dialog inflates its view into trackInfoView for onPrepareDialog to fill; OK or
     * cancel clears showingTrackInfo. The progress dialog's cancel stops the lookup and removes
     * the dialog, so the next show builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        );

                dialog = dialogBuilder.create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog throws away the cached instance, so onCreateDialog runs
                            // again next time. This only happens when a task was running.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Asks the manager to load the playlist JSON file with this age limit; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594224091_a261cf6f3a_playlist.json");
        loadIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's current playlist with a list built from the path and modes alone, then
     * asks the manager to expand it from the four resource arrays and save afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void loadDefaultPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594224091_a261cf6f3a/radio_playlist_0";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_titles);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_descriptions);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594224091_a261cf6f3a_playlist.json");
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        beginRefreshProgress();
    }

    /**
     * The manager's current playlist is set before SAVE is sent, so the save writes this list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594224091_a261cf6f3a_playlist.json");
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the new list to the service while keeping its current track. If the service's list
     * neither matches the old one nor is the same as the new one, the service is left alone. The
     * current index is kept if the service's item still sits there; otherwise the item is found in
     * the new list by value, then by URI. Example: the service's index 3 no longer holds its
     * current item, which is found at 5, so the new list's index is set to 5.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // Find the service's current item in the new playlist
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so the saved state and rows
                // reflect what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = INITIAL_PLAYER_TYPE;
        }
    }

    /**
     * The share item is always shown as an action when enabled, and removed otherwise. The refresh
     * item is kept only when refreshNeeded, and a spinner requested earlier is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                beginRefreshProgress();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position, then expands the
     * default playlist again. The repeat items need a playlist. The shuffle items leave handled
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Shoutcastradio_1594224091_a261cf6f3a.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh: {
                saveListState();
                loadDefaultPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // With a current track in the service, the text is the now-playing text (unless it
                // is empty or the no-track string) plus any shareable URI. Otherwise the current
                // playlist item is described. The station name is the final fallback.
                String songTitle = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackInfo = audioService.getNowPlayingText();

                    if ((trackInfo != null) && (trackInfo.length() > 0) && (!trackInfo.equals(getString(R.string.no_track)))) {
                        songTitle = getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    songTitle = describeItem(playlist.getCurrentItem());
                }
                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");

                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", songTitle.toString());
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Formats the title with its non-empty album, artist and year in brackets, and appends the URI
     * when it is shareable. With no title, the URI is used instead. The result is always wrapped
     * in listening_to. Example: title "Song", album "A", year "1999", no artist, no shareable URI
     * gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem mediaItem) {
        String itemMessage = "";

        if (mediaItem != null) {
            String title = mediaItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = mediaItem.album;
                String artist = mediaItem.artist;
                String year = mediaItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String trackTitle = title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (mediaItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    itemMessage = trackTitle + mediaItem.uri;
                } else {
                    itemMessage = trackTitle;
                }
            } else {
                String url = mediaItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    itemMessage = mediaItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemMessage);
    }

    /**
     * Applies the mode to the service and this playlist, then saves its name. The menu passes a
     * null message, so no toast appears.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object, and
     * saves it under PREFERENCE_SHUFFLE_MODE.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * One Toast is reused, so each call shows the new text on the same toast object.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the player
     * state name and current index when there is a playlist. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. When the service is already bound, it applies a pending auto-play with the same
     * rules as onServiceConnected, which covers a playlist that arrives after the service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1594224091_a261cf6f3a);

            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean updatePlaylist = (!(playlist.isSameAs(audioService.getPlaylist())));

                if (audioService.isStopped() || (audioService.isPaused() && updatePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean updatePlaylist = (!(playlist.isSameAs(audioService.getPlaylist())));

                if (audioService.isStopped() || (audioService.isPaused() && updatePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play pending, playFirstTrack is left as it is.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * For the info dialog, each of artist, album, year, stream and description shows its heading,
     * line and text only when its field is non-empty; an empty title shows a placeholder. For the
     * progress dialog, this is where the lookup for trackInfoItem starts, chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (titleText != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleText.setText(title);
                }
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the description
                            // text has been set.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem mediaItem = trackInfoItem;

            if (mediaItem != null) {
                // Live streams whose URL matches the last failed lookup are not queried again; the
                // dialog opens with empty metadata instead. Example: a stream that failed once
                // opens directly with its title and description only.
                if (mediaItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(mediaItem.uri)) {
                        trackInfoItem = mediaItem;
                        final AudioItem currentItem = mediaItem;
                        StreamInfoTask.ResolveListener consumer = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onError(String url, int code) {
                                handleTrackInfoError(currentItem.uri);
                            }

                            @Override
                            public void onResolved(TrackMetadata icyMetaData) {
                                onTrackInfoLoaded(currentItem, icyMetaData);
                            }
                        };

                        StreamInfoTask currentTask = new StreamInfoTask(consumer);

                        trackInfoTask = currentTask;
                        currentTask.execute(mediaItem.uri);
                    } else {
                        onTrackInfoLoaded(mediaItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = mediaItem;

                    final AudioItem currentItem = mediaItem;
                    TrackInfoCallback consumer = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if (trackInfo == null) {
                                handleTrackInfoError(currentItem.uri);
                                return;
                            }

                            onAudioTrackInfoLoaded(currentItem, trackInfo);
                        }
                    };

                    // An asset path gets the playlist folder prefixed when that folder is
                    // non-empty. If openFd fails, the lookup state is cleared and the error
                    // handling is posted, so the progress dialog is removed after this method
                    // returns.
                    if (mediaItem.isAsset()) {
                        AssetInfoTask currentTask = new AssetInfoTask(consumer);
                        trackInfoTask = currentTask;
                        try {
                            String assetPath = mediaItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if (audioFolder != null && !(("".equals(audioFolder)))) {
                                assetPath = audioFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);

                            currentTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleTrackInfoError(mediaItem.uri);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        UrlInfoTask currentTask = new UrlInfoTask(consumer);
                        trackInfoTask = currentTask;
                        currentTask.execute(mediaItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is removed on a later turn of the
                // loop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state at once and builds the dialog text on the handler. A null or empty
     * metadata gives only the item title. Otherwise the song title follows after a blank line, and
     * the stream section lists status, listeners, peak, maximum and bitrate, one per line.
     */
    void onTrackInfoLoaded(final AudioItem mediaItem, final TrackMetadata icyMetaData) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackTitle;
                    String shoutcast;

                    if ((icyMetaData != null) && (icyMetaData != TrackMetadata.empty())) {
                        String eol = System.getProperty("line.separator");

                        if (icyMetaData.getSongTitle().length() > 0) {
                            trackTitle =
                                    mediaItem.title + eol +
                                            eol + icyMetaData.getSongTitle();
                        } else {
                            trackTitle = mediaItem.title;
                        }
                        shoutcast =
                                getString(icyMetaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, icyMetaData.currentListeners,
                                                icyMetaData.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, icyMetaData.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, icyMetaData.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, icyMetaData.bitrate);
                    } else {
                        trackTitle = mediaItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mediaItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(mediaItem.uri);
                }
            });
        }
    }

    /**
     * Clears the lookup state, then fills the dialog on the handler from the TrackInfo, putting
     * its description after the title with a blank line between. With no info, only the item title
     * is used. The stream section is always empty for these items.
     */
    void onAudioTrackInfoLoaded(final AudioItem mediaItem, final TrackInfo audioTrackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (audioTrackInfo == null) {
                        trackInfoTitle = mediaItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        String description = audioTrackInfo.getDescription();
                        String eol = System.getProperty("line.separator");

                        if (description.length() > 0) {
                            trackInfoTitle = audioTrackInfo.title + eol +
                                            eol + audioTrackInfo.getDescription();
                        } else {
                            trackInfoTitle = audioTrackInfo.title;
                        }
                        trackInfoArtist = audioTrackInfo.artist;
                        trackInfoAlbum = audioTrackInfo.album;
                        trackInfoYear = audioTrackInfo.year;
                    }

                    trackInfoShoutcast = "";
                    trackInfoDescription = mediaItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // True when the URL is not the one whose metadata lookup failed last
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastFailedHtml);
    }

    /**
     * Remembers the failing URL so the next live lookup for it is skipped, and removes the
     * progress dialog without showing any info.
     */
    void handleTrackInfoError(String metadataUrl) {
        trackInfoTask = null;
        trackInfoItem = null;
        lastFailedHtml = metadataUrl;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * The list position and player state are saved every time the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
     * Saves the item being looked up so onCreate can mark retainedFragment. The dialog's current
     * scroll offset is read here while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(EXTRA_SAVED_UR, lastFailedHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Looks up the seek bar if needed, and sets it and the time back to zero.
     */
    private void resetTimeDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Needs the time view to be known. It forces the view visible, so stopping mid-blink never
     * leaves it hidden.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache's file path
     * for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPending, and
     * onCreateOptionsMenu applies it later.
     */
    private void beginRefreshProgress() {
        if (refreshMenuItem != null) {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, even without a menu item.
     */
    private void endRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Only acts while the service plays this list. With a current track it sets the title (when
     * the view is not cached), sets the time, and starts the progress loop if playing; otherwise
     * it shows 0:00. The buttons always follow the service's playing state.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int initialSeekPosition = audioService.getPosition();

                String initialTimeText = (initialSeekPosition != -1 ? TimeFormatter.format(initialSeekPosition) : "0:00");
                setCurrentTimeText(initialTimeText);

                if (audioService.isPlaying() && ((currentTimeView != null))) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only while playing and this list is active; in every case exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlaylistActive());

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
     * True when there is no telephony manager or its phone type is not PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Needs mounted external storage, a playlist, a valid position and an item that is not a live
     * stream; a ringtone also needs telephony. Each failure shows a toast. On success the item,
     * folder and sound type go to SetRingtoneService, whose answer comes back as a broadcast.
     */
    private void setRingtoneFromItem(int position, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                            ringtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns RepeatMode.OFF; loaded and expanded playlists start with this mode.
     */
    private RepeatMode getRepeatModeDefault() {
        RepeatMode repeatMode = RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Yields ShuffleMode.SEQUENTIAL, which new and loaded playlists receive as their shuffle mode.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeStringId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                soundTypeStringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeStringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeStringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(soundTypeStringId);
    }

    /**
     * The position comes from permissionRequestValue, stored before the request. Access that is
     * denied, or an empty result, sets nothing. Codes 1 to 3 are handled here and all others go to
     * the superclass; the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Below API 23 no special permission is needed, so this is true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * Stores the request, then offers to open the system screen for changing settings for this
     * package. The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS, and declining
     * or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int soundItem) {
        permissionRequestCode = requestCode;
        permissionRequestValue = soundItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                });
    }

    /**
     * One listener handles both buttons and branches on the button value it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * The grant is checked with canWriteSettings rather than from resultCode. If it is granted and
     * a request is still pending, the flow moves on to the storage permission; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestValue != -1)) {
                    checkStoragePermissionAndSetSound(permissionRequestCode, permissionRequestValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * For expandable playlists, syncs again with the manager: EXPANDED expands the default list
     * again, SAVED reloads the file with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistManagerStatus =
                    Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getStatus(this);

            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Binds the audio service once, guarded by serviceStarting, then binds the cache service and
     * registers the three local receivers, each only if it is not already registered. The
     * now-playing display is refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;

            Intent startIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", INITIAL_PLAYER_TYPE);
            // The bind intent names the START action and the player type. BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");

            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache sync. It then unbinds the services and unregisters the receivers, undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Cached views are dropped, so the next lookups fetch them again. The blink is stopped
        // with the time left visible, and any refresh spinner is ended.
        trackTitleView = null;
        seekBar = null;
        timeBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        endRefreshProgress();
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether anything changed. activity must be set before execute. onPostExecute then redraws
     * the rows when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1594224091_a261cf6f3a activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (activity.playlist == null) return false;

            if (activity.audioCacheService != null) {
                boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean isUpdated = false;
                boolean isCurrentTrack = false;
                int count;

                if (activity.audioService != null) {
                    isCurrentTrack = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // Uses the service's current item only when it plays this list; otherwise
                    // AudioItem.empty() is what each item is matched against.
                    AudioItem playingUrl = (isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) return isUpdated;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        boolean trackIsPlaying = false;
                        if (audioItem == null) continue;

                        String itemUrl = audioItem.uri;

                        trackIsPlaying = audioItem.matches(playingUrl);

                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem localItem = activity.audioCacheService.getItem(itemUrl);

                            // A pinned entry is unpinned when caching is disabled or its file is
                            // missing.
                            if (localItem.pinned) {
                                boolean missingFile = ((!cleanupEnabled) || (!activity.isCachedFileAvailable(localItem.fileName)));

                                if (missingFile) {
                                    activity.audioCacheService.setItemPinned(itemUrl, false);
                                    isUpdated = true;
                                }
                            } else if (localItem.state == CacheState.DOWNLOADED) {
                                // This local is true when caching is enabled and the file exists;
                                // in that case the downloaded entry is pinned, and otherwise its
                                // state is reset to NONE.
                                boolean missingFile = (cleanupEnabled && activity.isCachedFileAvailable(localItem.fileName));

                                if (!missingFile) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemPinned(itemUrl, true);
                                }
                                isUpdated = true;
                            }
                            CacheState cacheState = localItem.state;

                            // With auto-download on, queued entries for downloadable items that
                            // are not live streams are requested again.
                            if ((queueEnabled) && (cacheState == CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                    activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                }
                            } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on any entry that is not the
                                // service's current track in this list becomes STOPPED.
                                if ((!isCurrentTrack) || (!trackIsPlaying)) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheState.STOPPED);
                                    isUpdated = true;
                                }
                            }
                        }
                        // Marks the current track STREAMING or PLAYING while it plays, and PAUSED
                        // while paused, whether or not it already had a cache entry.
                        if ((isCurrentTrack) && (trackIsPlaying)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(itemUrl, CacheState.PLAYING);
                                }
                                isUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(itemUrl, CacheState.PAUSED);
                                isUpdated = true;
                            }
                        }

                    }
                } else {
                    // Without the audio service, only the pinned and downloaded states are
                    // reconciled, using the same rules as above.
                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) return isUpdated;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String itemUrl = audioItem.uri;

                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem localItem = activity.audioCacheService.getItem(itemUrl);

                            if (localItem.pinned) {
                                boolean missingFile = ((!cleanupEnabled) || (!activity.isCachedFileAvailable(localItem.fileName)));

                                if (missingFile) {
                                    activity.audioCacheService.setItemPinned(itemUrl, false);
                                    isUpdated = true;
                                }
                                continue;
                            } else if (localItem.state != CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean missingFile = (cleanupEnabled && activity.isCachedFileAvailable(localItem.fileName));

                            if (!missingFile) {
                                activity.audioCacheService.setItemState(itemUrl, CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemPinned(itemUrl, true);
                            }
                            isUpdated = true;
                        }
                    }
                }
                return isUpdated;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            // A cancelled task never touches the list; otherwise the rows are rebound only when
            // some entry changed.
            if (isCancelled()) return;

            if (isUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
