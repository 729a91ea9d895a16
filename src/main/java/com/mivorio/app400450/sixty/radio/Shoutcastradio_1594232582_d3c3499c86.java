/*
 * Shows a radio station's playlist in a RecyclerView, with play, pause and stop controls, and
 * keeps that screen in step with a bound AudioService that does the playback and a bound
 * AudioCacheService that stores downloaded items. The playlist is either built straight from
 * resource arrays or loaded and expanded by the PlaylistManager service, which reports back
 * through local broadcasts that hand the result to the audio service. The services are bound and
 * the three broadcast receivers registered in onStart, and all are released in onStop, so
 * service-driven updates only reach the screen between those two calls. Long-pressing a row opens
 * a context menu for track info, setting the item as a ringtone, notification or alarm sound
 * through a two-step permission flow, sharing, and cache actions. Track info uses managed dialogs:
 * showing the progress dialog starts a background lookup, and its result fills the fields that the
 * info dialog displays.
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
 * The activity is its own click listener for the transport buttons, and it also handles row clicks
 * and builds row context menus for the PlaylistAdapter that refreshPlaylistView creates with this
 * as both listeners.
 */
public class Shoutcastradio_1594232582_d3c3499c86 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog. The progress dialog starts the lookup in
     * onPrepareDialog, and the info dialog displays the trackInfo fields once the lookup finishes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" parent
     * is reachable from this activity.
     */
    private static MivorioActivity.ParentActivityChecker styleChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Assigned in onCreate with no null check, and the receivers, playTrack and
     * onContextItemSelected call getAdapter on it directly, so those paths depend on R.id.recycler
     * being in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View references that are looked up lazily and can be dropped: onStop sets trackTitleView and
     * seekBar to null, and the setters find them again on next use.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * The playlist on screen. onServiceConnected may replace it with the service's own instance
     * when the two are the same playlist, so later index and mode changes go straight to the
     * object the service plays from.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested stops onStart and
     * playTrack from issuing a second bindService while a bind is still pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    /**
     * These flags gate which context menu entries are added and which group actions
     * onContextItemSelected will carry out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    private MenuItem refreshMenuItem;
    private Toast toast = null;

    /**
     * toolbarColor starts at a translucent white and is replaced in applyToolbarTheme by the
     * theme's text color or by the dark swatch color.
     */
    private int toolbarSwatchColor;
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarSecondaryColor = 0xDFFFFFFF;
    /**
     * Despite its name, this holds the station id from StationNames.getDefaultId and is later
     * passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * The last text put into the track title, kept even when the view is missing. It is saved in
     * the bundle and compared against the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    /**
     * Flipped on each titleBlinker tick to alternate the time view between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * The auto-play request from onCreate. It is used up once, by whichever of onServiceConnected
     * or refreshPlaylistView first has both a playlist and a bound service. A track index of -1
     * means no particular track was asked for.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;

    /**
     * playlistExpandable and needRefreshAction are restored from the bundle, so a recreated
     * activity keeps the refresh action without asking the resources again.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean configChanging;

    // Used when checking and or requesting permissions
    private int permissionRequestCode = -1;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row position
     * across the asynchronous permission dialogs and system screens; -1 in both means nothing is
     * pending.
     */
    private int pendingItemPosition = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return styleChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594232582_d3c3499c86_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Turns playback broadcasts from AudioService into updates of the title, time text, seek bar
     * and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The service may be playing another playlist, and then its broadcasts say nothing
            // about this screen, so everything is ignored unless isPlayingThisPlaylist holds.
            if (!isPlayingThisPlaylist()) {
                // not our player
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
                // name, so the service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A paused state is shown by blinking the time view; the playing, preparing
                    // and stopped states stop the blinker and then force the view visible, because
                    // a tick may have left it hidden.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While preparing, the pause button is shown at once and the progress goes
                    // back to 0:00, so the controls change before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, a real track title is cleared to an empty string, but the
                        // no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-item playback state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value drives both the seek bar progress and the formatted
                // time text, so the seek bar's range has to be in the units that
                // TimeFormatter.format expects.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    String positionStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(positionStr);
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. Non-empty text that arrives while the
                // service is stopped is blanked instead, unless the title already shows no_track;
                // for example, "Song A" arriving after a stop gives an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // Only blank the title if it isn't already blank
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // we don't handle anything with this broadcast type

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast with no message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives the PlaylistManager's results, adopts the loaded or expanded playlist, and hands it
     * to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because isSameAs has to
                // compare the service's playlist against the old on-screen playlist. It is true
                // when the service has no playlist yet or is already playing this one.
                boolean switchWhenLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Each load resets repeat to OFF and takes the shuffle mode from getShuffleMode;
                // the REPEAT_MODE preference written by setRepeatMode is not read here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded playlist through its static current playlist
                // rather than in the intent, so a null there means nothing usable was loaded and
                // the broadcast is ignored.
                Playlist loadedPlaylist = Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state into the new playlist
                    // before the list is redrawn, so the highlighted row matches what is playing.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved again right away; the expanded path below skips
                    // this, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (switchWhenLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // When the service was left paused on this playlist, the time view starts
                    // blinking again to show the paused state on the new list.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays by
                // starting an expansion.
                expandPlaylist();

            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchWhenLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (switchWhenLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when the expanded playlist is null, so a
                // failed expansion does not leave it spinning.
                hideRefreshAction();

            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws on a status string that is not a constant
                    // name; only ERROR_EXPANDING changes the screen, by stopping the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The contents of the track info dialog. They live in fields so that onPrepareDialog can fill
     * the view and onSaveInstanceState can keep them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info lookup is still running. onSaveInstanceState saves it as a parcelable,
     * and onCreate restores it, so the lookup can resume after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The URI of the last live stream whose status lookup gave no metadata; isNewTrackText returns
     * false for that URI, so the lookup is skipped and empty metadata is shown at once. It is
     * volatile because it is written from the lookup listener and read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it stops by itself after a pause or stop. A position of -1 means none is
     * known and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reposted on whichever view exists; without a seek bar the time view carries
                    // the next tick.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and the checks below allow
            // audioService to be null after this.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Check if the playlist we are displaying matches what we are playing
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service hasn't been given a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Tell service not to start playing automatically
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adjust the playlist to match what is in the service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;

                    // Tell service not to start playing automatically
                    audioService.setAutoResume(false);

                    // Attach the service playlist to our listview
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play only starts when it would not interrupt anything: the
                // service is stopped, or it is paused on a different playlist. The request is used
                // up either way, so it never fires twice.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Handle a pending request to play a specific track
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                // Handle automatic playback of first track in playlist
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks audioService for null still sees the old service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the cache service is pointed at its file and told to load this station's
            // cache file in the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594232582_d3c3499c86_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    /**
     * Each tick toggles the time view and titleBlinkVisible; the tick does nothing when the time
     * view has not been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    /**
     * A light color of -1 means no swatch was found, and the controls keep their background. The
     * dark color always goes to applyToolbarTheme, where -1 selects the theme's default text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorLight, int colorDark) {
        if (colorLight != -1) {
            toolbarSwatchColor = colorLight;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(colorDark);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Records the pending request and then checks WRITE_EXTERNAL_STORAGE. If it is already
     * granted, the item is set at once and the pending state cleared. Otherwise the permission is
     * requested, after a rationale dialog when the system asks for one, with the group code as the
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestSaveWithPermission(int type, int position) {
        permissionRequestCode = type;
        pendingItemPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read when the button is
                                        // pressed, not when the dialog is built, so it still holds
                                        // the group code stored at the start of this method.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594232582_d3c3499c86.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Group codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other value
            // sets nothing but still clears the pending state.
            switch (permissionRequestCode) {
                case 1:
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * The request code is the context-menu group. RingtoneManager.TYPE_RINGTONE and
     * TYPE_NOTIFICATION are 1 and 2, so they match groups 1 and 2, while alarm has to use the
     * literal 3 because TYPE_ALARM is 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or denied, including codes passed
        // on to the superclass.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * True for a non-null URI that is not the last stream known to have no metadata;
     * onPrepareDialog uses it to decide whether a live-stream lookup is worth running.
     */
    private boolean isNewTrackText(String newText) {
        return (newText != null && !newText.equals(lastBadHtml));
    }

    /**
     * Writing system sound settings needs the user to allow it on the system screen, so this
     * explains why, then opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50.
     * onActivityResult then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingItemPosition = position;

        // Show an explanation to the user before sending them to the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument; dismissing with
     * back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current playlist, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232582_d3c3499c86_playlist.json");

        Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when playing is asked
     * for and the service is on this playlist, so a service playing another station still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playButtonPressed) {
        boolean showIsPlaying = (playButtonPressed && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit as
     * MAX_AGE_MILLISECS. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594232582_d3c3499c86_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * May be called from a lookup listener, so the dialog work is posted to the handler, which was
     * created with the activity. The task and pending item are cleared first, so neither the
     * cancel listener nor onSaveInstanceState sees a finished lookup as still running.
     */
    void prepareTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackText(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text for a live stream from its metadata. For example, with item title
     * "Station", song "Tune", status 1 and bitrate 128, the title is "Station", a blank line, then
     * "Tune", and the shoutcast text lists online status, current and unique listeners, peak, max
     * and bitrate, one per line. With null metadata or the shared empty instance, only the item
     * title is shown.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // The empty check compares by reference with TrackMetadata.empty(), so only that exact
        // instance counts as empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no tag data, so artist, album and year are blanked; onPrepareDialog then
        // hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Applies the service's current playlist state to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist already matches the old on-screen playlist, the
                // index search is skipped and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Apply only the current track from the service to our playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item at that index is the
                    // one the service says is current; otherwise it is searched for again.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that cannot be found, or is out of range, leaves the new playlist's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service is bound and the new playlist is not null, including when
            // the service had no playlist at all, so the service then plays from the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Works out the icon color, then tints the play, pause and stop icons and colors the title and
     * time text with it. With -1 the theme's toolbar text color is used; if there is no toolbar
     * theme, the previous toolbarColor is kept.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Determine the default icon color for the current theme
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        // The secondary color starts equal to the primary one and is only changed to a tint color
        // when a toolbar theme exists.
        toolbarSecondaryColor = this.toolbarColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Determine a secondary icon color
            toolbarSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses Playlist.isSameAs, which decides whether two instances are the same playlist;
     * syncPlaylistWithService uses matches for its stricter check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The current index is set before anything else, so the row moves even if nothing is sent.
     * Play is only sent when the adapter has an item at that index and a service is bound. The
     * service gets the playlist and the index in the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Start the audio service using the playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            // Set the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Look up the title view again so the now playing text is refreshed
            trackTitleView = null;

            // See if we need to bind to the service yet
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play sends the playlist's current index, or 0 without a playlist, after handing the
        // playlist to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                // Set the playlist in the audioService
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they just move the local current index and redraw, without starting any
            // audio.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Without a playlist the starting mode
            // comes from getShuffleMode.
            if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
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

        }
    }

    /**
     * The mode goes to both the local playlist and the service's playlist, which may be different
     * instances, and is saved as PLAYLIST_MODE with the enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Attempt to get the 'official' playlist from the service
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the state for later use to restore
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The repeat mode reaches the service through setRepeatMode, rather than by writing its
     * playlist field as shuffle does, and is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the state for later use to restore
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * stop logic still see the latest text.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Request 50 comes back from the write-settings screen. If the user allowed it and a request
     * is still pending, the flow goes on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                        requestSaveWithPermission(permissionRequestCode, pendingItemPosition);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean writePermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writePermission = Settings.System.canWrite(this);
        } else {
            writePermission = true;
        }
        return writePermission;
    }

    private static boolean isExternalStorageMounted() {
        // Check for sufficient external storage
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE blocks the
     * ringtone entry and action.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony for the ringtone type, showing a toast for the first failure. It then
     * hands the item, playlist folder and type to SetRingtoneService.
     */
    private void setItemAsSound(int itemPosition, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem info = (playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null);
        if (info == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (info.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", info);
        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * If the options menu has not been built yet, progressWanted records the request and
     * onCreateOptionsMenu shows the spinner once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private boolean progressWanted;

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWanted = false;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position and handles any pending auto-play, as onServiceConnected does.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594232582_d3c3499c86));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play is only handled when both a playlist and a service exist; otherwise the
        // request waits for onServiceConnected. An index request is used up here, along with the
        // general request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A negative index means nothing is selected and is ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            // Nothing to do when there are no selected items
            return;
        }
        playTrack(index);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected knows both. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        AudioItem info = playlist.getItem(itemPosition);
        if (info != null) {
            menu.setHeaderTitle(info.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, so -1 means the entry does not belong to a row and
        // is passed to the superclass.
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // The menu item id carries the list position and the group id carries the action. Groups 1
        // to 4 and 6 are added in onCreateContextMenu.
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings permission, then the storage permission,
            // through the two request methods.
            case 1:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemPosition);
                    } else {
                        requestSaveWithPermission(1, itemPosition);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemPosition);
                    } else {
                        requestSaveWithPermission(2, itemPosition);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemPosition);
                    } else {
                        requestSaveWithPermission(3, itemPosition);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent sendMessage = null;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(itemPosition);
                        if (selItem != null) {
                            String text = buildNowPlayingText(selItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }

                            // Shares plain text through the system chooser; nothing is started
                            // when there is no playlist or no item at that position.
                            sendMessage = new Intent(Intent.ACTION_SEND);
                            sendMessage.setType("text/plain");
                            sendMessage.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendMessage != null) {
                        startActivity(sendMessage);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(itemPosition);
                    if (selItem != null) {
                        // The item is stored first because showDialog triggers onPrepareDialog,
                        // which reads pendingTrackItem to start the lookup.
                        this.pendingTrackItem = selItem;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemPosition);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; auto-resume is turned off first so the service does not restart
            // it.
            case 16: {
                // Pause the item if it is playing
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;

                    audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case 17: {
                // Stop the item if it is playing
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 3;

                    audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Downloads the item into the cache and plays it when the download ends. The play
            // intent is wrapped in a PendingIntent that the cache service fires. It carries the
            // playlist id, the manager's prefs name, the title, and a PendingIntent for reloading
            // the playlist.
            case 11: {
                // Download the selected file to the cache and play it when ready
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(itemPosition);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and reused.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = selItem.title;

                        Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                        }

                        Intent loadIntent = Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594232582_d3c3499c86_playlist.json");
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; without one, the same
                            // download is started through a DOWNLOAD intent to AudioCacheService
                            // with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(selItem.uri, false, true, pendingPlayIntent);

                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selItem.uri);
                                serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }

                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; with none bound this does
            // nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selItem = playlist.getItem(itemPosition);
                    if (selItem != null) {
                        audioCacheService.cancelDownload(selItem.uri);
                    }
                }
                break;
            }
            // Downloads without playing: directly when the service is bound, or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(itemPosition);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(selItem.uri);

                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selItem.uri);
                            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Resets the row's saved progress to 0. If it is the track the service is playing,
            // playback is stopped first; with no cache service bound, only the stop happens and
            // the list is redrawn anyway.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        refreshAdapter = true;
                    }

                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached item, through the bound service or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(itemPosition);
                    if (selItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selItem.uri);

                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when a check inside skipped the action.
        return true;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, works out auto-play,
     * and then gets a playlist in one of three ways.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594232582_d3c3499c86_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls are inflated from radio_controls into the music_controls stub; with
            // NO_ID as the inflated id, the inflated view keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Restore from bundle regardless of orientation change
        boolean trackInfoShowing = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending lookup from before recreation counts as track info showing, which changes
            // the age limit passed to startPlaylistLoad below.
            if ((pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                trackInfoShowing = true;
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

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotifications = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a track to play. General auto-play only applies to a
            // fresh start that did not come from a notification.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotifications = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotifications);

        // Check for and load an existing playlist
        if (Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Shoutcastradio_1594232582_d3c3499c86_track_types, R.array.Shoutcastradio_1594232582_d3c3499c86_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.isExpanding(this)) {
                // The playlist is still being expanded, show the progress action
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594232582_d3c3499c86_track_types, R.array.Shoutcastradio_1594232582_d3c3499c86_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. When track info is showing or pending, 0 is passed
                // instead.
                startPlaylistLoad((!showingTrackInfo && !trackInfoShowing) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594232582_d3c3499c86" + "/" + "radio_playlist_26";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594232582_d3c3499c86_track_files,
                        R.array.Shoutcastradio_1594232582_d3c3499c86_track_titles,
                        R.array.Shoutcastradio_1594232582_d3c3499c86_track_descriptions,
                        R.array.Shoutcastradio_1594232582_d3c3499c86_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // Request volume control keys get routed to song volume, not ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is read once here and stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the theme's default text color for the controls until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Seeds the manager with a playlist built from the expander settings alone, then passes the
     * resource array ids for it to expand and save. The spinner shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Start expanding the list
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594232582_d3c3499c86" + "/" + "radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594232582_d3c3499c86_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594232582_d3c3499c86_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594232582_d3c3499c86_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594232582_d3c3499c86_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594232582_d3c3499c86_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called;
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets the
                        // item, so its result is never shown.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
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
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog only while showingTrackInfo is set. Each of the artist, album,
        // year, shoutcast and description sections hides its heading, divider and text together
        // when its value is null or empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    View label;
                    View line;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting it, and
                            // only when the description section is shown.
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
                    }
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackText(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onError(String url, int code) {
                                // A failed lookup gives no metadata.
                                onResolved(null);
                            }

                            @Override
                            public void onResolved(TrackMetadata result) {
                                // A null or empty result records the stream's URI, so the next
                                // request for it skips the network lookup.
                                if (result == null || result == TrackMetadata.empty()) {
                                    // Skip fetching the status page of this stream next time
                                    lastBadHtml = item.uri;
                                }
                                prepareTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.prepareTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // A file that could not be read gives no tags.
                        String title = trackInfo != null ? trackInfo.title : null;
                        String artist = trackInfo != null ? trackInfo.artist : null;
                        String album = trackInfo != null ? trackInfo.album : null;
                        String year = trackInfo != null ? trackInfo.year : null;

                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths join the playlist folder and the item URI: folder "radio"
                        // and URI "a.mp3" give "radio/a.mp3", and a null or empty folder uses the
                        // URI alone.
                        String fullAssetName = (folder != null && !"".equals(folder) ? (folder + "/" + fileName) : fileName);
                        AssetFileDescriptor afd = getAssets().openFd(fullAssetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                UrlInfoTask urlTask = new UrlInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is removed on
            // the next loop turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Scrolls to the "listIndex" saved by savePlaybackState, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share button in the app bar
        if (shareMenuEnabled) {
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

        // refreshMenuItem is kept only when a refresh action is needed, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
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

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            // Share text prefers the service's now-playing text, with the current item's URI added
            // when it is shareable. Without a current service track, the playlist's current item
            // is used, and as a last resort the station name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songText = audioService.getNowPlayingText();
                    if (songText != null && songText.length() > 0 && !songText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent sendMessage = new Intent(Intent.ACTION_SEND);
                sendMessage.setType("text/plain");
                sendMessage.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendMessage);

                handled = true;
                break;
            }

            // The list position is saved before expanding, so the restored scroll still applies
            // after the list is replaced.
            case R.id.refresh: {
                // Reload the playlist
                savePlaybackState();

                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Shuffle entries leave handled false, so the superclass also receives the selection;
            // repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_off: {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    }
                    case R.id.shuffle_mode_on: {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                setShuffleMode(shuffleMode, null);

                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off: {
                            repeat = Playlist.RepeatMode.OFF;
                            break;
                        }
                        case R.id.repeat_mode_single: {
                            repeat = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                        case R.id.repeat_mode_all: {
                            repeat = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    setRepeatMode(repeat, null);

                    handled = true;
                }
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * One Toast is reused, so quick taps replace the message instead of queueing several toasts.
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
     * Formats an item for sharing inside the listening_to string. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)", followed by a space and the URI when it is
     * shareable. An item without a title uses its URI, and a null item gives listening_to with an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
            boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
            boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);

            nowPlaying = audioItem.title;

            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += audioItem.artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + audioItem.album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + audioItem.year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += audioItem.album;
                    if (hasYear) {
                        nowPlaying += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    nowPlaying += audioItem.year;
                }
                nowPlaying += ")";
            }
            if (audioItem.hasShareableUri()) {
                nowPlaying += (nowPlaying.length() > 0 ? " " : "") + audioItem.uri;
            }

        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Shuffle and repeat modes are stored in this named preferences file; the list position uses
     * the activity's own getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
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
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's stored status decides the next step:
        // EXPANDED expands again, and SAVED reloads the file with the 24 hour limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is only saved while the info dialog is showing and its view exists;
     * otherwise no TrackInfoScrollY key is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The player type is read from preferences, then both services are bound and the three
     * receivers registered. The null and bind checks keep a repeated onStart from binding or
     * registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 3 is used only to bind; playback itself is started
            // later by play intents.
            Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers. It then drops the cached
     * title and seek bar views and stops blinking with the time view left visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;

        seekBar = null;
        titleBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    /**
     * A running lookup is cancelled so its callback cannot open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        this.configChanging = false;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, along with
     * the playlist's player state name and current track index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == -1) {
            listPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Updates the display only while the service plays this playlist. The title is written only
     * when the title view has not been found yet, and the once-a-second position updater is
     * started while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText((currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00"));

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's per-item records with the cache settings and with what the
     * audio service is playing. It returns whether any record changed, so onPostExecute knows
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1594232582_d3c3499c86 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean didListChange = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return didListChange;
            }

            final boolean canAutoCache = CacheSettings.isCacheEnabled();
            final boolean removeQueuedWhenDisabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean audioServicePlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, the empty item stands in as the current
                // item, so no row counts as current.
                AudioItem currentItem = (audioServicePlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String itemFrom = item.uri;
                    boolean itemIsCurrentTrack = item.matches(currentItem);

                    // Sync up the current state with the audio service
                    if (activity.audioCacheService.hasItem(itemFrom)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemFrom);
                        // A pinned item stays pinned only when auto-cache is on and its file
                        // exists on disk; a downloaded, unpinned item is pinned in that case and
                        // otherwise reset to NONE.
                        if (cacheItem.pinned) {
                            boolean downloadWanted = canAutoCache && activity.hasCachedFile(cacheItem.fileName);
                            if (!downloadWanted) {
                                // Unpin files that are no longer wanted or have no content
                                activity.audioCacheService.setItemPinned(itemFrom, false);
                                didListChange = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadWanted = canAutoCache && activity.hasCachedFile(cacheItem.fileName);
                                if (downloadWanted) {
                                    // Automatically pin files to match download wanted state
                                    activity.audioCacheService.setItemPinned(itemFrom, true);
                                } else {
                                    // Automatically remove downloaded files if no longer wanted
                                    activity.audioCacheService.setItemState(itemFrom, CacheItem.CacheState.NONE);
                                }
                                didListChange = true;
                            }
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Handle downloads that are waiting in the queue
                        if (removeQueuedWhenDisabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()
                                    && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadIfAbsent(item.uri);
                            }

                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // Check if those items should no longer be playing
                            if (!audioServicePlaylistMatch
                                    || !itemIsCurrentTrack) {
                                activity.audioCacheService.setItemState(itemFrom, CacheItem.CacheState.STOPPED);
                                didListChange = true;
                            }
                        }
                    }

                    // The current track is marked STREAMING or PLAYING while playing, and PAUSED
                    // while paused.
                    if (audioServicePlaylistMatch
                            && itemIsCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(itemFrom, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemState(itemFrom, CacheItem.CacheState.PLAYING);
                            }
                            didListChange = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(itemFrom, CacheItem.CacheState.PAUSED);
                            didListChange = true;
                        }
                    }
                }
            } else {
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String itemFrom = audioItem.uri;

                    // Sync up the current state with the audio service
                    if (activity.audioCacheService.hasItem(itemFrom)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemFrom);
                        if (cacheItem.pinned) {
                            boolean downloadWanted = canAutoCache && activity.hasCachedFile(cacheItem.fileName);
                            if (!downloadWanted) {
                                // Unpin files that are no longer wanted or have no content
                                activity.audioCacheService.setItemPinned(itemFrom, false);
                                didListChange = true;
                            }

                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadWanted = canAutoCache && activity.hasCachedFile(cacheItem.fileName);
                                if (downloadWanted) {
                                    // Automatically pin files to match download wanted state
                                    activity.audioCacheService.setItemPinned(itemFrom, true);
                                } else {
                                    // Automatically remove downloaded files if no longer wanted
                                    activity.audioCacheService.setItemState(itemFrom, CacheItem.CacheState.NONE);
                                }
                                didListChange = true;
                            }
                        }
                    }
                }
            }
            return didListChange;
        }

        @Override
        protected void onPostExecute(Object objResult) {
            Boolean result = (Boolean) objResult;
            // A cancelled task redraws nothing, and an uncancelled one redraws only when some
            // record changed.
            if (isCancelled()) {
                return;
            }
            if (result && activity.recyclerView != null) {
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
