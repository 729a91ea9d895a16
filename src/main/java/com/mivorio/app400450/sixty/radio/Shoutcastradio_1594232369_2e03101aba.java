/*
 * Runs the radio station screen: it lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService, keeps download records in a bound AudioCacheService, and reacts to local
 * broadcasts from the audio service, the playlist manager service and the ringtone service. The
 * playlist either comes back from the playlist manager after a load or expand request, or is built
 * at once from resource arrays when it cannot be expanded. Button and menu actions become intents
 * started on AudioService. Its state broadcasts then update the title, elapsed time, seek bar and
 * play/pause buttons, but only while the service holds this activity's playlist. onStart binds the
 * services and registers receivers, and onStop undoes both, so the UI stays live only between
 * those calls. Track details use two managed dialogs: a progress dialog (id 3) that starts a
 * metadata task, and an info dialog (id 2) that shows its result.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is the click listener for the player buttons, and the item click and context menu
 * listener for its PlaylistAdapter rows, so the adapter passes row positions straight into
 * playTrack and onCreateContextMenu.
 */
public class Shoutcastradio_1594232369_2e03101aba extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    /**
     * Handles the audio service broadcasts registered in onStart: state changes, position ticks,
     * now playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            // Broadcasts about a playlist other than the one on screen must not touch these
            // controls. isPlaylistActive is also false while audioService is still null, so
            // anything broadcast before binding completes is dropped, and onServiceConnected
            // catches the UI up.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = data.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                data.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState, so the
                // service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here; the second null
                        // check covers a layout without one.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText holds the last title written by setTrackTitle; the title is
                        // blanked unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing already shows the pause button and resets progress to 0:00, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the elapsed time and starts the blinker, which toggles the time
                    // label until a later state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (labelBlinker != null)
                            labelBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each one can show its current playback
                // state; recyclerView is set in onCreate and assumed present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read the same SEEK_POSITION extra; the seek bar is moved only when
                // the layout has one, while the time text is always updated.
                int position = 0;
                if (seekBar != null) {
                    position = data.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = data.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = data.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // while the service is stopped and the title shows something other than "no
                // track", so a stopped player does not keep announcing a track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show "now playing" text while stopped.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String error = data.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED swap in the manager's playlist,
     * NOT_LOADED falls back to an expand, and an ERROR whose status is ERROR_EXPANDING hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one: true when the service has no list or plays this one. For
                // example, with the service on another station's list the new playlist is shown
                // but not handed over.
                boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The modes stored with the loaded list are overwritten: repeat is forced OFF and
                // shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager service passes the playlist through its static holder, not through
                // the broadcast intent.
                Playlist newPlaylist = Shoutcastradio_1594232369_2e03101aba_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the view is refreshed, and the result is
                    // written back through savePlaylist, which LOADED does and EXPANDED leaves to
                    // the manager's own save flag.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // The blinker is restarted because a Paused broadcast may have come and gone
                    // before this list was active, in which case the receiver ignored it.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (labelBlinker != null)
                            labelBlinker.start();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist exists yet, so it is built from the resource arrays through
                // an expand request.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1594232369_2e03101aba_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden on EXPANDED whether or not the manager returned a
                // playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = data.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws if the STATUS extra names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist, the files on disk and the
     * audio service's current track, returning a Boolean that says whether any record changed. The
     * activity field must be assigned before execute, because doInBackground reads it without a
     * null check. onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1594232369_2e03101aba activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean modified = false;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (list != null && activity.audioCacheService != null) {
                // caching decides whether a pinned record may stay pinned; queueing decides
                // whether QUEUED records are submitted again.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean queueing = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(), and
                    // the PLAYING and STREAMING records on this list are reset below, because
                    // sameList is false.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel in onStop stops it
                    // partway.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentTrack);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Correct broken states
                            if (cacheItem.pinned) {
                                if (!(caching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // state is read from the cacheItem fetched before the corrections
                            // above, not read back from the service.
                            CacheItem.CacheState state = cacheItem.state;
                            if (queueing && state == CacheItem.CacheState.QUEUED) {
                                // Queue the file again in case it was dropped.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrent)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The service's current item then gets the live state: STREAMING or
                        // PLAYING while it plays, PAUSED while paused, and no change while
                        // stopped.
                        if (sameList && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and DOWNLOADED corrections run,
                    // and playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Correct broken states
                            if (cacheItem.pinned) {
                                if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // A record that is already consistent skips the modified flag,
                                    // so the adapter is not refreshed for nothing.
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean; a cancelled task or a missing list
            // skips the redraw.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentActivityChecker themeChecker = new MivorioActivity.ParentActivityChecker();
    private static boolean initialState = true;
    /**
     * True while the track info dialog (id 2) is open; it is saved and restored, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is parcelled on save so a recreated activity knows
     * a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose info came back as bad data; isNewHtml then refuses it so
     * the next request shows the title without a network fetch. It is volatile because it is
     * written from the task's listener and read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate fills it from StationNames; the station name is used when a share has no
     * other text.
     */
    int fallbackTitleId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the sound kind passed to applyAsSound (1 ringtone, 2 notification, 3 alarm), reused as
     * the permission request code; -1 means no request is pending.
     */
    private int pendingTrackRequest = -1;
    /**
     * Holds the playlist index of the track waiting to become a sound; onRequestPermissionsResult
     * passes it to setAsRingtone.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * Tint applied to the player icons and texts by applyToolbarColor, which may replace this
     * starting value.
     */
    private int toolbarColorValue = -536870913;
    private int toolbarThemeColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested stops onStart and
     * playTrack from issuing a second bindService while one is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and are checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * True on a fresh launch not opened from a notification; track 0 is then played once, when
     * both the playlist and the service are available.
     */
    private boolean autoLoadPending;
    /**
     * Whether the playlist comes from the playlist manager. It decides if the refresh item stays,
     * if onStop saves the list and if onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * The list on screen. After onServiceConnected or syncServicePlaylist it can be the very
     * object the service plays, so index changes affect both.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Taken from the binder in onServiceConnected; null before that and after onDestroy, which
     * every caller checks.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private View trackInfoView;
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1; it is played once and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean labelVisibleToggle = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The receivers drop broadcasts while audioService is null, so the UI is brought up to
            // date as soon as the service arrives.
            updateNowPlayingUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (labelBlinker != null)
                    labelBlinker.start();
            }

            // If the service has no list or an empty one, it gets this one. If it has the same
            // list, its instance replaces ours and the adapter is pointed at it, so both share one
            // current index. A different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(newPlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over the fresh-launch
                // autoplay of track 0. Both are cleared so autoplay happens once. As in
                // refreshPlaylistView, it only plays when the service is stopped, or paused on
                // another playlist.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoLoadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private android.content.ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The service is pointed at its shared data file first, then loads this screen's own
            // cache file in the background.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594232369_2e03101aba" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the cache connection.
            cacheItemRef = null;
        }
    };
    private PlaylistLoader cacheItemRef;
    /**
     * Kept so onStop can cancel a running sync.
     */
    private CacheSyncTask cacheSyncTask;
    // Toggles the elapsed time label on and off while playback is paused.
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick applies labelVisibleToggle and then flips it, so successive ticks
                // alternate between visible and invisible.
                if (labelVisibleToggle) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelVisibleToggle = !labelVisibleToggle;
            }
        }
    });
    /**
     * Updates the seek bar and time once, then re-posts itself after 1000 ms only while the
     * service is playing, so pausing or stopping ends the loop without removing callbacks.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
            } else if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time label is updated, and the next tick is posted
                // through the label's own view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * statusText is kept even when no title view exists, because the receivers compare against it
     * and onSaveInstanceState persists it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The view is looked up lazily because onStop and the inflated controls stub can leave the
     * field null.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The blinker may stop on an invisible tick, so the label is forced back to visible; nothing
     * happens until the label has been found.
     */
    private void stopBlinking() {
        if (labelBlinker != null && timeCurrentView != null) {
            labelBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "radio_event"; callers use it only as an analytics marker and ignore the value.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * trackType is the sound kind (1 ringtone, 2 notification, 3 alarm) and trackPosition the
     * playlist index; both are stored first so a permission result can finish the job later.
     * Without storage permission it either shows a rationale or requests directly, using the kind
     * as request code. For example, kind 2 at index 5 with permission granted calls
     * setAsRingtone(5, TYPE_NOTIFICATION) and clears both pending values.
     */
    private void applyAsSound(int trackType, int trackPosition) {
        this.pendingTrackRequest = trackType;
        this.pendingRingtoneType = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener actionHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons: OK requests the permission with the
                        // stored kind as request code, and cancel or any other button clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingTrackRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1594232369_2e03101aba.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingTrackRequest);
                                break;
                            default:
                                pendingTrackRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, actionHandler, cancelHandler);
                return;
            }
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, trackType);
            return;
        }

        // A kind outside 1 to 3 does nothing but still clears the pending values.
        switch (trackType) {
            case 1:
                setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingTrackRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * One Toast is reused so fast toggles replace its text instead of queueing several; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A playing service counts as not playing when it holds
     * another list, so this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean open = playing;

        if (playing && !isPlaylistActive())
            open = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (open) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (open) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise the file must exist
     * at the path the cache service builds.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the last URL that returned bad data, so that stream is not queried
     * again until another URL fails.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The position is an adapter row and also the playlist index: the index is set on our list,
     * then the item is fetched through the adapter. Nothing is sent without an item or a service.
     * The service gets this list before the play intent so TRACK_INDEX refers to it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Shoutcastradio_1594232369_2e03101aba.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi write the new title on its
            // next run.
            trackTitleView = null;
            // An unbound service is bound with the same intent, and onServiceConnected refreshes
            // the UI; a bound one is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Acts only while the service plays this list. The title is written only when trackTitleView
     * is null, which happens after playTrack or onStop. While playing, progressUpdater is
     * scheduled 1000 ms later and keeps itself going.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Called from the metadata callbacks. The task and pending item are cleared first so a later
     * cancel cannot act on a finished fetch, and the dialog work is posted to uiHandler so it runs
     * on the main thread. The progress dialog (3) is removed before the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newShoutcast = "";
                    String newTitle = "";
                    String newArtist = "";
                    String newAlbum = "";
                    String newYear = "";

                    // TrackMetadata.empty() is compared by reference, as the marker for no
                    // metadata. With a song title, the title becomes the item title, a blank line
                    // and the song, for example "Morning Jazz", empty line, "Blue Train".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            newTitle = item.title + eol + eol + metadata.getSongTitle();
                        else
                            newTitle = item.title;
                        // A nonzero status shows the online text, zero the offline text, followed
                        // by the current and unique listeners, peak listeners, max listeners and
                        // bitrate, one per line.
                        newShoutcast = Shoutcastradio_1594232369_2e03101aba.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        newShoutcast += Shoutcastradio_1594232369_2e03101aba.this.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + eol;
                        newShoutcast += Shoutcastradio_1594232369_2e03101aba.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        newShoutcast += Shoutcastradio_1594232369_2e03101aba.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        newShoutcast += Shoutcastradio_1594232369_2e03101aba.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        newTitle = item.title;
                    }
                    trackInfoShoutcast = newShoutcast;
                    trackInfoTitle = newTitle;
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = newArtist;
                    trackInfoAlbum = newAlbum;
                    trackInfoYear = newYear;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener gets both buttons and tells them apart by the which argument; back
     * or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionHandler)
                .setNegativeButton(android.R.string.cancel, actionHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Sets the mode on our list and on the service's list, which may be the same object, then
     * persists it as PLAYLIST_MODE with a synchronous commit. A notice is shown only when the text
     * is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showNotice) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();
        if (pl != null)
            pl.shuffleMode = mode;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (showNotice != null && showNotice.length() > 0) {
            showToast(showNotice);
        }
    }

    /**
     * The service's mode changes through setRepeatMode rather than a field, and the value is
     * persisted as REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showNotice) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (showNotice != null && showNotice.length() > 0) {
            showToast(showNotice);
        }
    }

    /**
     * Reads the listIndex that savePlaybackState stored in this activity's private preferences,
     * defaulting to 0, and scrolls there.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int restoredIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(restoredIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                // If the service's list is neither our current list nor the same as the new one,
                // nothing is handed over and the service keeps its own list.
                if (!playing.matches(playlist)) {
                    if (!playing.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackNumber = playing.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item, then
                    // by URI. For example, index -1 and a current item whose URI sits at row 5 of
                    // the new list give trackNumber 5.
                    if (trackNumber == -1 || !AudioItem.areSame(playing.getItem(trackNumber), audioService.getCurrentItem())) {
                        // Try to match the current track by item, then by file name.
                        AudioItem currentFile = audioService.getCurrentItem();
                        if (currentFile != null) {
                            trackNumber = newPlaylist.indexOf(currentFile);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfUri(currentFile.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }

                    // An index the new list does not hold, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The new list takes the service's playback state, so redrawn rows match what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Puts a placeholder list, built with the fixed path and modes, in the manager's static
     * holder, then asks the manager to expand the resource arrays into the named JSON file and
     * save it. The spinner stays until EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1594232369_2e03101aba_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594232369_2e03101aba/" + "radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expanded = expander.build();

        Shoutcastradio_1594232369_2e03101aba_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594232369_2e03101aba_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594232369_2e03101aba_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594232369_2e03101aba_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594232369_2e03101aba_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232369_2e03101aba" + "_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON file, passing cacheMillis as the maximum age;
     * onCreate passes a day on a fresh start and 0 when track info is being restored. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long cacheMillis) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1594232369_2e03101aba_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232369_2e03101aba" + "_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll row.
     * Autoplay follows the same rules as onServiceConnected. With no service yet, no flag is
     * cleared, so the connection callback still performs it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_shoutcastradio_1594232369_2e03101aba));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoLoadPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending, autoLoadPending is already false and nothing is left
                // to clear.
                return;
            }
            autoLoadPending = false;
        }
    }

    /**
     * Checks run in order: external storage mounted, valid index and item, not a live stream, and
     * a phone radio when the kind is ringtone. Each failure shows its own toast. On success
     * SetRingtoneService is started with the item, folder and type, and it reports back by
     * broadcast.
     */
    private void setAsRingtone(int currentTrack, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(currentTrack))
                    item = playlist.getItem(currentTrack);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    // A device without a phone radio cannot use a track as its ringtone.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write settings permission is granted at install time, so only newer
        // devices need the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending kind and index, then asks for confirmation. OK opens the system write
     * settings page for this package with request code 50, and onActivityResult resumes from
     * there; any other outcome clears the pending values.
     */
    private void requestWriteSettingsPermission(int trackType, int trackPosition) {
        this.pendingTrackRequest = trackType;
        this.pendingRingtoneType = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener actionHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingTrackRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.app400450.sixty.radio");
                        intent.setData(uri);
                        Shoutcastradio_1594232369_2e03101aba.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingTrackRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, actionHandler, cancelHandler);
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound, a list exists and both describe the same playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Puts the progress layout in place of the refresh icon. Before the menu exists, only
     * progressWhenReady is set, and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL, so the fallback chain below is skipped and every caller
        // gets SEQUENTIAL.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getPlayerPreferences() {
        // Player preferences are shared through this fixed file name, unlike getPreferences, which
        // is private to this activity.
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1594232369_2e03101aba_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232369_2e03101aba" + "_playlist.json");
        // The static holder is set before the service starts, so the manager saves this exact
        // list.
        Shoutcastradio_1594232369_2e03101aba_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A color of -1 means use the text color of the theme's toolbar_theme attribute; when the
     * theme lacks it, the previous value stays. The result tints play, pause, stop, the title and
     * the time label. toolbarThemeColor gets the theme's tint derived from it.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorId));
                toolbarColorValue = color;
            }
        } else {
            toolbarColorValue = color;
        }
        toolbarThemeColor = toolbarColorValue;
        int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            toolbarThemeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorId), toolbarColorValue);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarColorValue);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(toolbarColorValue);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; otherwise the header falls back to a
                // generic title.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs a phone radio, since setAsRingtone refuses it
                // without one.
                if (hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594232369_2e03101aba_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write settings page. On return, the stored request
        // is retried through applyAsSound, which may still ask for storage permission; if the
        // setting was not granted, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingTrackRequest != -1 && pendingRingtoneType != -1)
                    applyAsSound(pendingTrackRequest, pendingRingtoneType);
            } else {
                pendingTrackRequest = -1;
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
     * Routes the player buttons to AudioService intents. The prev, next, shuffle and repeat ids
     * are handled here as well.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list before the play intent so the index refers to it;
                // with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Shoutcastradio_1594232369_2e03101aba.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Shoutcastradio_1594232369_2e03101aba.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Shoutcastradio_1594232369_2e03101aba.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, only our list's cursor moves, and the rows are
            // redrawn to show the new position.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Shoutcastradio_1594232369_2e03101aba.this,
                        audioService.getClass());
                startService(intent);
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
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Shoutcastradio_1594232369_2e03101aba.this,
                        audioService.getClass());
                startService(intent);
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
            // Toggles between SEQUENTIAL and SHUFFLE, reading the list's mode when there is one.
            Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
            // step.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemIndex);
                        if (info != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingItem = info;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download then play: the item is cached with a PendingIntent that
                            // later plays its index on AudioService. A nested PendingIntent
                            // reloads the playlist. Each gets its own IdGenerator request code,
                            // because PendingIntents that differ only in extras would otherwise be
                            // merged.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (list != null)
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", list.id);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1594232369_2e03101aba_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty())
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);

                            Intent playlistIntent = Shoutcastradio_1594232369_2e03101aba_PlaylistManager.createLoadIntent(
                                    this, "Shoutcastradio_1594232369_2e03101aba" + "_playlist.json");
                            PendingIntent playlistCallback = PendingIntent.getService(this, IdGenerator.next(),
                                    playlistIntent, 0);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", playlistCallback);
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                // With the cache service bound the download goes straight to it;
                                // otherwise a DOWNLOAD intent starts the service and carries the
                                // same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only: queued on the bound service if absent, or sent as a DOWNLOAD
                    // intent with autoplay off.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop (16, 17) act only when the row is the service's current track
                    // on this same list; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean sameTrack = sameList && playlist.isCurrentIndex(itemIndex);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Shoutcastradio_1594232369_2e03101aba.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean sameTrack = sameList && playlist.isCurrentIndex(itemIndex);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Shoutcastradio_1594232369_2e03101aba.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset: the current track on this list has its playback reset and its cached
                    // progress set to 0. Any other row only has its cached progress cleared, which
                    // needs the bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean sameTrack = sameList && playlist.isCurrentIndex(itemIndex);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes through the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 1:
                    // Sound kinds first need the write settings permission; applyAsSound then
                    // checks storage permission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            applyAsSound(1, itemIndex);
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            applyAsSound(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            applyAsSound(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        String message = "";
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null) {
                                // A description that comes back empty is replaced by the station
                                // name before the send intent is built.
                                message = describeNowPlaying(shareItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            StationNames.getName(this, fallbackTitleId));
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the share text: the title, followed by artist, album and year in parentheses when
     * present, then the URI when it is shareable, all wrapped in the listening_to string. For
     * example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)". An item without a
     * title uses its URI alone.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                String album = item.album;
                boolean hasAlbum = ( album != null && album.length() > 0 );
                String year = item.year;
                boolean hasYear = ( year != null && year.length() > 0 );
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are wired before the playlist is built, because
        // refreshPlaylistView needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594232369_2e03101aba_activity_title);

        // The player controls are inflated from a stub; NO_ID keeps the id from the inflated
        // layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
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
        // The layout must contain the recycler view; the code dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1)
            fallbackTitleId = StationNames.getDefaultId(this);

        // restoring becomes true when the info dialog was open or a fetch was pending, and then
        // the load below asks for a maximum age of 0.
        boolean restoring = false;
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is wanted only on a fresh launch that did not come from a
        // notification.
        autoLoadPending = ( savedInstanceState == null && ! fromNotification );

        // When the manager is already loading or expanding, no new request is made and its
        // broadcast is awaited.
        if (!Shoutcastradio_1594232369_2e03101aba_PlaylistManager.isLoadingOrExpanding( this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594232369_2e03101aba_track_types, R.array.Shoutcastradio_1594232369_2e03101aba_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // For example, a first launch asks for a file at most a day old, while a rotation
                // with the info dialog open asks with a maximum age of 0.
                requestPlaylistLoad(!showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build a non-expandable playlist from static track and description arrays.
                Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);
                baseExpander.path = "Shoutcastradio_1594232369_2e03101aba" + "/" + "radio_playlist_25";
                Playlist.PlaylistExpander expander = baseExpander.fromResources(this, R.array.Shoutcastradio_1594232369_2e03101aba_track_files,
                        R.array.Shoutcastradio_1594232369_2e03101aba_track_titles,
                        R.array.Shoutcastradio_1594232369_2e03101aba_track_descriptions,
                        R.array.Shoutcastradio_1594232369_2e03101aba_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // A non-expandable list is built synchronously and shown at once, with no round
                // trip through the manager.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // When restoring, the saved flags already hold these values; otherwise they are
            // computed from the resource arrays.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594232369_2e03101aba_track_types,
                        R.array.Shoutcastradio_1594232369_2e03101aba_track_files);
            // An expand already in progress gets its spinner back.
            if (Shoutcastradio_1594232369_2e03101aba_PlaylistManager.isExpanding( this)) {
                showRefreshAction();
            }
        }

        // volume keys should change the media volume.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Load advertisement
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // The current rotation is recorded when a display is available.
        if (d != null)
            displayRotation = d.getRotation();

        // -1 makes applyToolbarColor take the color from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so a later save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progbar = new ProgressDialog(Shoutcastradio_1594232369_2e03101aba.this);
                progbar.setMessage(getString(R.string.getting_track_info));
                progbar.setIndeterminate(true);
                progbar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch, forgets the item and removes the
                        // dialog, so the next request builds it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progbar;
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

        // The share item is forced into the action bar with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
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

        // Without a refreshable playlist the refresh item is removed and its reference dropped, so
        // showRefreshAction only records the request.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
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
        // A running fetch is cancelled so its callback cannot act on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share:
                String message = "";
                // Sharing prefers the service's now playing text, unless it is the "no track"
                // string, and appends the current item's URI when shareable. Otherwise the
                // playlist's current item is described, and the station name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, fallbackTitleId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Shoutcastradio_1594232369_2e03101aba.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and current track are saved on each pause, so restoreListIndex can put
        // them back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    View divider = null;
                    View label = null;
                    TextView detail = null;

                    label = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (detail != null) {
                            detail.setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (detail != null) {
                            detail.setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (detail != null) {
                            detail.setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (detail != null) {
                            detail.setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (detail != null) {
                            detail.setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog lays out its
                                // content; a direct scrollTo would be lost before measurement.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream unless the URL last returned bad data, in
                    // which case the title is shown without a fetch.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask.ResolveListener receiver = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Code -2 takes the exception path, which closes the spinner
                                    // without showing info; any other code marks the URL as bad
                                    // and shows the item's own title.
                                    if (code == -2) {
                                        onException(url, null);
                                    } else {
                                        onReceivedBadData(url);
                                    }
                                }

                                public void onReceivedBadData(String url) {
                                    lastBadHtml = url;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }

                                public void onCancelled() {
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Shoutcastradio_1594232369_2e03101aba.this.removeDialog(3);
                                            }
                                        });
                                    }
                                }

                                public void onException(String message, Throwable e) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Shoutcastradio_1594232369_2e03101aba.this.removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(receiver);
                            // The task is stored before execute so a cancel from the spinner can
                            // reach it.
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback receiver = new Shoutcastradio_1594232369_2e03101aba_TrackInfoDialogCallback(this, item);
                        // Asset items open a file descriptor under the playlist folder, if one is
                        // set; other items are queried by URL. A missing asset throws IOException,
                        // which closes the spinner.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            metadataTask = assetTask;
                            try {
                                String queryString = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    queryString = playlist.folder + "/" + item.uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(queryString)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Shoutcastradio_1594232369_2e03101aba.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlInfoTask urlTask = new UrlInfoTask(receiver);
                            metadataTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no item to fetch, the spinner is removed through a posted runnable, so
                    // the removal happens after the framework finishes showing it.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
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
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingTrackRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list resets the ads and refreshes it: an EXPANDED status
        // expands again, and a SAVED status loads with a day's maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594232369_2e03101aba_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( pendingItem != null )
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog when it is open; otherwise the last
        // stored value is kept but not written.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts the service with the START action and player type 3; bindRequested stops
        // a second bind while the first is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, Shoutcastradio_1594232369_2e03101aba.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop nulls them, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232369_2e03101aba.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the controls up to date in case the service is already bound and playing.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            if (!Shoutcastradio_1594232369_2e03101aba_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again later; the blinker stops with the time
        // label left visible.
        trackTitleView = null;
        seekBar = null;
        labelBlinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        // A primary color of -1 leaves the controls' background alone, and the theme color is
        // passed on for tinting.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null)
                linear.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
