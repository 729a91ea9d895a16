/*
 * Runs a radio and track-list screen that drives a separately running audio service and an audio
 * cache service. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of this. Playlists arrive either built straight from resource arrays or
 * through the playlist manager service, whose load and expand broadcasts replace the playlist
 * field and hand it to the audio service. Transport buttons, list taps and context-menu actions
 * mostly become intents sent to the audio or cache service. State broadcasts then flow back to
 * update the title, time, seek bar and play/pause buttons. Track-info lookups run as background
 * tasks behind a progress dialog and end in a details dialog whose contents survive recreation
 * through the saved instance state.
 */
package com.mivorio.app400450.sixty.radio;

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
 * Activity for one station list. The playlist field is this screen's copy; the audio service may
 * hold the same playlist, a different one or none. isPlaylistActive decides which of these cases
 * applies before UI updates or service commands are issued.
 */
public class Shoutcastradio_1594234275_3330790056 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the state, now-playing text, position, track-changed and error
     * actions, and unregistered in onStop. So it only reacts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's playlist, so another
            // playlist's playback does not drive these controls. isPlaylistActive also returns
            // false when audioService is null, which protects the dereferences below.
            if ( ! isPlaylistActive()) return;
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the state extra is missing and
                // IllegalArgumentException if it is not a constant name. The sender must always
                // include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button at once and resets the seek bar and time to
                    // zero, so the previous track's position does not linger while the new one
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // The blinker toggles the time view between visible and invisible.
                        // Stopping it may leave the view hidden, so visibility is forced back on
                        // right after.
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here. Without this, a
                        // Stopped broadcast arriving after a restart would leave the bar at its
                        // old position.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title showing the no-track string is kept, and any other title is
                        // blanked. For example, "Song A" becomes "" once playback stops.
                        if (statusText != null) {
                            if ( ! statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        // updateNowPlaying also schedules progressUpdater when the service reports
                        // playing. This is what restarts the once-a-second time updates after a
                        // resume.
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker, so the frozen time
                        // flashes until playback resumes or stops.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change because row content depends on the
                // service's state. trackList is assumed set, as onCreate assigns it.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts keep the seek bar and time label in step between
                // progressUpdater ticks. When the bar is gone, for instance after onStop, only the
                // label is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. Otherwise, when the
                // service is stopped and the title is not already the no-track string, the text is
                // blanked. For example, service stopped, status "Song A", incoming "Song B" gives
                // "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if ( ! statusText.equals(getString(R.string.no_track)) ) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ( ! "com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. Loaded and expanded both replace the
     * playlist and push it to the audio service. Not-loaded falls back to expanding from
     * resources, and errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares against
                // the old playlist. It is true when the service holds no playlist or holds the one
                // being replaced, and it can be true only when audioService was non-null.
                boolean activePlaylist = false;
                if (audioService != null) {
                    activePlaylist = audioService.getPlaylist() == null 
                        || audioService.getPlaylist().isSameAs(playlist);
                }
                // Repeat and shuffle modes are taken from the getters, not from the loaded file.
                // The loaded playlist therefore starts with OFF repeat and the getShuffleMode
                // value.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1594234275_3330790056_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync goes first so the loaded playlist's current index follows the
                    // service's current track before the adapter redraws it and before it is
                    // saved.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The newly loaded playlist, now carrying the service's index and the reset
                    // modes, is written back to the playlist file through the manager.
                    savePlaylist();
                    // audioService is non-null here because activePlaylist stays false when it is
                    // null at 178.
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the title and time are refreshed. If the service is paused on
                    // this playlist, the blinker restarts so the paused state remains visible.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so a fresh one is expanded from the
                // resource arrays. The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the loaded branch but skips savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean activePlaylist = false;
                if (audioService != null) {
                    activePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1594234275_3330790056_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was stored, so a failed
                // expansion does not leave the refresh action spinning.
                stopRefreshAnimation();
            } else if ( ! "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws IllegalArgumentException on a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING changes the UI here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ( ! "com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's per-item flags with this playlist, the cache settings and the
     * service's playback state on a background thread. doInBackground dereferences activity, so
     * that field must be assigned before execute. The result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1594234275_3330790056 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next sync.
                boolean keepCachedFlag = CacheSettings.isCacheEnabled();
                boolean autoDownloadFlag = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one. The samePlaylist checks at 299 and 305 also keep such rows
                    // from being treated as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop after the item in progress.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only while caching is enabled and its
                                // file still exists on disk. Otherwise it is unpinned, for example
                                // after the file was deleted outside the app.
                                if (cacheItem.pinned) {
                                    boolean keepItem = keepCachedFlag && activity.hasCachedFile(cacheItem.fileName);
                                    if ( ! keepItem ) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED item is pinned when it can be kept.
                                    // If it cannot, for example because caching is off, it drops
                                    // back to NONE, and either way the row changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepItem = keepCachedFlag && activity.hasCachedFile(cacheItem.fileName);
                                        if (keepItem) {
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts only for QUEUED items that are downloadable
                                // and not live streams. downloadIfAbsent leaves items alone whose
                                // file is already present.
                                if (autoDownloadFlag && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's mark is taken from the service: streaming, local
                            // playing or paused. A stopped service leaves the mark unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and download reconciliation runs.
                    // Playback marks cannot be checked against a current item here.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean keepItem = keepCachedFlag && activity.hasCachedFile(cacheItem.fileName);
                                    if ( ! keepItem ) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepItem = keepCachedFlag && activity.hasCachedFile(cacheItem.fileName);
                                        if (keepItem) {
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the unboxing below cannot meet null.
            Boolean updated = (Boolean)result;
            // The redraw is skipped after cancellation and when the list view is gone. The flags
            // were still written to the cache service either way.
            if (!isCancelled() && updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    static private MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    private static boolean enabled = true;

    /**
     * ~0 equals -1 and marks "not chosen yet". onCreate replaces it with the station default id,
     * which the share fallbacks pass to StationNames.getName.
     */
    int accentColor = ~0;

    /**
     * These hold a ringtone-type request and its track while a permission flow is pending; -1
     * means none. onActivityResult and onRequestPermissionsResult resume from them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private PlaylistLoader playlistCache;

    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarBackgroundColor;
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * audioServiceBound is set in onServiceConnected. serviceBindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current blink phase; the blinker runnable flips it on every tick.
     */
    private boolean titleBlinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread,
     * including ones posted from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * A single toast is reused so a new message replaces the text on screen instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent; -1 means none. It is consumed by
     * refreshTrackList or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    private boolean configRetained;
    /**
     * startRefreshAnimation can run before the options menu exists. It then sets
     * startProgressPending, and onCreateOptionsMenu starts the spinner once refreshMenuItem is
     * found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    private boolean autoStartPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * is then loaded, saved and refreshed through that service instead of being built in place.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are kept in fields and saved in onSaveInstanceState
     * so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata lookup failed, so a repeat request skips the
     * network call. It is volatile so a write from the task's error callback is seen by later
     * reads.
     */
    volatile String lastBadUrl;

    /**
     * Each tick flips the time label's visibility, making a paused time flash. Callers force the
     * label visible after stop because the last tick may have hidden it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the service position and reposts itself every 1000 ms while the service reports
     * playing, so the chain ends on its own once playback stops. A position of -1 shows "0:00",
     * and ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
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
     * The audio service binding does the initial UI sync, the playlist handoff and any pending
     * autoplay. These steps wait for the binding because each needs the service instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. Later steps still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlaylistActive())  {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one simply receives this screen's
                    // playlist, with auto-resume turned off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else {
                        // The service already holds a playlist; adopt it if it is the same one.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // The same playlist already in the service is adopted, service
                            // instance included. The activity and the service then share one
                            // object, and the adapter is pointed at it, so index and state changes
                            // show without copying.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Autoplay may start only from stopped, or from paused on another playlist.
                    // Playback already running on this playlist is never interrupted.
                    boolean canStart = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit track index wins over the generic start at track 0. Both
                    // requests are consumed even when canStart is false, so they fire at most once
                    // per launch.
                    if (autoPlayIndex >= 0) {
                        if (canStart) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoStartPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The stale audioService reference remains until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is selected before the background load starts, so the load reads the
            // file meant for this station's cache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594234275_3330790056_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader cache is dropped together with the cache service binding.
            playlistCache = null;
        }
    };

    /**
     * Returning from the system write-settings screen (request 50, started by
     * requestSettingsWrite). If permission is now granted, the stored ringtone request is retried
     * through saveAsSound, which may still ask for storage permission. Otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int SETTINGS_PERMISSION_REQUEST = 50;
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so the track index in
                // the intent refers to the same list. A null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself.
            // Otherwise only the local cursor moves and rows are redrawn, with no playback
            // started.
            if (isPlaylistActive()) {
                Intent allTracksIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(allTracksIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: service next when active, otherwise a MANUAL advance of the
            // local cursor. A missing playlist shows an error toast.
            if (isPlaylistActive()) {
                Intent allTracksIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(allTracksIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE. Without a playlist, the getter's
            // value decides the starting point.
            Playlist.ShuffleMode currentShuffleMode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.app400450.sixty.radio.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.app400450.sixty.radio.R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
            // mode is treated as OFF, so the first press selects ONE_TRACK.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.app400450.sixty.radio.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.app400450.sixty.radio.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.app400450.sixty.radio.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context menu items carry the action in their group id and the track position in their item
     * id; onCreateContextMenu adds groups 1, 2, 3, 4 and 6. logEvent marks the actions that count
     * as playback for the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        boolean logEvent = false;
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so the base activity handles it.
        if (trackIndex == -1) return super.onContextItemSelected(item);
        int itemId = item.getGroupId();
        switch (itemId) {
            case 1:
                if (ringtoneEnabled) {
                    // Groups 1 to 3 need the system write-settings permission first. When it is
                    // missing, requestSettingsWrite stores the request and onActivityResult
                    // resumes it, and saveAsSound then handles storage permission itself.
                    if (canWriteSettings()) {
                        saveAsSound(1, trackIndex);
                    } else {
                        requestSettingsWrite(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(2, trackIndex);
                    } else {
                        requestSettingsWrite(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(3, trackIndex);
                    } else {
                        requestSettingsWrite(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text comes from formatNowPlaying; an empty result falls
                            // back to a "listening to" line with the station name.
                            String subject = formatNowPlaying(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored for onPrepareDialog, which starts the metadata lookup
                        // when dialog 3 is shown.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download first, then autoplay. A play intent for this track is
                            // wrapped in a PendingIntent that the cache service can fire once the
                            // download finishes. The request code comes from IdGenerator so this
                            // PendingIntent does not reuse another one.
                            int autoplayRequestId = IdGenerator.next();
                            Playlist clonedPlaylist = playlist;
                            String title = audioItem.title;
                            Intent service = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (clonedPlaylist != null) {
                                service.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", clonedPlaylist.id);
                            }
                            service.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594234275_3330790056_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                service.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // station's playlist file. The service can then rebuild the playlist
                            // if it no longer holds it when autoplay fires.
                            Intent loadIntent = Shoutcastradio_1594234275_3330790056_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1594234275_3330790056_playlist.json");
                            service.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingService = PendingIntent.getService(this, autoplayRequestId, service, 0);
                            if (pendingService != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download, with the autoplay intent attached, is requested by
                                // starting the cache service with an intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingService);
                                } else {
                                    Intent dlService = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlService.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    dlService.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    dlService.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingService);
                                    startService(dlService);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Downloads without autoplay. The bound service path uses
                        // downloadIfAbsent, while the unbound path sends a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            Intent dlService;
                            if (audioCacheService == null) {
                                dlService = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlService.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                dlService.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(dlService);
                            } else {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play from cached
            case 15: // Play from streaming
                // Both play entries take the same path. Whether the cached copy or the stream is
                // used is left to the audio and cache services.
                playTrack(trackIndex);
                logEvent = true;
                break;
            case 16: // Pause selected item
                if (audioService != null && playlist != null) {
                    // Pause is sent only when this track is the current one in the playlist the
                    // service holds, so pausing a non-current row does nothing.
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylistActive) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17: // Stop selected item
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylistActive) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 18: // Reset playback progress
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Resetting the current track also rewinds the service. For other tracks, only
                    // the stored cache progress is zeroed, and that only with a bound cache
                    // service.
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylistActive) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent dlService;
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, otherwise through the direct call.
                        if (audioCacheService == null) {
                            dlService = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dlService.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                            startService(dlService);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }
        // Unknown groups are passed to the base class. Analytics runs only for handled actions
        // that set logEvent.
        if ( ! handled ) {
            handled = super.onContextItemSelected(item);
        } else if (logEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Shoutcastradio_1594234275_3330790056_activity_title);

        boolean showingInfo = false;
        boolean activitySwitched = false;
    	
        // The controls layout is swapped into the stub. setInflatedId(-1), which is View.NO_ID,
        // lets the inflated root keep the id from its own layout, so lookups such as
        // R.id.music_controls in onToolbarSwatchReady find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired to onClick here. updatePlayButtons looks them up again lazily if the
        // fields are null.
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

        // The recycler is used without a null check, so the content layout must contain
        // R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == ~0) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Restores the track-info dialog state, the last failed stream URI, the title text and the
        // refresh-action flags. A restored trackInfoItem means a lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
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
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An autoplay request from the intent applies only to a fresh launch. A recreated
            // activity ignores it so the same track does not restart on rotation.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            activitySwitched = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from the notification asks for playback of track 0 once
        // the service and playlist are both ready.
        if (savedInstanceState == null && ! activitySwitched) {
            autoStartPending = true;
        }

    	// When no load is already running, an expandable playlist is requested from the manager.
    	// Otherwise the playlist is built here from the resource arrays and shown at once.
    	if ( ! Shoutcastradio_1594234275_3330790056_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594234275_3330790056_track_types, R.array.Shoutcastradio_1594234275_3330790056_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 1000 * 60 * 60 * 24 = 86,400,000 ms lets a saved playlist up to
                // a day old be reused. While a track-info dialog is being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !showingInfo ? (1000 * 60 * 60 * 24) : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594234275_3330790056/radio_playlist_34";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this,
                                R.array.Shoutcastradio_1594234275_3330790056_track_files,
                                R.array.Shoutcastradio_1594234275_3330790056_track_titles,
                                R.array.Shoutcastradio_1594234275_3330790056_track_descriptions,
                                R.array.Shoutcastradio_1594234275_3330790056_track_types
                        );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // A load is already running and its result will arrive as a broadcast. Only the
            // refresh flags are set, and on a fresh launch the spinner is shown while expansion is
            // under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594234275_3330790056_track_types, R.array.Shoutcastradio_1594234275_3330790056_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Shoutcastradio_1594234275_3330790056_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme, since the
        // swatch callback has not supplied one yet.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows a spinner while they are fetched. Both are
     * filled or started in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner also cancels the lookup. removeDialog makes the next
                // showDialog(3) build a new dialog, so onPrepareDialog starts a fresh task.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action goes on the bar with its icon when shareMenuVisible is true; otherwise
        // the item is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Keeping its reference lets
        // startRefreshAnimation and stopRefreshAnimation swap its action view, and a spinner
        // requested earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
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
    public void onDestroy() {
        // Cancelling the lookup keeps its callback from posting dialogs after the activity is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a detached row, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen offers no jump to a current track; the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                // While the service has a current track, the share text is the "listening to" line
                // with the service's title plus a shareable URI. A title equal to the no-track
                // string is left out, so a URI-only text is possible.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is formatted instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        subject = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(share);
                handled = true;
                break;
            // Shuffle items leave handled false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one they pass to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the list can return to it after
                // the new playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Items this switch did not consume are offered to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so restoreScrollPosition can bring it back
        // after the list is rebuilt.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The contents come from the trackInfo fields, so a dialog restored after rotation
                // shows what was loaded before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows the no-title string instead of an empty
                        // line.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description follow the same rule:
                    // heading, rule line and text are shown together when the value is non-empty,
                    // and all three are hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descrLine = trackInfoView.findViewById(R.id.description_line);
                    TextView infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.VISIBLE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.GONE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the lookup that ends in dialog 2. Live streams use a stream
                // metadata task, assets read their file descriptor, and other items are fetched by
                // URL.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last lookup failed is not queried again; its details are
                        // shown with empty metadata.
                        if (isNotLastBadUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.ResolveListener infoCallback = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String message, int code) {
                                    // The failed URI is recorded before showing the fallback
                                    // details, so the next request for it skips the network.
                                    lastBadUrl = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback infoCallback = new Shoutcastradio_1594234275_3330790056_TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            infoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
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
                            UrlInfoTask urlInfoTask = new UrlInfoTask(infoCallback);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item was recorded, for example after cancellation, so the spinner is
                    // dismissed instead of hanging.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the type passed to saveAsSound. Type 3 maps to ringtone type 4, as
        // in saveAsSound and getTypeLabel. Denied results do nothing.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, so a later grant cannot replay an old
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes it from the manager: EXPANDED expands
        // again, and SAVED reloads the file with the one-day maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594234275_3330790056_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Set when the activity is recreated for a configuration change; onPause resets it.
        configRetained = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so reopening after rotation returns to
        // the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type preference is read on every start.
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;

        // The bind uses the START action and BIND_AUTO_CREATE, so the service is created if it is
        // not running. Setting serviceBindRequested first keeps a second onStart from binding
        // again before the callback.
        if (!audioServiceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so registrations stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            final String[] actions = {
                    "com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED",
                    "com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED",
                    "com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED",
                    "com.mivorio.app400450.sixty.radio.broadcast.ERROR"
            };

            // The filter is built from the first action, and the loop adds the rest.
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final String[] actions = {
                    "com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET",
                    "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR"
            };

            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final String[] actions = {
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.broadcast.ERROR"
            };

            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the title, time and buttons in line with the service before its broadcasts
        // arrive. It has effect only if the binding is already up.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving unless a save is already running.
        if (playlistExpandable) {
            if ( ! Shoutcastradio_1594234275_3330790056_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared on unbind, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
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

        // Cached views are cleared and found again lazily by setTitleText, setTimeText and the
        // Stopped broadcast handler.
        trackTitleView = null;
        seekBar = null;
        // The label is made visible after stopping the blinker, since the last tick may have
        // hidden it.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // -1 means no background color was found, so the controls strip keeps its background; the
        // text color is applied either way.
        if (background != -1) {
            toolbarBackgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColor(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request as pending, then ensures write-external-storage permission. With a
     * rationale due, the user first sees an explanation dialog. Otherwise the system request is
     * made with the type as request code, and onRequestPermissionsResult finishes the job.
     */
    private void
    saveAsSound(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, so it matches the type stored at the start of
                                // saveAsSound.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594234275_3330790056.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                        public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            // Without permission this returns here; the save continues from
            // onRequestPermissionsResult.
            return;
        }

        // Context-menu types 1, 2 and 3 become ringtone types 1, 2 and 4. Other types save
        // nothing.
        switch (type) {
        case 1:
            saveTrackAs(trackIndex, 1);
            break;
        case 2:
            saveTrackAs(trackIndex, 2);
            break;
        case 3:
            saveTrackAs(trackIndex, 4);
            break;
        default:
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void
    expandPlaylist() {
        // Seeds the manager with an empty playlist built from the path and modes, then asks it to
        // fill that playlist from the resource arrays and save it to the playlist file. The result
        // comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1594234275_3330790056_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594234275_3330790056/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594234275_3330790056_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594234275_3330790056_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594234275_3330790056_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594234275_3330790056_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594234275_3330790056_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594234275_3330790056_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences
    getPlayerPreferences() {
        // Shared preferences file for the player modes, written by setShuffleMode and
        // setRepeatMode.
        SharedPreferences settings = getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    private Playlist.ShuffleMode
    getShuffleMode() {
        // Callers receive SEQUENTIAL, which becomes the shuffle mode of every playlist built or
        // loaded by this activity.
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

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True when this screen's playlist is the one the service holds. Most UI sync and service
     * commands depend on this test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds a playlist other than this screen's, the target's current
                // index is set to the service's current track, so the list highlights what is
                // really playing.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is neither this screen's nor the same list as the
                    // target is left alone; nothing is handed to the service.
                    if (!servicePlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the target, first by
                    // identity and then by URI. For example, the same stream listed at a new
                    // position is found by its URI.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = targetPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = targetPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the target's current index
                    // unchanged.
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // The target takes the service's playback state so rows and saved state reflect
                // it.
                targetPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean hasCachedFile(String filename) {
        // True only for a non-empty name whose file exists at the path the cache service reports.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void loadPlaylist(long expiredMilliseconds) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1594234275_3330790056_PlaylistManager.class);
        // The manager reuses the saved file if it is younger than expiredMilliseconds. Otherwise
        // it answers with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594234275_3330790056_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMilliseconds);
        startService(intent);
    }

    private void refreshTrackList() {
        if (trackList == null) return;

        // The adapter is created on the first call; later calls swap its playlist so the list
        // keeps its adapter.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1594234275_3330790056));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay fires only when the service is stopped, or paused on a different playlist. The
        // requested index is consumed either way. With no service yet, the flags are left alone so
        // onServiceConnected can act on them.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (autoStartPending) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending this returns before the flag reset;
                    // autoStartPending is already false in that case.
                    return;
                }
                autoStartPending = false;
            }
        }
    }

    private void restoreScrollPosition() {
        int listIndex = 0;
        // Reads the first fully visible row stored by saveListState in this activity's own
        // preferences file, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0. Player state
            // and current track are saved with it, and commit writes them synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyToolbarColor(int toolbarColor) {
        // -1 asks for the theme's text color. If the theme attribute is missing, the previous
        // toolbarColor stays.
        if (toolbarColor == -1) {
            Context context = this;
            int theme = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);
            if (theme != 0) {
                int device = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(context, theme));
                toolbarColor = device;
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // toolbarTextColor defaults to toolbarColor and is replaced by the theme's tint for it
        // when the toolbar theme exists.
        toolbarTextColor = this.toolbarColor;
        Context context = this;
        int theme = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(context, theme), this.toolbarColor);
        }

        // The play, pause and stop icons and the title and time text all use toolbarColor, so the
        // controls strip matches the toolbar.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void
    saveTrackAs(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        // A ringtone file needs mounted external storage. Each failure gets its own toast naming
        // the requested type through getTypeLabel.
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become sound files, so they are refused with a message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneInfo = isPhoneAvailable();
                        // Only a ringtone needs telephony. Notification and alarm sounds are also
                        // allowed on devices without a phone.
                        if (phoneInfo || ringtoneType != 1) {
                            // The item, its playlist folder and the type go to SetRingtoneService,
                            // which does the file work.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean
    isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean
    canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void
    requestSettingsWrite(final int requestType, int trackIndex) {
        // The request is stored before the dialog, so onActivityResult can resume it after the
        // settings screen returns with request code 50.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void
    showPermissionDialog(String messageString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument, so
        // the positive and negative branches in the callers must both be handled.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageString)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private void
    setTitleText(String text) {
        // statusText is kept even when the view is missing, because onSaveInstanceState stores it
        // and the broadcast handler compares against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index moves even if no track is found below, so the
            // highlighted row can change without playback.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The track is taken from the adapter. Without an adapter, or when no item exists at that
        // index, no play intent is sent.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes updateNowPlaying set the title again,
                // because it writes the title only when this reference is null.
                trackTitleView = null;
                // If the connection dropped, the play intent is also used to bind, and
                // onServiceConnected then does the UI sync.
                if (!audioServiceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1594234275_3330790056_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594234275_3330790056_playlist.json");
        // The manager saves the playlist it holds, so the current one is handed over before the
        // SAVE intent.
        Shoutcastradio_1594234275_3330790056_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called from lookup callbacks. The task fields are cleared at once, and the dialog swap is
     * posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // With metadata, the title shows the item title and then the current song
                    // after a blank line, for example "Station" + lineSep + lineSep + "Song". The
                    // stream info block lists status, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + metadata.getSongTitle() :
                                item.title;
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so old values from a previous item are
                    // not shown; those sections hide because they are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadUrl(String url) {
        // A null URL also returns false, so a null stream URI skips the lookup.
        if (url == null || url.equals(lastBadUrl)) return false;
        return true;
    }

    private void showToast(String text) {
        // Empty text is ignored. The toast is created once with empty text and reused.
        if (text != null && text.length() > 0){
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Yields "radio_event": "Radio" lower-cased plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The mode is set on this playlist and on the service's playlist, which may be the same
        // object, so playback follows at once. It is also stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Repeat goes through the service setter and is also set on this playlist, then stored
        // under REPEAT_MODE. The toast is shown only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private String getTypeLabel(int type) {
        // Accepts ringtone types 1, 2 and 4; callers map menu type 3 to 4 first. Any other value
        // throws IllegalArgumentException.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available. PHONE_TYPE_NONE, for example on a tablet
        // without telephony, counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Without the menu item the spinner is deferred through startProgressPending, and
        // onCreateOptionsMenu starts it later.
        boolean deferProgress = refreshMenuItem == null;
        if (!deferProgress) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressPending = deferProgress;
    }

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the normal refresh icon. The pending flag is reset
        // so a later menu build does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    private void updateNowPlaying() {
        if (audioService != null) {
            // Nothing changes unless the service holds this playlist, so another playlist's state
            // never reaches these controls.
            if (isPlaylistActive()) {
                if (audioService.hasCurrentTrack()) {
                    // The title comes from the service only when the cached view reference was
                    // cleared, as onStop and playTrack do.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    // progressUpdater runs one second from now and keeps rescheduling itself while
                    // playing. Repeated calls here can start extra chains.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while this playlist is the active one and playing; otherwise play is
        // shown. The two buttons are never visible together.
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String formatNowPlaying(AudioItem currentItem) {
        // Builds share text from the item fields. For example, title "T" with album "A" and year
        // "Y" gives "T (A, Y)", and "T" with artist "R" only gives "T (R)". A shareable URI is
        // appended after a space. Without a title, the URI alone is used. The result is wrapped in
        // the "listening to" string.
        String subject = "";
        if (currentItem != null) {
            String currentTitle = currentItem.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    subject = currentTitle + " (";
                    if (hasAlbum) {
                        subject += album;
                        if (hasArtist) {
                            subject += ", " + artist;
                        }
                        if (hasYear) {
                            subject += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            subject += artist;
                            if (hasYear) {
                                subject += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                subject += year;
                            }
                        }
                    }
                    subject += ")";
                } else {
                    subject = currentTitle;
                }
                if (currentItem.hasShareableUri()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += currentItem.uri;
                }
            } else {
                String shareUri = currentItem.uri;
                if (shareUri != null && shareUri.length() > 0) {
                    subject = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, subject);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports this screen under its activity title resource.
        return getString(R.string.Shoutcastradio_1594234275_3330790056_activity_title);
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
        // Names of activities that may be this screen's parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides whether the parent can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in saveTrackAs.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
