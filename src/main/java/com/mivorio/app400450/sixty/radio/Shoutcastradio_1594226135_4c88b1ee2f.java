/*
 * Activity that lists a radio playlist in a RecyclerView, plays it through a bound AudioService
 * and mirrors per-track cache state from a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or, for an expandable list, asks the playlist manager
 * service to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into an installed playlist, synced into the audio service and
 * shown through refreshPlaylistView. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so audioService, the receivers and cached view references are valid
 * only between those calls. Playback commands go to the service as intents; state comes back
 * through AudioServiceReceiver broadcasts and a one-second progress poll.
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
 * Serves as the click listener for the control buttons (onClick) and, through the two
 * PlaylistAdapter interfaces, for row clicks (onItemClick) and per-row context menus
 * (onCreateContextMenu).
 */
public class Shoutcastradio_1594226135_4c88b1ee2f extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Its adapter is created lazily by refreshPlaylistView; many handlers fetch it with
     * getAdapter() and call notifyDataSetChanged after playback or cache state changes so rows
     * redraw.
     */
    protected RecyclerView recyclerView;

    /**
     * Read by savePlaylistState to find the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent is reachable for the "material" key.
     */
    private static MivorioActivity.ParentActivityChecker themeChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * Set when a refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it later; also saved and restored under
     * START_PROGRESS_WHEN_ACTION_READY_KEY across recreation.
     */
    private boolean refreshInProgress;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when this
     * is set and removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Last background color received in onToolbarSwatchReady; also painted onto the music controls
     * container.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time text, replaced in
     * applyToolbarColors by the given title color or the toolbar theme's text color.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTextColorAlt = 0xdfffffff;
    /**
     * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultId, and share actions
     * pass it to StationNames.getName for the fallback "listening to" text.
     */
    int accentColor = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * True only for a fresh launch that did not come from a notification; the first place that
     * sees both a playlist and a bound service (service connect or refreshPlaylistView) starts
     * track 0 and clears it, so auto-play happens once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; it takes precedence over
     * autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Copy of the last text passed to setTrackTitle, kept even when the title view is absent;
     * saved in instance state and compared with the no_track string to decide when a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean wasPaused;

    /**
     * Service instance from playerConnection; null before binding and after onDestroy, so every
     * use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connect and onStop's unbind; serviceBinding marks a bind
     * already requested so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheHolder;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * These four flags gate which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * File name passed to the playlist manager for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String playlistFilename = "Shoutcastradio_1594226135_4c88b1ee2f_playlist.json";
    /**
     * Selected in the cache service as soon as it connects.
     */
    private static final String cacheFilename = "audio_cache.dat";
    /**
     * Loaded in the background by the cache service on connect.
     */
    private static final String statusFilename = "Shoutcastradio_1594226135_4c88b1ee2f_cache.dat";
    /**
     * Remember a ringtone-style request while a permission dialog or the system settings screen is
     * open; -1 means nothing pending, and every outcome (granted, denied, cancelled) resets both
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;
    /**
     * 86400000 ms (24 h), sent as the playlist manager's max-age extra; onCreate sends 0 instead
     * when a track-info dialog or lookup is being restored.
     */
    private static final long delayMillis = 86400000;
    /**
     * Keys in the activity-private preferences (getPreferences) for the scroll row, current track
     * index and player state written by savePlaylistState.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Instance-state key for lastBadHtml, so a stream URL whose info lookup failed stays
     * remembered across recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Extra keys understood by the playlist manager service: the playlist file name, the maximum
     * age for a saved copy, and whether to save after expanding.
     */
    private static final String PLAYLIST_FILENAME_KEY = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_REFRESH_MAX_AGE_KEY = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Instance-state keys for needRefreshAction, statusText and playlistExpandable.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Prefix for the shared preferences file returned by getPrefs, giving PREFIX +
     * "AudioActivity".
     */
    private static final String PREFIX = "com.mivorio.app400450.sixty.radio.";

    /**
     * Receives the playlist manager's broadcasts, registered in onStart and unregistered in
     * onStop, and installs whatever playlist the manager has published through its static
     * getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service has no playlist or is already
                // on this playlist, and in that case the new list is handed to the service below.
                boolean playCurrent = Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null &&
                        (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPlaylist() == null ||
                                Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1594226135_4c88b1ee2f.this.playlist));
                // A loaded playlist always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Shoutcastradio_1594226135_4c88b1ee2f.this.getPlaylistMode();
                // The manager passes the playlist through static state rather than intent extras;
                // null means nothing was published and the broadcast changes nothing.
                Playlist loadedPlaylist = Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.playlist = loadedPlaylist;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.shuffleMode = playlistMode;
                    // Synced into the service before the list view refreshes, because
                    // refreshPlaylistView may start auto-play and needs the service's current
                    // index already carried over.
                    Shoutcastradio_1594226135_4c88b1ee2f.this.syncServicePlaylist(Shoutcastradio_1594226135_4c88b1ee2f.this.playlist);
                    Shoutcastradio_1594226135_4c88b1ee2f.this.refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager's SAVE action; the
                    // expanded branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    Shoutcastradio_1594226135_4c88b1ee2f.this.savePlaylist();
                    if (playCurrent) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.setPlaylist(Shoutcastradio_1594226135_4c88b1ee2f.this.playlist);
                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.playerType = 3;
                    }
                    // Afterwards, if the service is paused on this playlist, the time display
                    // starts blinking as it does for a Paused broadcast.
                    Shoutcastradio_1594226135_4c88b1ee2f.this.updatePlaybackUi();

                    if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null && Shoutcastradio_1594226135_4c88b1ee2f.this.isPlayingCurrentPlaylist() && (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or
                // ERROR_EXPANDING broadcast stops.
                Shoutcastradio_1594226135_4c88b1ee2f.this.expandPlaylist();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as the loaded branch: computed against the old playlist before it is
                // swapped.
                boolean playCurrent = Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null &&
                        (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPlaylist() == null ||      // true if nothing playing
                                Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1594226135_4c88b1ee2f.this.playlist)); // true if the playing playlist is the same as the loaded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Shoutcastradio_1594226135_4c88b1ee2f.this.getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.playlist = loadedPlaylist;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.shuffleMode = playlistMode;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.syncServicePlaylist(Shoutcastradio_1594226135_4c88b1ee2f.this.playlist);
                    Shoutcastradio_1594226135_4c88b1ee2f.this.refreshPlaylistView();
                    if (playCurrent) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.setPlaylist(Shoutcastradio_1594226135_4c88b1ee2f.this.playlist);
                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist was published, so the refresh spinner never stays on
                // after an expansion finishes.
                Shoutcastradio_1594226135_4c88b1ee2f.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for an unknown name, and only ERROR_EXPANDING stops the
                // spinner while other errors leave the UI unchanged.
                String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1594226135_4c88b1ee2f.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Decided in onCreate from the track type and file arrays; when true the playlist comes from
     * the manager service, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (dialog 2) should be shown; both of its buttons and its
     * cancel clear it, and it is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Field texts for the track info dialog, filled by showTrackInfo or the track info callback;
     * onPrepareDialog hides the heading, line and text of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) is up; saved as a
     * Parcelable so a recreated activity restarts the lookup, and cleared when it finishes or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so dialog cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because the stream info callback writes it; holds the last stream URL whose lookup
     * reported an error, so isDifferentFromLastHtml can skip asking that URL again.
     */
    volatile String lastBadHtml;
    /**
     * Instance-state keys for the track info dialog and its pending lookup.
     */
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_INFO = "GettingTrackInfo";
    private static final String SHOWING_INFO = "ShowingTrackInfo";
    private static final String TRACK_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594226135_4c88b1ee2f_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request codes: 1 to 3 serve both as the runtime permission request code and as the ringtone
     * type selector in requestRingtonePermission, and 50 identifies the return from the system
     * write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Receives the audio service's local broadcasts; every broadcast is ignored unless the
     * service's playlist is this activity's playlist, so playback started from another list does
     * not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                // Enum.valueOf throws if the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any blinking, and resets the seek bar and time to 0:00 for the new track.
                    case Preparing:
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.setTrackTitle(Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1594226135_4c88b1ee2f.this.updatePlayButtons(true);
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController != null && Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController.stop();
                            Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText("0:00");
                        break;
                    // Playing resyncs title, time and the progress poll through updatePlaybackUi,
                    // then makes sure the time text is visible and no longer blinking.
                    case Playing:
                        Shoutcastradio_1594226135_4c88b1ee2f.this.updatePlaybackUi();
                        Shoutcastradio_1594226135_4c88b1ee2f.this.updatePlayButtons(true);
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController != null && Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController.stop();
                            Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and blinks the time display until another state
                    // arrives.
                    case Paused:
                        Shoutcastradio_1594226135_4c88b1ee2f.this.updatePlayButtons(false);
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController.start();
                        }
                        break;
                    // The seek bar is looked up again here because onStop drops the cached
                    // reference.
                    case Stopped:
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar == null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar = (SeekBar)Shoutcastradio_1594226135_4c88b1ee2f.this.findViewById(R.id.seekbar);
                        }
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText("0:00");
                        Shoutcastradio_1594226135_4c88b1ee2f.this.updatePlayButtons(false);
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController != null && Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController.stop();
                            Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // so a "no track" message stays visible.
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.statusText != null && !Shoutcastradio_1594226135_4c88b1ee2f.this.statusText.equals(Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.no_track))) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's play or pause marker follows
                // the service.
                RecyclerView.Adapter recyclerCyclerAdapter = Shoutcastradio_1594226135_4c88b1ee2f.this.recyclerView.getAdapter();
                if (recyclerCyclerAdapter != null) {
                    recyclerCyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.no_track);
                }
                else if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null &&
                            Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Shoutcastradio_1594226135_4c88b1ee2f.this.statusText != null && !Shoutcastradio_1594226135_4c88b1ee2f.this.statusText.equals(Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Shoutcastradio_1594226135_4c88b1ee2f.this.setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.setTrackTitle(error);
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
     * Background pass over the playlist that brings the cache service's per-item records in line
     * with the files on storage and with what the audio service is playing; it returns whether any
     * record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked without both a playlist and a cache service; the result is then
            // false.
            boolean changed = false;
            if (Shoutcastradio_1594226135_4c88b1ee2f.this.playlist != null && Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService != null) {
                // When storage is unavailable checkFiles is false, so every pinned or downloaded
                // file counts as missing below.
                boolean checkFiles = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null) {
                    boolean trackMatches = false;
                    // When the service is not on this playlist the current item is
                    // AudioItem.empty(), so no row matches and no row is marked as playing.
                    boolean playing = Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.isSameAs(Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPlaylist());
                    AudioItem currentTrack = playing ? Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.size();
                    int index = 0;
                    // isCancelled is checked per item so onStop's cancel(true) ends the loop
                    // between items.
                    while (index < trackCount && !isCancelled()) {
                        AudioItem item = Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            trackMatches = item.matches(currentTrack);
                            if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.hasItem(uri)) {
                                CacheItem ci = Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.getItem(uri);
                                // A pinned item whose file is gone, or whose storage is
                                // unavailable, is unpinned.
                                if (ci.pinned) {
                                    boolean ok = checkFiles && Shoutcastradio_1594226135_4c88b1ee2f.this.cachedFileExists(ci.fileName);
                                    if (!ok) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = checkFiles && Shoutcastradio_1594226135_4c88b1ee2f.this.cachedFileExists(ci.fileName);
                                    if (stillCached) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // QUEUED items start downloading only with auto-download on, and
                                // only when downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !trackMatches) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record
                            // unchanged.
                            if (playing) {
                                if (trackMatches) {
                                    if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.isPlaying()) {
                                        CacheItem.CacheState state = Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemState(uri, state);
                                        changed = true;
                                    }
                                    else if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.isPaused()) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
                else {
                    int trackCount = Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < trackCount && !isCancelled()) {
                        AudioItem item = Shoutcastradio_1594226135_4c88b1ee2f.this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.hasItem(uri)) {
                                CacheItem ci = Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean ok = checkFiles && Shoutcastradio_1594226135_4c88b1ee2f.this.cachedFileExists(ci.fileName);
                                    if (!ok) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = checkFiles && Shoutcastradio_1594226135_4c88b1ee2f.this.cachedFileExists(ci.fileName);
                                    if (stillCached) {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                }
            }
            // The boolean is boxed into the Object result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled run never touches the list, and an unchanged run avoids a full redraw.
            if (!isCancelled() && changed && Shoutcastradio_1594226135_4c88b1ee2f.this.recyclerView != null) {
                RecyclerView.Adapter recyclerCyclerAdapter = Shoutcastradio_1594226135_4c88b1ee2f.this.recyclerView.getAdapter();
                if (recyclerCyclerAdapter != null) {
                    recyclerCyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False for a null or empty name or with no cache service; otherwise checks the file at the
     * path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist; when the service has no playlist
        // yet the new one is handed over directly at the end.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service is on some list other than this.playlist, it is updated only when
                // that list has the same identity as the new one; otherwise the method returns and
                // leaves the service playing its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the
                    // service's current item; otherwise the item is found in the new list, first
                    // by indexOf and then by URI. Example: the service is on a track with URI X at
                    // old index 4 and the new list has X at index 2, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list so that state is kept when
                // the list is saved.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no background color; the title color, -1 or not, is always passed on to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlHolder != null) {
                controlHolder.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    private void applyToolbarColors(int titleColor) {
        // With -1 the text color comes from the toolbar theme; if no toolbar theme is set,
        // toolbarTextColor keeps its previous value.
        if (titleColor == -1) {
            int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
                toolbarTextColor = titleColor;
            }
        }
        else {
            toolbarTextColor = titleColor;
        }

        toolbarTextColorAlt = toolbarTextColor;
        // The alternate tint is the theme's tint derived from the text color, or the text color
        // itself when no toolbar theme is set.
        int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            toolbarTextColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, tbTheme), toolbarTextColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN and the title and time text
        // recolored; views that cannot be found are skipped.
        ImageView imgView = (ImageView) this.findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) this.findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarTextColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarTextColor);
        }

        imgView = (ImageView) this.findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594226135_4c88b1ee2f_activity_title);

        // The controls stub is inflated before the buttons are looked up because play, pause and
        // stop come from radio_controls; NO_ID lets the inflated root keep the id from its layout.
        ViewStub mediaControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsView != null) {
            mediaControlsView.setLayoutResource(R.layout.radio_controls);
            mediaControlsView.setInflatedId(ViewStub.NO_ID);
            View inflatedView = mediaControlsView.inflate();
            if (inflatedView == null) mediaControlsView.setVisibility(View.GONE);
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }


        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is taken to exist in audio_main: it is used here without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Keeps an accent color already set and chooses a default station id only when it is -1.
        if (accentColor == -1) accentColor = StationNames.getDefaultId(this);

        boolean avoidPlaylistCheckForNow = false;
        // Restores the track info dialog state and status line; a saved pending item means a
        // lookup was running, so the saved-playlist load below is sent with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO);
            avoidPlaylistCheckForNow = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored here, though the branch below may recompute them.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // An "AutoPlayTrack" extra selects a track to start once playlist and service are both
            // ready; "fromNotification" turns off the default auto-play of track 0.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist source is chosen: an expandable list is requested
        // from the manager and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, while any other list is built here from four resource arrays and shown at
        // once.
        if (!Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_types, R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                loadSavedPlaylist((this.showingTrackInfo || avoidPlaylistCheckForNow) ? 0 : delayMillis);
            }
            else {
                // The expander gets the fixed asset path, the file, title, description and type
                // arrays, repeat OFF, the mode from getPlaylistMode, and this class's name as
                // owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594226135_4c88b1ee2f/radio_playlist_7";

                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_files,
                        R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_titles,
                        R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_descriptions,
                        R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_types);
                Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String id = getClass().getName();
                trackExpander.source = source;
                trackExpander.shuffleMode = playlistMode;
                trackExpander.repeatMode = repeatMode;
                trackExpander.ownerClassName = id;
                this.playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_types, R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)Shoutcastradio_1594226135_4c88b1ee2f.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored in screenRotation.
            this.screenRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the system write-settings screen is handled: if writing is now
        // allowed and a request is pending, it continues to the storage permission step; otherwise
        // the pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingRingtoneType != -1) {
                        requestRingtonePermission(this.pendingRequestType, this.pendingRingtoneType);
                    }
                }
                else {
                    this.pendingRequestType = -1;
                    this.pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only for a non-null URL that differs from the last URL whose lookup failed. Example:
     * lastBadHtml "u" and URL "u" gives false, so case 3 of onPrepareDialog shows the dialog with
     * empty metadata and no network lookup.
     */
    private boolean isDifferentFromLastHtml(String streamUrl) {
        boolean differentFromLastHtml = false;
        if (streamUrl != null && !streamUrl.equals(this.lastBadHtml)) {
            differentFromLastHtml = true;
        }
        return differentFromLastHtml;
    }

    /**
     * Records the request, then: storage permission missing with a rationale due shows a confirm
     * dialog whose OK starts the system request; missing without rationale requests directly; in
     * both cases the answer arrives in onRequestPermissionsResult keyed by requestType. With
     * permission already granted the sound is set now.
     */
    private void requestRingtonePermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingRingtoneType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is used as the request code, so
                                // onRequestPermissionsResult can pick the ringtone type.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594226135_4c88b1ee2f.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType = -1;
                                Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRingtoneType = -1;
                                break;
                            default:
                                Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType = -1;
                                Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType = -1;
                        Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // Maps the request type to the RingtoneManager type; other values do nothing, and the
        // pending request is cleared either way.
        switch (requestType) {
            case REQUEST_RINGTONE:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestType = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the user to confirm, then opens the system screen for changing this package's
     * write-settings access; the return lands in onActivityResult with REQUEST_WRITE_SETTINGS,
     * which resumes the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingRingtoneType = itemIndex;

        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        Shoutcastradio_1594226135_4c88b1ee2f.this.startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType = -1;
                        Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRingtoneType = -1;
                        break;
                    default:
                        Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType = -1;
                        Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRequestType = -1;
                Shoutcastradio_1594226135_4c88b1ee2f.this.pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean yes = true;
        // Before API 23 (M) there is no separate write-settings grant, so the answer is always
        // true there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            yes = Settings.System.canWrite(this);
        }
        return yes;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; with no TelephonyManager available the device
     * is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;
            }
        }

        return hasTelephony;
    }


    private static boolean isExternalStorageMounted() {
        String s = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(s);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a dismissed dialog
                                // is not shown again after recreation.
                                Shoutcastradio_1594226135_4c88b1ee2f.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Shoutcastradio_1594226135_4c88b1ee2f.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes dialog 3 so the next showDialog(3) builds a new one; with no
                        // task running the cancel changes nothing.
                        if (Shoutcastradio_1594226135_4c88b1ee2f.this.currentTask != null) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.currentTask.cancel(true);
                            Shoutcastradio_1594226135_4c88b1ee2f.this.currentTask = null;
                            Shoutcastradio_1594226135_4c88b1ee2f.this.pendingItem = null;
                            Shoutcastradio_1594226135_4c88b1ee2f.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Fills dialog 2 only while showingTrackInfo is set; each optional field shows its
                // heading, line and text when non-empty and hides all three otherwise, and an
                // empty title shows track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View view = this.trackInfoView;
                    TextView titleText = (TextView) view.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = this.trackInfoTitle == null || this.trackInfoTitle.length() == 0 ? this.getString(R.string.track_has_no_title) : this.trackInfoTitle;
                        titleText.setText(title);
                    }

                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);
                    TextView albumText = (TextView) view.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);
                    TextView yearText = (TextView) view.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Starting dialog 3 starts the lookup for pendingItem: live streams use
                // StreamInfoTask unless the URL is the last one that failed, other items use
                // AssetInfoTask for assets or UrlInfoTask otherwise.
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                                @Override
                                public final void onResolved(TrackMetadata metadata) {
                                    onTrackInfo(metadata, null);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    onTrackInfo(null, url);
                                }

                                // Both success and error end here; an error records the failing
                                // URL in lastBadHtml before the dialog is shown with null
                                // metadata.
                                public final void onTrackInfo(TrackMetadata metadata, String badHtml) {
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingItem = item;
                        // Non-stream results go to the separate loaded-callback class, which is
                        // given this activity and the item.
                        TrackInfoCallback callback = new Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.currentTask = task;
                            try {
                                String fileName = item.uri;
                                // Asset paths are prefixed with the playlist's folder when it has
                                // one. Example: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    fileName = this.playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the lookup state at once, then builds the dialog fields on the handler's thread:
     * dialog 3 is removed, the fields are set and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata md) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.removeDialog(3);
                    String shoutcast = "";
                    // The empty metadata is recognised by identity with TrackMetadata.empty();
                    // then, as with null, the title is just the item's title.
                    if (md == null || md == TrackMetadata.empty()) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoTitle = audioItem.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title is appended after two line separators, e.g.
                        // "Station" then a blank line then "Song".
                        if (md.getSongTitle().length() > 0) {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoTitle = audioItem.title + newLine + newLine + md.getSongTitle();
                        }
                        else {
                            Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline (status != 0 means online), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // from a formatted string resource.
                        shoutcast = Shoutcastradio_1594226135_4c88b1ee2f.this.getString(md.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine +
                                Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners)
                                + newLine +
                                Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.metadata_peak_listeners, md.peakListeners)
                                + newLine +
                                Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.metadata_max_listeners, md.maxListeners)
                                + newLine +
                                Shoutcastradio_1594226135_4c88b1ee2f.this.getString(R.string.metadata_bitrate, md.bitrate);
                    }
                    Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows; the description comes from the item and the scroll restarts at the
                    // top.
                    Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoArtist = "";
                    Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoAlbum = "";
                    Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoYear = "";
                    Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoDescription = audioItem.description;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.trackInfoScrollY = 0;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.showingTrackInfo = true;
                    Shoutcastradio_1594226135_4c88b1ee2f.this.showDialog(2);
                    Shoutcastradio_1594226135_4c88b1ee2f.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sends the manager a LOAD request for the playlist file with the given max age; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadSavedPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, playlistFilename);
        intent.putExtra(PLAYLIST_REFRESH_MAX_AGE_KEY, maxAge);
        this.startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Menu items are added with the playlist position as their item id and the action as their
        // group id; an id of -1 is left to the superclass.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound: without
                // write-settings access the settings request comes first, otherwise the storage
                // permission step; each runs only if its allowed flag is set.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(REQUEST_RINGTONE, menuItemIndex);
                        }
                        else {
                            this.requestWriteSettingsPermission(REQUEST_RINGTONE, menuItemIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, menuItemIndex);
                        }
                        else {
                            this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, menuItemIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(REQUEST_ALARM_SOUND, menuItemIndex);
                        }
                        else {
                            this.requestWriteSettingsPermission(REQUEST_ALARM_SOUND, menuItemIndex);
                        }
                    }
                    break;
                // Shares the row's now-playing text, or the station's "listening to" text when
                // that comes out empty; a missing item or playlist shows an error toast instead.
                case 4:
                    Intent intent = null;
                    if (this.shareAllowed) {
                        AudioItem audioItem;
                        if (this.playlist != null && (audioItem = this.playlist.getItem(menuItemIndex)) != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else if (Shoutcastradio_1594226135_4c88b1ee2f.this.playlist != null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Deletes the row's cached copy, directly through the bound cache service or by
                // starting it with a DELETE intent when unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                            else {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Downloads a downloadable, non-live row into the cache, by direct call or by a
                // DOWNLOAD intent with auto-play off.
                case 12:
                    AudioItem downloadItem;
                    if (this.playlist != null &&
                            (downloadItem = this.playlist.getItem(menuItemIndex)) != null &&
                            downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        final String fileName = downloadItem.uri;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadIfAbsent(fileName);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", fileName);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                // Downloads the row and then plays it: a PLAY PendingIntent for the audio service
                // carries the track index, player type, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the playlist, and it is handed to the cache
                // download with auto-play on.
                case 11:
                    AudioItem autoplayItem;
                    if (this.playlist != null &&
                            (autoplayItem = this.playlist.getItem(menuItemIndex)) != null &&
                            autoplayItem.isDownloadable() && !autoplayItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent from
                        // matching an earlier equal one, which flag 0 would reuse along with its
                        // old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = autoplayItem.title;
                        Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.createLoadIntent(this, playlistFilename);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(autoplayItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", autoplayItem.uri);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Shoutcastradio_1594226135_4c88b1ee2f.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stop and pause act only when the row is the current track of the playlist the
                // service is on; auto-resume is turned off first.
                case 17:
                    boolean currentOne = false;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        currentOne = this.playlist.isCurrentIndex(menuItemIndex);
                    }
                    if (currentOne) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 16:
                    boolean currentToPause = false;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        currentToPause = this.playlist.isCurrentIndex(menuItemIndex);
                    }
                    if (currentToPause) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                // Groups 14 and 15 both just play the row.
                case 14:
                case 15:
                    this.playTrackAt(menuItemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Resets the row's progress to 0 in the cache; if it is the service's current
                // track the service's playback is reset too, and the list is redrawn only when
                // something was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(menuItemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerCyclerAdapter = this.recyclerView.getAdapter();
                            if (recyclerCyclerAdapter != null) {
                                recyclerCyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Starts the track info lookup; showDialog(3) leads to onPrepareDialog, which runs
                // the task for pendingItem.
                case 6: {
                    AudioItem audioItem;
                    if (this.playlist != null && (audioItem = this.playlist.getItem(menuItemIndex)) != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup so its callback does not outlive the activity, and drops the
        // service reference.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Bound in onStart and playTrackAt; on connect the UI is resynced, the playlists are
     * reconciled and any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder service) {
            // The instance comes from the binder's serviceRef.get() and may be null; every use
            // below is guarded.
            Shoutcastradio_1594226135_4c88b1ee2f.this.audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            Shoutcastradio_1594226135_4c88b1ee2f.this.serviceBound = true;

            updatePlaybackUi();

            if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null && Shoutcastradio_1594226135_4c88b1ee2f.this.isPlayingCurrentPlaylist() && (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController != null) {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.blinkController.start();
                }

            }
            // A service with no or an empty playlist takes this one; if it already holds a
            // playlist with the same identity, the activity adopts the service's instance so both
            // share one object, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                if (boundPlaylist == null || boundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(boundPlaylist)) {
                    playlist = boundPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(boundPlaylist);
                    }
                }
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // An explicit auto-play track wins over the default; either starts only if the
                // service is stopped or paused on another list. Example: autoPlayTrack 3 with the
                // service paused on this list plays nothing, yet both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1594226135_4c88b1ee2f.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder service) {
            // The cache file is selected before the status file is loaded in the background.
            Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            Shoutcastradio_1594226135_4c88b1ee2f.this.cacheBound = true;

            Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.selectFile(Shoutcastradio_1594226135_4c88b1ee2f.cacheFilename);
            Shoutcastradio_1594226135_4c88b1ee2f.this.audioCacheService.loadInBackground(Shoutcastradio_1594226135_4c88b1ee2f.statusFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1594226135_4c88b1ee2f.this.cacheBound = false;
            Shoutcastradio_1594226135_4c88b1ee2f.this.cacheHolder = null;
        }
    };

    /**
     * Refreshes title, time and buttons only when the service is on this playlist; without a
     * current track the time reads 0:00.
     */
    private void updatePlaybackUi() {
        if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null && isPlayingCurrentPlaylist()) {
            if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.hasCurrentTrack()) {
                // The title is written only while no title view is cached, which is the case after
                // playTrackAt or onStop drop the reference.
                if (Shoutcastradio_1594226135_4c88b1ee2f.this.trackTitleView == null) {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.setTrackTitle(Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                // While playing, the one-second progress poll is started on the time view.
                if (audioService.isPlaying()) {
                    if (Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView != null) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

        if (this.shareVisible) {
            MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            optionsMenu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (this.refreshInProgress) startRefreshAnimation();
        }
        else {
            this.refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload rather than the framework
        // method.
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";

                // Prefers the service's now-playing text, leaving out no_track, plus the current
                // item's shareable URI; without a current service track it uses the playlist's
                // current item, and finally the station name.
                if (this.audioService != null && audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) text = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,  Shoutcastradio_1594226135_4c88b1ee2f.this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI when
     * shareable and wraps it in listening_to. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". Without a title the URI is used, or "" when that is empty
     * too.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
            else {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }

        String nowPlaying = getString(R.string.listening_to, title);
        return nowPlaying;
    }

    /**
     * True only when both service and playlist exist and the service's playlist has the same
     * identity as this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Looks the time view up lazily because onStop and rotation can leave it unset; with no view
     * the text is dropped.
     */
    private void setTimeText(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view can be found, so the text survives into saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (Shoutcastradio_1594226135_4c88b1ee2f.this.trackTitleView == null) {
            Shoutcastradio_1594226135_4c88b1ee2f.this.trackTitleView = (TextView)Shoutcastradio_1594226135_4c88b1ee2f.this.findViewById(R.id.track_title);
        }
        if (Shoutcastradio_1594226135_4c88b1ee2f.this.trackTitleView != null) {
            Shoutcastradio_1594226135_4c88b1ee2f.this.trackTitleView.setText(title);
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager == null) return;
        // Saves the first completely visible row, or 0 when none is, with the playlist's player
        // state name and current index; commit writes synchronously before onPause returns.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Unlike getPreferences, which is private to this activity class, this is a named file;
     * shuffle and repeat choices are stored there.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }


    private Playlist.ShuffleMode getPlaylistMode() {
        // Returns SEQUENTIAL, used as the shuffle mode for freshly loaded or built playlists and
        // as the starting point of the shuffle toggle when no playlist exists.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Created with the activity, so posted runnables run on its main thread; task callbacks use it
     * for dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * One reused toast, so a new message replaces the old one instead of queuing behind it.
     */
    private Toast toast = null;
    private int screenRotation = -1;
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

    /**
     * Each tick flips the time view between visible and invisible; it is started when paused and
     * stopped on play, stop and onStop, each time setting the view back to visible so it is never
     * left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView != null) {
                if (Shoutcastradio_1594226135_4c88b1ee2f.this.timeBlinkState) {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Shoutcastradio_1594226135_4c88b1ee2f.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Shoutcastradio_1594226135_4c88b1ee2f.this.timeBlinkState = !Shoutcastradio_1594226135_4c88b1ee2f.this.timeBlinkState;
            }
        }
    });
    private boolean timeBlinkState = false;

    /**
     * Reads the service position, updates seek bar and time (-1 shows 0:00), and reposts itself
     * one second later only while the service is playing, so the poll ends with playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null) {
                if (Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar != null) {
                    int seekPosition = Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar.setProgress(seekPosition);
                        Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar.setProgress(seekPosition);
                        Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.isPlaying()) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        Shoutcastradio_1594226135_4c88b1ee2f.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; back-out goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE" in
     * getPrefs; a non-empty message is shown as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (Shoutcastradio_1594226135_4c88b1ee2f.this.playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist object, stores it
     * under "PLAYLIST_MODE", and shows the optional toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (Shoutcastradio_1594226135_4c88b1ee2f.this.audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while playing and only when the service is on this playlist;
        // otherwise play is shown, so playback of another list never shows pause here.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as context and listeners; later calls
     * just swap the playlist, then the saved scroll row is restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594226135_4c88b1ee2f);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();

        // Same auto-play rule as on service connect; whichever of the two sees both playlist and
        // service first consumes the flags.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrent)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending) {
                boolean playingCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrent)) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void startRefreshAnimation() {
        // With a menu item the spinner is shown as its action view and the deferred flag cleared.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshInProgress = false;
        }
        else {
            // the menu is not ready yet; start once it has been created
            this.refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Publishes a skeleton playlist (path, AUTOMATIC source, modes, owner) through
     * setLoadedPlaylist, then sends EXPAND with the four resource array ids, the file name and
     * save-after-expanding; the result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs meanwhile.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594226135_4c88b1ee2f/radio_playlist_7";
        Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        String id = getClass().getName();
        expander.source = source;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = id;

        Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.setLoadedPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_files);
        managerIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_titles);
        managerIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_descriptions);
        managerIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594226135_4c88b1ee2f_track_types);
        managerIntent.putExtra(PLAYLIST_FILENAME_KEY, playlistFilename);
        managerIntent.putExtra(SAVE_AFTER_EXPANDING_KEY, true);

        this.startService(managerIntent);
        this.startRefreshAnimation();
    }

    /**
     * Builds the row menu only for a valid position; each entry uses the position as item id and
     * its action as group, which onContextItemSelected dispatches on. The ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and current track are saved whenever the activity leaves the foreground.
        savePlaylistState();
        this.wasPaused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The request code picks the ringtone type and pendingRingtoneType supplies the row; a denied
     * or empty result does nothing, and the pending request is cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the playlist is resynced with the manager: an EXPANDED status
        // expands again, a SAVED status reloads with the 24-hour max age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(delayMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        // Binds the audio service with the START action unless bound or binding, binds the cache
        // service unless bound, and registers each receiver only when its field is null; onStop
        // nulls them, so registrations never double.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(GETTING_INFO, this.pendingItem);
        }
        outState.putString(LAST_BAD_HTML, this.lastBadHtml);

        outState.putBoolean(SHOWING_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_YEAR, this.trackInfoYear);
        outState.putString(TRACK_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list on stop unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds and clears the flags; serviceBinding is cleared only here, when a connection
        // completed.
        if (serviceBound) {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so later code looks them up again, and the time view is left
        // visible with blinking and the spinner stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        this.blinkController.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast, and otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtoneFromItem(int menuItemIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        else if (this.playlist != null) {
            AudioItem item = (this.playlist.isValidIndex(menuItemIndex) ? this.playlist.getItem(menuItemIndex) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                else {
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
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

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, playlistFilename);
        // The playlist is published through the manager's static state before SAVE is sent, since
        // the intent itself carries only the file name.
        Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,  this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,  this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter recyclerCyclerAdapter = Shoutcastradio_1594226135_4c88b1ee2f.this.recyclerView.getAdapter();
                        if (recyclerCyclerAdapter != null) {
                            recyclerCyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Shoutcastradio_1594226135_4c88b1ee2f.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerCyclerAdapter = Shoutcastradio_1594226135_4c88b1ee2f.this.recyclerView.getAdapter();
                        if (recyclerCyclerAdapter != null) {
                            recyclerCyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode or, without
                // a playlist, getPlaylistMode.
                if (((this.playlist != null) ? this.playlist.shuffleMode : this.getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each;
                // with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter; with no adapter
     * item or no service nothing is sent, though the cursor has already moved.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem trackItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (this.audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The cached title view is dropped so updatePlaybackUi writes the new now-playing
                // text.
                this.trackTitleView = null;

                // If not bound yet, the same play intent is used to bind, and the connection
                // callback then refreshes the UI.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
}
