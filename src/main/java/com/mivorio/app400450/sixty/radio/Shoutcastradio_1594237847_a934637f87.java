/*
 * Runs a radio-station playlist screen. It binds to an audio playback service and an audio cache
 * service, has a separate playlist manager service load or build the track list, and mirrors
 * playback state into the play/pause buttons, track title, elapsed time and list rows. Commands go
 * out as intents started on those services. Results come back through three local broadcast
 * receivers that onStart registers and onStop unregisters. The playlist field is shared by the
 * receivers, the service connection and the list adapter, and it is swapped for the service's own
 * instance when both describe the same list.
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
 * An activity for playing audio.
 */
public class Shoutcastradio_1594237847_a934637f87 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static helper used by isParentReachable, which asks it whether a parent activity can be
     * reached for the "material" key.
     */
    private static ParentActivityChecker themeHelper = new ParentActivityChecker();

    private static boolean defaultEnabled = true;

    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate, reset to 0 by showTrackInfo for each new track, and applied through a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. onPrepareDialog hides a section's heading, divider and
     * text whenever its string is null or empty. showTrackInfo sets the title, the stream details
     * in trackInfoShoutcast and the description, and blanks artist, album and year. All six are
     * saved and restored, so the dialog shows the same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the load. showTrackInfo, a cancelled progress
     * dialog and onDestroy clear it. It is saved as a parcelable so a rotation during the fetch
     * restarts the load for the same item.
     */
    AudioItem pendingItem;
    /**
     * Background task that fetches track info. It is kept so the progress dialog's cancel listener
     * and onDestroy can cancel it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask loadTask;
    /**
     * Stream URL compared in hasNewHtml; when a live stream's URL equals it, onPrepareDialog shows
     * empty metadata instead of starting a network fetch. It is persisted under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track-type and track-file resource arrays allow expansion. It decides whether
     * onCreate goes through the playlist manager or builds the list directly, whether onRestart
     * reloads, and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;

    // Automatically start playing when the activity starts
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    // A list view for the playlist's tracks
    protected RecyclerView recyclerView;
    /**
     * Linear layout for the track list. restoreListPosition and savePlaylistState use it to move
     * and record the first visible row under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;

    // Whether the refresh spinner should be shown once the menu item exists
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and survives rotation through the saved state.
     */
    private boolean refreshActionVisible;

    // Whether the track info dialog is showing
    boolean trackInfoShowing;

    // The playlist (also kept in the audio service)
    private Playlist playlist;

    // A pending playlist load task
    private PlaylistLoader pendingTask;

    /**
     * -1 means no value yet; onCreate replaces it with StationNames.getDefaultId. It is also
     * passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;

    // Color for the music control background
    private int controlsColor;

    /**
     * Looked up lazily, and only by the Stopped branch of the audio receiver. While it is null,
     * position updates change only the time text.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both hold -1 when no set-as-sound request is pending. They carry the request type and track
     * across the write-settings screen and the storage permission dialog until onActivityResult or
     * onRequestPermissionsResult finishes it. Each decline, cancel or completion path resets both
     * to -1.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Reused toast for short messages
    private Toast toast = null;

    /**
     * ARGB colours with alpha 0xdf over white. applyToolbarTheme replaces themeColor with the
     * theme or accent colour and derives toolbarTextColor from it.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    // Service connections
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection callback arrives. bindRequested covers the
     * gap between calling bindService and that callback, so onStart does not bind twice. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Used for setting the ringtone or notification sound
    private boolean ringtoneAllowed = false;
    /**
     * Each flag decides both whether onCreateContextMenu adds the matching entry and whether
     * onContextItemSelected acts on it, so an entry can't be handled without its flag being set.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Show the share action?
    private boolean showShareAction = true;

    // Local and service broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * only when it is null, and onStop unregisters it and sets it back to null, so each start/stop
     * pair registers it once.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across rotation. The receiver compares it with the no_track string to decide
     * whether to blank the title when playback stops.
     */
    private String statusText;
    /**
     * Phase of the time-text blink. The blink runnable reads it to pick the visibility and then
     * flips it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Cancelled and dropped in onStop so a running sync stops touching the cache service once it
     * has been unbound.
     */
    private CacheSyncTask cacheSyncTask;

    // Handler for opening dialogs, etc.
    private final Handler handler = new Handler();

    // Used to detect device rotation
    private int displayRotation = -1;

    // Auto-play the specified track when the activity starts
    private int autoPlayTrack = -1;

    // Connection to the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the playback service is bound. It refreshes the UI, reconciles the activity's
        // playlist with the service's, and starts any requested auto-play. refreshPlaylistView
        // runs the same auto-play checks and clears the same flags, so whichever of "service
        // bound" and "playlist loaded" happens last starts playback, and only once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef, and the checks below test
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called first so the title, time and buttons show the service's current state right
            // after binding. It returns early unless the service holds this playlist.
            updateNowPlaying();
            // A paused state may have been broadcast before the receiver or binding existed, so
            // blinking is resumed here from the service's current state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Check if we have the same playlist or not
            if (playlist != null && audioService != null) {
                // Three outcomes. If the service holds a non-empty list that isSameAs ours, the
                // activity and adapter adopt the service's instance so both see the same indexes.
                // If the service holds nothing, ours is registered. If the service holds a
                // different non-empty list, neither side changes.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // We match, but our list is a different instance, so use the service's
                        playlist = serviceList;
                        // Player type 3 is what this activity sets on the service, and sends as
                        // PLAYER_TYPE, whenever it hands over a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    // We have no list in our service, so just register it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // If we should auto-play, do so
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launching intent wins over autoPlayOnStart. Playback
                // starts only when the service is stopped, or paused on another list. For example,
                // if the service is paused on this same list, nothing restarts, but both flags are
                // still cleared so a later rebind can't replay.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returns so the autoPlayOnStart branch below can't start track 0 as well.
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for the cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service. On connect it points the service at the shared cache file
     * and then has it load this activity's own cache file in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Load the cache
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadInBackground("Shoutcastradio_1594237847_a934637f87_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped along with the binding.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Turns playback service broadcasts into UI updates: play/pause buttons, title, elapsed time,
     * blink and list rows. It ignores every broadcast while the service is playing some other
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * When the service is dealing with another playlist, its broadcasts don't concern us,
         * so check whether we have the same playlist before processing any broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the STATE extra to be an exact PlaybackState constant name; a
                // missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading. The service's now-playing text becomes the title,
                    // the pause button shows, and progress and time reset to zero. Blinking stops
                    // and the time is forced visible, because the blink may have left it hidden.
                    case Preparing:
                        // Set the current time text view and progress bar as defaults
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The progress bar is looked up here because nothing else assigns it after
                    // onStop drops it.
                    case Stopped:
                        // Clear the progress bar and stop blinking
                        if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)  {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the no_track text. For example,
                        // a station name is cleared to "", while "no track" is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updateNowPlaying restarts the once-a-second progress polling and sets the
                    // title if the title view was dropped.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button returns and the elapsed time starts blinking until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar
                if (progressBar != null) {
                    // The same seek value sets the bar position and, formatted by TimeFormatter,
                    // the time text.
                    int seekPos = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the new title and update the UI
                String nameValue = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // A non-empty title is blanked while the service is stopped, unless the current
                // title is already the no_track text. A null or empty title is replaced by
                // no_track.
                if (nameValue != null && nameValue.length() != 0) {
                    // Clear the title while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nameValue = "";
                } else {
                    nameValue = getString(R.string.no_track);
                }
                setTrackTitle(nameValue);
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title and is recorded in statusText.
                String error = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Synchronize the cache with the play status
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity. It must be set before execute, because doInBackground reads its fields
         * without a null check.
         */
        Shoutcastradio_1594237847_a934637f87 activity;

        /**
         * Reconciles the cache service's per-URL records with the playlist and returns whether
         * anything was changed. Pinned items stay pinned only while caching is enabled and their
         * file still exists. Downloaded, unpinned items are pinned if the file exists, or reset to
         * NONE if not. With the playback service present it also marks the current item STREAMING,
         * PLAYING or PAUSED and turns stale playing marks into STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Inside this branch one of the two is null, so the expression is false and
            // onPostExecute does nothing.
            if (activity.playlist == null || activity.cacheService == null)
                return activity.playlist != null && activity.cacheService != null;

            // Both settings are read once per run, so a change while the task runs takes effect on
            // the next run.
            boolean settingCachePinned = CacheSettings.isCacheEnabled();
            boolean caching = CacheSettings.isAutoDownloadEnabled();

            boolean anyChanged = false;
            if (activity.audioService != null) {
                // For each item in playlist, check if we have it in our cache
                boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another list, an empty item stands in for the current
                // one, so no track here is treated as playing.
                AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    boolean isPlaying = item.matches(currentItem);

                    if (activity.cacheService.hasItem(url)) {
                        boolean wasPinned;
                        boolean stillPinned;
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // Worked case: with caching disabled, stillPinned is false for every
                        // pinned item, so each one is unpinned, and every downloaded, unpinned
                        // item is reset to NONE.
                        if (cacheItem.pinned) {
                            stillPinned = settingCachePinned ? Shoutcastradio_1594237847_a934637f87.isCachedFile(activity, cacheItem.fileName) : false;
                            if (!stillPinned) {
                                activity.cacheService.setItemPinned(url, false);
                                anyChanged = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                wasPinned = settingCachePinned ? Shoutcastradio_1594237847_a934637f87.isCachedFile(activity, cacheItem.fileName) : false;
                                if (wasPinned) {
                                    activity.cacheService.setItemPinned(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are downloaded only when auto-download is on and the item
                        // is downloadable and not a live stream. An item still marked PLAYING or
                        // STREAMING that isn't the service's current item is set to STOPPED.
                        if (caching && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadIfAbsent(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentList || !isPlaying) {
                                // Not the current item, but still marked as playing, so mark it stopped
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                    }

                    // The current item's cache state follows the service. If the service is
                    // neither playing nor paused, continue leaves that record untouched and
                    // anyChanged unset.
                    if (isCurrentList && isPlaying) {
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!activity.audioService.isPaused()) continue;
                            state = CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setItemState(url, state);
                        anyChanged = true;
                    }
                }
            } else {
                // For each item in playlist, check if we have it in our cache
                int trackCount = activity.playlist.size();
                // Without the playback service only the pin reconciliation runs. The continue
                // statements skip items that need no change, so anyChanged is set only when a
                // cache call was made.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;

                    if (activity.cacheService.hasItem(url)) {
                        boolean wasPinned;
                        boolean stillPinned;
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.pinned) {
                            stillPinned = settingCachePinned ? Shoutcastradio_1594237847_a934637f87.isCachedFile(activity, cacheItem.fileName) : false;
                            if (stillPinned) continue;
                            activity.cacheService.setItemPinned(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            wasPinned = settingCachePinned ? Shoutcastradio_1594237847_a934637f87.isCachedFile(activity, cacheItem.fileName) : false;
                            if (wasPinned) {
                                activity.cacheService.setItemPinned(url, true);
                            } else {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        anyChanged = true;
                    }
                }
            }
            return anyChanged;
        }

        /**
         * doInBackground returns a Boolean on every path, so the cast holds. The list is redrawn
         * only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean anyChanged = (Boolean)o;

            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // Blink the time indicator
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the time text when titleBlinkOn is true and hides it otherwise, then
        // flips the flag, so successive ticks alternate. Because a stop can land on a hidden tick,
        // every caller that stops the timer also forces the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Change the visibility
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

                // Toggle the blink state
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position and updates the bar and time text. It reposts itself every 1000
     * ms only while the service reports playing, so it ends by itself after a pause or stop. A
     * position of -1 is treated as unknown and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        progressBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Schedule again while the service is playing
                    if (audioService.isPlaying()) progressBar.postDelayed(this, 1000);
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTime("0:00");
                    }

                    // Schedule again while the service is playing
                    if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    // Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. A loaded or expanded list replaces the activity's
         * playlist; repeat is reset to OFF and shuffle taken from getPlaylistMode. If the saved
         * list can't be loaded, expansion from resources starts. Expansion errors clear the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service has no playlist or ours, in which case it gets the new one
                boolean needsOverride = true;
                // && binds tighter than ||. Cases: no service gives false; a service with no
                // playlist gives true; a service holding a list that isSameAs ours gives true; a
                // service holding another list gives false. It is computed before playlist is
                // replaced, so it compares against the old list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsOverride = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Shoutcastradio_1594237847_a934637f87_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and player state into the new list
                    // and registers the list, before the adapter is refreshed.
                    moveCurrentTrackTo(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is written back through the manager.
                    savePlaylistFile();

                    if (needsOverride) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // Resumes blinking if the service was already paused on this list before the
                    // load finished.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't load the saved playlist, so expand it from resources
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without an explicit save, because
                // expandPlaylist asks the manager to save after expanding. The spinner is hidden
                // even when no list came back.
                boolean needsOverride = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsOverride = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Shoutcastradio_1594237847_a934637f87_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    moveCurrentTrackTo(playlist);
                    refreshPlaylistView();

                    if (needsOverride) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names must match PlaylistStatus constants; only ERROR_EXPANDING changes
                // the UI, by clearing the spinner.
                String statusValue = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusValue == null) return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    // Show the indeterminate progress spinner in the Options menu
    private void showRefreshSpinner() {
        // If the menu hasn't been built yet, the request is kept in progressPending.
        // onCreateOptionsMenu calls this again when the flag is set, and the flag survives
        // rotation through the saved state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // Set the pending flag so we can show it once the menu item exists
            progressPending = true;
        }
    }

    // Remove the indeterminate progress spinner
    private void hideRefreshSpinner() {
        // Clears the pending flag too, so a later menu build doesn't bring the spinner back.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    // Start loading the saved playlist
    private void loadPlaylist(long maxAgeInMillis) {
        // Asks the manager service to load the saved JSON playlist if it is no older than
        // maxAgeInMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
        // passes 86,400,000 ms (24 × 60 × 60 × 1000), or 0 while the track-info dialog is showing
        // or being fetched.
        Intent expandIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594237847_a934637f87_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594237847_a934637f87_playlist.json");
        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(expandIntent);
    }

    // Expand the playlist from resources
    private void expandPlaylist() {
        // Seeds the manager's current playlist with a builder-made list carrying the path, source,
        // modes and owner class, then sends the four resource array ids for the manager to expand
        // into it. SAVE_AFTER_EXPANDING has the manager write the JSON file afterwards.
        Intent expandIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594237847_a934637f87_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Shoutcastradio_1594237847_a934637f87/radio_playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Shoutcastradio_1594237847_a934637f87_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594237847_a934637f87_track_files);
        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594237847_a934637f87_track_titles);
        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594237847_a934637f87_track_descriptions);
        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594237847_a934637f87_track_types);

        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594237847_a934637f87_playlist.json");
        expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    // Carry the service's current track over to a new playlist and register it with the service
    private void moveCurrentTrackTo(Playlist targetPlaylist) {
        // With no service or target there is nothing to carry over or register.
        if (audioService == null || targetPlaylist == null) return;

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();
            // The index carry-over runs only when the service's list differs from our current one
            // but isSameAs the target. If the service's list matches neither, the method returns
            // without registering anything.
            if (!current.matches(playlist)) {
                if (!current.isSameAs(targetPlaylist)) return;
                int index = current.getCurrentIndex();
                // The service's list index is trusted only if its item is the service's current
                // item; otherwise the target is searched by item and then by URI. For example,
                // index 3 pointing at another item leads to a search; if the item is found at 5,
                // the target gets index 5. If it isn't found, the index stays -1 and the target's
                // own index is kept.
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = targetPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = targetPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (targetPlaylist.isValidIndex(index)) {
                    targetPlaylist.setCurrentIndex(index);
                }
            }

            // The player state is copied so that savePlaylistState persists the service's state
            // with this list.
            targetPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(targetPlaylist);
        audioService.playerType = 3;
    }

    // Save the playlist file
    private void savePlaylistFile() {
        // Asks the manager to write the activity's playlist to the JSON file.
        Intent savePlaylistIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594237847_a934637f87_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594237847_a934637f87_playlist.json");

        // Set our version as the manager's playlist for saving
        Shoutcastradio_1594237847_a934637f87_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the save
        startService(savePlaylistIntent);
    }

    // Preferences shared by the audio activities
    private SharedPreferences getPrefs() {
        // Named file shared by the audio activities, holding REPEAT_MODE and PLAYLIST_MODE. The
        // list position and player state use getPreferences instead, which is private to this
        // activity.
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
    }

    // Get the playlist shuffle mode
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) return shuffleMode;

        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Scroll the list to the saved position
    private void restoreListPosition() {
        // Reads the row saved by savePlaylistState; 0 (the top) when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    // Refresh the playlist view
    private void refreshPlaylistView() {
        // Creates the adapter on first use, with this activity as its click and context-menu
        // listener, and otherwise just swaps in the current playlist. It then restores the scroll
        // position and, once both playlist and service exist, runs the same auto-play rules as
        // onServiceConnected.
        if (recyclerView == null) return;
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594237847_a934637f87);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Auto-play if requested
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) playTrack(0);
            autoPlayOnStart = false;
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index.
     * When no row is fully visible, -1 is stored as 0. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            // Save the first visible position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Set the current time value
    private void setCurrentTime(String newValue) {
        // The view is looked up on first use, so calls made before layout or after the views are
        // dropped don't fail.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(newValue);
    }

    // Set the track title
    private void setTrackTitle(String title) {
        // statusText is updated even when the title view can't be found, so the text is still
        // saved and restored.
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    // Check if the service is playing this playlist or not
    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs rather than identity, so an equal but separate playlist instance
        // counts as this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, such as on a device
     * with no phone radio, returns false, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage must be mounted before a track can be set as a sound.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Show a short message, reusing the same toast
    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused, so a new message replaces the
        // text of the one showing instead of queueing behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Play shows unless the service is playing this playlist, so a true argument still leaves play
     * visible when another list is active. Exactly one of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * An argument of -1 takes the text colour of the theme named by the toolbar_theme attribute;
     * any other value is used directly. The icon colour filters use SRC_IN, so the play, pause and
     * stop glyphs are fully recoloured, and the title and time text get the same colour.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (parentTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parentTheme));
            }
        } else {
            themeColor = accentColor;
        }

        toolbarTextColor = themeColor;
        int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, parentTheme), themeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(themeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(themeColor);

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Syncs the title, time, buttons and polling with the service, but only while it holds this
     * playlist.
     */
    private void updateNowPlaying() {
        // Only when the service has our playlist
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            // The title is taken from the service only when the view reference was dropped.
            // playTrack drops it so that the next update shows the new track's name.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int seekPosition = audioService.getPosition();
            setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
            // Starts the progress polling one second later; the updater reposts itself while
            // playing.
            if (audioService.isPlaying() && currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Builds the share text for an item. The title is followed by whichever of artist, album and
     * year exist, in parentheses and comma-separated, then by the URI when it is shareable, all
     * wrapped in listening_to. For example, title "Song", artist "A", year "1999" and no album
     * gives "Song (A, 1999)". Without a title the URI is used, and with neither an empty name.
     */
    private String formatNowPlaying(AudioItem item) {
        if (item != null && item.title != null && item.title.length() > 0) {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                name += " (";
                if (hasArtist) {
                    name += artist;
                    if (hasAlbum) name += ", " + album;
                    if (hasYear) name += ", " + year;
                } else {
                    if (hasAlbum) {
                        name += album;
                        if (hasYear) name += ", " + year;
                    } else if (hasYear) name += year;
                }
                name += ")";
            }

            if (item.hasShareableUri()) {
                name = (name.length() > 0 ? name + " " : name) + item.uri;
            }

            return getString(R.string.listening_to, name);
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            return getString(R.string.listening_to, item.uri);
        } else {
            return getString(R.string.listening_to, "");
        }
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted, the stored
     * request continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Try to save with permissions now granted
                if (permissionRequestType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(permissionRequestType, pendingTrackIndex);
                }
            } else {
                // Permission was denied
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code for the write-settings screen. It differs from the set-as-sound codes 1–3,
     * which are used as runtime permission request codes.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Below Android M no special grant is needed, so this is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Keeps the request in the pending fields, then asks for confirmation before opening the
     * system screen that grants write-settings to this package. The answer returns through
     * onActivityResult.
     */
    private void requestSettingsPermission(final int type, final int pendingIndex) {
        permissionRequestType = type;
        pendingTrackIndex = pendingIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE); // Reply returned in onActivityResult()
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of set-as-sound: storage permission. Without it, a rationale dialog or a direct
     * runtime request is shown, using the request type (1–3) as the request code so that
     * onRequestPermissionsResult can map it back. With it, request 1 becomes sound type 1, request
     * 2 becomes 2, and the alarm request 3 becomes 4; the pending fields are then cleared.
     */
    private void saveWithPermission(int type, int index) {
        permissionRequestType = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1594237847_a934637f87.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            switch (type) {
                case SETTINGS_RINGTONE_REQUEST:
                    setAsSound(index, 1);
                    break;

                case SETTINGS_NOTIFICATION_REQUEST:
                    setAsSound(index, 2);
                    break;

                case SETTINGS_ALARM_REQUEST:
                    setAsSound(index, 4);
                    break;

                default:
                    break;
            }

            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The negative button gets the same listener as the positive one, and that listener treats
     * BUTTON_NEGATIVE as a decline. Back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener ok, final DialogInterface.OnCancelListener cancel) {
        AlertDialog alert = (new AlertDialog.Builder(this)).setMessage(message)
            .setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok)
            .setOnCancelListener(cancel)
            .create();
        alert.show();
    }

    /**
     * Request codes 1–3 are the set-as-sound types. Each uses the stored pendingTrackIndex and
     * acts only when the first result is granted; an empty result array does nothing. The pending
     * fields are cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        switch (requestCode) {
            case SETTINGS_RINGTONE_REQUEST:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case SETTINGS_NOTIFICATION_REQUEST:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case SETTINGS_ALARM_REQUEST:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
        }

        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Updates the service and the playlist, then persists the mode name under REPEAT_MODE. The
     * options-menu callers pass a null message, so no toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Set the repeat mode on the service and the playlist
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's playlist is updated too, even when it isn't this activity's list. The mode
     * name is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Set the shuffle mode on our playlist and the service's
        if (playlist != null) playlist.shuffleMode = newMode;
        Playlist currentList = null;
        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }
        if (currentList != null) currentList.shuffleMode = newMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set-as-sound request types, also used as runtime permission request codes. They map to sound
     * types 1, 2 and 4 for setAsSound and getSoundTypeName.
     */
    private static final int SETTINGS_RINGTONE_REQUEST = 1;
    private static final int SETTINGS_NOTIFICATION_REQUEST = 2;
    private static final int SETTINGS_ALARM_REQUEST = 3;

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones (type 1). Each failure shows its own long toast. On success it hands
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            Playlist audioPlaylist = playlist;

            if (audioPlaylist != null) {
                AudioItem audioItem = audioPlaylist.isValidIndex(trackIndex) ? audioPlaylist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams can't be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        // Ringtones need telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names. Any other value, such as the request code 3, throws
     * IllegalArgumentException with a message like "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }

    /**
     * Category string reported to the analytics base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594237847_a934637f87_activity_title);
    }

    /**
     * Sets the playlist's current index before anything else, so it moves even when the method
     * then returns because the adapter has no item at that position or no service is bound.
     * Otherwise it registers the playlist and starts the play action with TRACK_INDEX. If the
     * binding is down it binds with the same intent; if it is up it refreshes the UI at once.
     */
    private void playTrack(int index) {
        // Set the current playlist item
        if (playlist != null) playlist.setCurrentIndex(index);

        // Get the item to play
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) item = (AudioItem)adapter.getItem(index);
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
        startService(intent);

        // Null out the title view so we can set it to the new track name when the service broadcasts us
        trackTitleView = null;

        // If the service binding isn't up yet, bind now, else just update
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    // Get the analytics event name
    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other row plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        Shoutcastradio_1594237847_a934637f87.getEventName();
        Shoutcastradio_1594237847_a934637f87.this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected decodes both. Group 6 is track info, and groups 1–4 are ringtone,
     * notification, alarm and share, each added only when its flag allows. Items that can't be
     * read get the generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Play restarts the playlist's current index, or 0 without a playlist. Pause and stop need
     * only a bound service. Previous and next go through the service when it plays this list;
     * otherwise they move our own playlist index without playing and redraw the rows. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Update settings and play the current item
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            startService(intent);

            Shoutcastradio_1594237847_a934637f87.getEventName();
            Shoutcastradio_1594237847_a934637f87.this.getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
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

    /**
     * Ids of the two managed dialogs, passed to showDialog and removeDialog and handled in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Receives the results of an info task, possibly off the main thread, so the dialog work is
     * posted to the handler. The task and pending item are cleared immediately. Failure is
     * signalled by the TrackMetadata.empty() instance, compared by identity. For example, item
     * "Jazz" with song "Tune" gives the title "Jazz", two line separators, then "Tune", and the
     * details list the status, listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String shoutcastDetails = "";
                    if (info != null && info != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Set the title
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

                        // Set the details
                        shoutcastDetails = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastDetails += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastDetails += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastDetails += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastDetails += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastDetails;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one recorded as bad.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Whether the cache service has the file for the given path
    static boolean isCachedFile(Shoutcastradio_1594237847_a934637f87 activity, String path) {
        // Requires a bound cache service, a non-empty path and an existing file at the path the
        // cache service gives for it. It is static and takes the activity so that CacheSyncTask
        // can call it.
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * The item id is the track index and the group id is the action, as set in
     * onCreateContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item index
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog starts
        // the actual load.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(GETTING_INFO_DIALOG);
                }
            }
            return true;
        }

        // Determine which menu item was clicked
        switch (groupId) {
            case 1:
                // Set-as-sound starts with the write-settings permission and then goes through
                // saveWithPermission for storage.
                if (!ringtoneAllowed) break;
                if (canWriteSettings()) {
                    saveWithPermission(SETTINGS_RINGTONE_REQUEST, trackIndex);
                } else {
                    requestSettingsPermission(SETTINGS_RINGTONE_REQUEST, trackIndex);
                }
                break;

            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    saveWithPermission(SETTINGS_NOTIFICATION_REQUEST, trackIndex);
                } else {
                    requestSettingsPermission(SETTINGS_NOTIFICATION_REQUEST, trackIndex);
                }
                break;

            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    saveWithPermission(SETTINGS_ALARM_REQUEST, trackIndex);
                } else {
                    requestSettingsPermission(SETTINGS_ALARM_REQUEST, trackIndex);
                }
                break;

            case 4:
                // Shares the formatted track text as plain text. formatNowPlaying wraps its result
                // in listening_to, and the station name is substituted only when that result is
                // empty.
                if (!shareAllowed) break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackToShare = playlist.getItem(trackIndex);
                    if (trackToShare != null) {
                        String shareText = formatNowPlaying(trackToShare);
                        if (shareText.length() == 0) shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) startActivity(shareIntent);
                break;

            // Download then play. It builds a PendingIntent that plays this track index with
            // player type 3 and the playlist id, manager prefix and title, and nests a second
            // PendingIntent that reloads the playlist file. The cache service gets it directly
            // when bound, or through a DOWNLOAD intent with AUTOPLAY otherwise. Each PendingIntent
            // gets its own request code from IdGenerator.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String notificationText = track.title;

                        // Intent to play the item once it's downloaded
                        Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594237847_a934637f87_PlaylistManager.getPrefix());
                        if (notificationText != null && !notificationText.isEmpty())
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", notificationText);

                        // Intent to load the playlist again
                        Intent trackLoadIntent = Shoutcastradio_1594237847_a934637f87_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594237847_a934637f87_playlist.json");
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), trackLoadIntent, 0));

                        PendingIntent postDownloadIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (postDownloadIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, postDownloadIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", postDownloadIntent);
                                startService(cacheIntent);
                            }

                            Shoutcastradio_1594237847_a934637f87.getEventName();
                            Shoutcastradio_1594237847_a934637f87.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, for downloadable non-live tracks; the bound service skips tracks it
            // already has.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadIfAbsent(track.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the cache service bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                Shoutcastradio_1594237847_a934637f87.getEventName();
                Shoutcastradio_1594237847_a934637f87.this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and the chosen track is its
            // current one.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlayer = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayer && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayer = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayer && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets stored progress to 0. When the track is the service's current one, playback
            // is reset too. Rows are redrawn only when something was reset.
            case 18:
                // Reset the cached state
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayer = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayer && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                // Delete the download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. The text colour goes to
     * applyToolbarTheme, where -1 means "use the theme colour".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
        if (swatch != -1) {
            controlsColor = swatch;
            LinearLayout back = (LinearLayout)findViewById(R.id.music_controls);
            if (back != null) {
                back.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and the list, restores dialog and title state, and decides on auto-play.
     * It then either asks the playlist manager for the saved list or builds one from resources.
     * The order matters: the list view must exist before refreshPlaylistView, and the saved state
     * must be read before maxAgeOverride is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594237847_a934637f87_activity_title);

        // Inflate the playlist controls
        ViewStub playlistTray = (ViewStub)findViewById(R.id.music_controls);
        if (playlistTray != null) {
            playlistTray.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from the radio_controls layout.
            playlistTray.setInflatedId(View.NO_ID);
            if (playlistTray.inflate() == null) {
                playlistTray.setVisibility(View.GONE);
            }
        }

        // Get the controls
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Set up the playlist view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Make sure we have a valid value
        if (accentColor == -1) accentColor = StationNames.getDefaultId(this);

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores the track-info fields, the title text, the spinner and refresh flags, and the
        // expandable flag. A non-null pendingItem means an info fetch was interrupted, so the
        // restored progress dialog restarts it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play on start happens only on a fresh launch that didn't come from the
        // notification. A rotation, which has saved state, turns it off.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Look for a saved playlist
        if (!Shoutcastradio_1594237847_a934637f87_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594237847_a934637f87_track_types, R.array.Shoutcastradio_1594237847_a934637f87_track_files);

            if (playlistExpandable) {
                refreshActionVisible = true;
                // Worked values: 0 when the track-info dialog is showing or being fetched,
                // otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeOverride = showingTrackInfo == true || gettingTrackInfo == true ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeOverride);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Shoutcastradio_1594237847_a934637f87/radio_playlist_36";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1594237847_a934637f87_track_files, R.array.Shoutcastradio_1594237847_a934637f87_track_titles, R.array.Shoutcastradio_1594237847_a934637f87_track_descriptions, R.array.Shoutcastradio_1594237847_a934637f87_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Load the view into the activity
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594237847_a934637f87_track_types, R.array.Shoutcastradio_1594237847_a934637f87_track_files);
                refreshActionVisible = playlistExpandable;
            }

            if (Shoutcastradio_1594237847_a934637f87_PlaylistManager.isExpanding(this)) showRefreshSpinner();
        }

        // Set up the volume buttons to control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Starts from the theme colour; onToolbarSwatchReady may later apply a palette colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    /**
     * Binds the playback service with the START action and player type 3, unless a bind is already
     * up or requested, and binds the cache service. It then registers the three local receivers;
     * onStop undoes each of these steps. updateNowPlaying does nothing until the service
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for notifications from the audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, intentFilter);
        }

        // Register for notifications from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register for PlaylistManager notifications
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, intentFilter);
        }

        updateNowPlaying();
    }

    /**
     * Keeps the refresh item so the spinner can be attached later, and replays a spinner request
     * made before the menu existed. Share and refresh are removed when not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu from resources
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (refreshActionVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container when the base class asks for a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items whose handled flag stays false also reach the superclass, which includes both shuffle
     * items. Share prefers the service's now-playing text unless it is the no_track text, adding
     * the current item's shareable URI; otherwise it formats our playlist's current item. It falls
     * back to the station name when the result is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                Shoutcastradio_1594237847_a934637f87.getEventName();
                Shoutcastradio_1594237847_a934637f87.this.getActivityTitleForAnalytics();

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
                String shareText = "";
                Intent shareIntent = null;

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                        shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(currentItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            default:
                break;
        }

        // If we didn't handle it, let the parent do it
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any running info task and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * TRACK_INFO_DIALOG inflates the info layout once and clears trackInfoShowing on OK or cancel,
     * so the dialog isn't reopened after rotation. GETTING_INFO_DIALOG is an indeterminate
     * progress dialog. Cancelling it stops the running task, but only when one exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();

            case GETTING_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including when the system restores a managed dialog. For track
     * info, each of the five sections (heading, divider and text) is shown only when its string is
     * non-empty. For the progress dialog, this is where the info load starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so that it runs after the dialog's layout has
                            // sized the scroll view.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_INFO_DIALOG:
                final AudioItem item = pendingItem;
                // With no pending item the progress dialog is removed in a posted runnable, so the
                // removal runs after showDialog returns rather than while the dialog is being
                // prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams use StreamInfoTask unless their URL is the recorded bad one; both
                // success and error end in showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (!hasNewHtml(item.uri)) {
                        // Don't try to re-load bad html
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;

                    StreamInfoTask.ResolveListener streamListener = new StreamInfoTask.ResolveListener() {
                        @Override
                        public void onResolved(TrackMetadata info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int code) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(streamListener);
                    loadTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new Shoutcastradio_1594237847_a934637f87_TrackInfoLoadedCallback(this, item);

                // Asset tracks are opened from the APK assets, prefixed with the playlist folder
                // when there is one. For example, folder "radio" and URI "a.mp3" give
                // "radio/a.mp3". If the asset can't be opened, the empty metadata is posted so the
                // progress dialog still closes.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    loadTask = task;
                    try {
                        String url = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String usePath = folderName != null && !"".equals(folderName) ? folderName + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(usePath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other track has its URL read by UrlInfoTask.
                UrlInfoTask task = new UrlInfoTask(listener);
                loadTask = task;
                task.execute(new String[] {item.uri});
                return;
        }
    }

    /**
     * On return to an expandable list, the manager's last status decides the refresh: EXPANDED
     * builds again from resources, SAVED reloads the file with the 24-hour maximum age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Shoutcastradio_1594237847_a934637f87_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long loadMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(loadMillis);
            }
        }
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
     * The dialog's scroll offset is read only while the info dialog is showing. Otherwise the
     * previous trackInfoScrollY is kept in memory but not written under TrackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the super handler first to get UI state
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionVisible);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position and player state are stored on every pause, so they survive even if the
     * process is killed afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops the cached title
     * and progress views. Finally it stops the blink with the time visible and clears the spinner,
     * because the menu item may not exist when the activity returns.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Make sure our saved playlist is up to date
        if (playlistExpandable && !Shoutcastradio_1594237847_a934637f87_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister for notifications from the audio service
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister for notifications from the SetRingtoneService
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for PlaylistManager notifications
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the references to the subviews, they are looked up again as needed
        trackTitleView = null;
        progressBar = null;
        blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        hideRefreshSpinner();
    }

}
