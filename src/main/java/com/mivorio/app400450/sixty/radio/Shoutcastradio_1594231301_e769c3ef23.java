/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and a
 * bound AudioCacheService. onCreate either builds the playlist directly from string-array
 * resources or asks the PlaylistManager service to load a saved JSON copy, expanding it when
 * loading fails. PlaylistManagerReceiver installs the result, syncs it into the audio service and
 * redraws the list. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes this, so broadcasts reach the activity only between the two. AudioServiceReceiver
 * and a one-second progressUpdater keep title, time and buttons current, while context-menu
 * actions cover track info, sharing, sound setting and cache work.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so the adapter calls back into onItemClick and
 * onCreateContextMenu with playlist indices. onCreateContextMenu stores the row index as each
 * MenuItem's item id and an action code as its group id, and onContextItemSelected reads both back
 * to find the track and the action.
 */
public class Shoutcastradio_1594231301_e769c3ef23 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean analyticsEnabled = true;
    private int toolbarColor;
    /**
     * Shared by all instances of this activity; isParentReachable asks it, with the "material"
     * key, whether a parent activity can be reached from here.
     */
    private static MivorioActivity.ParentActivityChecker parentReachability = new MivorioActivity.ParentActivityChecker();
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text last shown in the track info dialog. showTrackInfo fills
     * them, onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and
     * onCreate carry them across recreation so the dialog can be rebuilt with the same content and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri in isNewHtml; when the two are equal, preparing
     * DIALOG_PROGRESS skips the network lookup and shows empty metadata instead. It is written to
     * and read back from the saved state under the "LastBad7Html" key. Marked volatile because
     * lookup tasks may run off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * listener clear it. When it is true during onCreate, loadPlaylist is given a maximum age of
     * zero.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and sharing
     * passes it to StationNames.getName to build fallback share text.
     */
    int themeColor = -1;
    /**
     * Remember which sound type (one of the CONTEXT_MENU_RINGTONE, _NOTIFICATION_SOUND or
     * _ALARM_SOUND codes) and which playlist index a permission flow is for, so the choice
     * survives the asynchronous dialog, settings screen and permission result. Both are -1 when no
     * flow is pending and are reset to -1 when a flow finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll the list and, in savePlaybackState, to find the first fully visible row
     * that is stored as "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view does not exist yet,
     * so it can be saved with the instance state and compared with the no_track string by
     * AudioServiceReceiver.
     */
    private String statusText;
    private TextView currentTimeView;

    // Data-related
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the
     * PlaylistManager service. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    private PlaylistLoader cacheRequest;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created lazily by showToast and reused afterwards, so a new shuffle or repeat message
     * replaces the text of the same Toast object.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which runs from onCreate and onToolbarSwatchReady;
     * primaryColor then tints the play, pause and stop icons and the title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * onStop cancels this task and drops the reference so a later start does not act on a stale
     * one.
     */
    private CacheSyncTask cacheSyncTask;

    // Service-related
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from calling bindService a second time while a connection
     * is still pending; serviceBound turns true only in onServiceConnected. onStop unbinds and
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is selected; ringtone, notification and alarm start false
     * and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set by cacheConnection once bound. Download and delete actions call it directly when present
     * and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Miscellaneous
    private boolean timeTextVisible = false;
    /**
     * Created during activity construction, so it posts to the main thread; showTrackInfo and the
     * error paths of onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed once, by
     * refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and a bound
     * service, and is then reset to -1.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;

    // ContextMenu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_QUEUE = 14;
    private static final int CONTEXT_MENU_QUEUE_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_FROM_CACHE = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo", and its presence
     * during onCreate makes the saved playlist load with a maximum age of zero.
     */
    AudioItem pendingTrack;
    /**
     * True only on a fresh launch that did not come from a notification; it makes the first point
     * where playlist and service are both known play track 0 if the service is idle.
     */
    private boolean autoStartPending;

    /**
     * Builds and returns the string "radio_event" (the lower-cased "Radio" plus "_event"); it
     * makes no other call.
     */
    private static String sendAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist by the PlaylistManager service. A fresh Playlist with this
     * activity's path, AUTOMATIC source, current shuffle mode, repeat OFF and owner class name is
     * handed to the manager, and the EXPAND intent carries the resource ids of the files, titles,
     * descriptions and types arrays plus the JSON file name. The result comes back as
     * PLAYLIST_EXPANDED to PlaylistManagerReceiver, which installs it and hides the refresh
     * spinner that showRefreshAction starts here.
     */
    private void expandPlaylist()
    {
        final Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594231301_e769c3ef23/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist travels through the manager's static setCurrentPlaylist rather than in the
        // intent; PlaylistManagerReceiver later reads the finished result back with
        // getCurrentPlaylist.
        Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Shoutcastradio_1594231301_e769c3ef23_track_files);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Shoutcastradio_1594231301_e769c3ef23_track_titles);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Shoutcastradio_1594231301_e769c3ef23_track_descriptions);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Shoutcastradio_1594231301_e769c3ef23_track_types);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1594231301_e769c3ef23_playlist.json");
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Pushes the current playlist into the list: the first call creates the PlaylistAdapter, later
     * calls swap its playlist, and the saved scroll position is reapplied. It then performs any
     * pending auto-play once a bound service is also available.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return; // Not yet ready
        }

        // The adapter is created here rather than in onCreate because the playlist may only arrive
        // later through a PlaylistManager broadcast.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594231301_e769c3ef23));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play starts a track only when the service is stopped, or paused on a different
        // playlist, so something already playing or paused in this playlist is not restarted.
        // Example: launched with AutoPlayTrack 4 while the service is paused on this same
        // playlist, playTrack is skipped but autoPlayIndex is still reset to -1.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoStartPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service were present, whether or not a track was
            // started, so the track 0 auto-start is attempted at most once.
            autoStartPending = false;
        }
    }

    /**
     * A named private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices; it is
     * separate from the activity's own getPreferences store that keeps listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts from SEQUENTIAL; expandPlaylist, the direct setup in onCreate,
     * PlaylistManagerReceiver and the shuffle toggle (when there is no playlist) take the returned
     * value as the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (newShuffleMode == null)
        {
            if (playlist != null)
            {
                newShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                newShuffleMode = audioService.getShuffleMode();
            }
            else
            {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newShuffleMode;
    }

    /**
     * Reads "listIndex" (default 0) written by savePlaybackState and scrolls the list there; it
     * does nothing before onCreate has created the layout manager.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.SAVE", null,
            this, Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1594231301_e769c3ef23_playlist.json");
        Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.LOAD", null,
            this, Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1594231301_e769c3ef23_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMs);
        startService(intent);
    }

    /**
     * Stores the scroll position and playlist state in the activity's private preferences. It runs
     * from onPause and before a manual refresh, and commit writes synchronously so the values
     * exist before the activity may be stopped.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save the index of the first visible item in the list so that the proper
            // scroll location can be restored when returning to this activity

            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and the saved index then falls back to 0.
            if (firstVisibleItem != -1)
            {
                listIndex = firstVisibleItem;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this activity's, whatever its
     * playback state; AudioServiceReceiver and the button logic use it to ignore a service busy
     * with another playlist.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the permission is granted
     * at install time, so the method reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canSet = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Reports no phone service only when a TelephonyManager exists and its phone type is
     * PHONE_TYPE_NONE; a missing manager counts as having service. The ringtone menu entry and
     * startSetRingtoneService rely on it.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * refreshNeeded decides whether the options menu keeps a refresh item, refreshMenuItem is that
     * item once the menu exists, and refreshInProgress records that a spinner must be attached
     * when the item becomes available.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    private static boolean isExternalStorageMounted()
    {
        boolean mediaAvailable;
        mediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mediaAvailable;
    }

    /**
     * Attaches the progress layout to the refresh item when that item exists and clears
     * refreshInProgress; before the menu is created it sets refreshInProgress instead, and
     * onCreateOptionsMenu calls this again to attach the spinner then.
     */
    private void showRefreshAction()
    {
        boolean shouldStartProgress = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else
        {
            shouldStartProgress = true;
        }
        refreshInProgress = shouldStartProgress;
    }

    /**
     * Removes the spinner view and clears the deferred flag, so a menu created afterwards shows
     * the plain refresh item.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Stores the text in statusText first so it is kept even when the title view is not in the
     * layout yet, then looks the view up once and caches it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings title, time and play/pause buttons in line with the service, but only when the
     * service holds this playlist. The title is set only when the cached title view is null, which
     * onStop and playTrack arrange by clearing it.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                // Set up the track title, if not already set
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set up the current time, and schedule a progress update
                int currentTime = audioService.getPosition();
                // A position of -1 means the service has none yet, and the time shows "0:00"
                // instead of a formatted value.
                if (currentTime != -1)
                {
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                // Starts the one-second progressUpdater cycle while playing; the runnable keeps
                // rescheduling itself until playback stops.
                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Updates the seek bar and time text from the service position and reposts itself after 1000
     * ms while the service reports playing. When the seek bar is missing it uses the time view to
     * post instead; once playback stops it simply is not reposted, and updatePlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        // Update the seekBar and the current time
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        // Default these if we're not playing yet
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    // Run again
                    if (audioService.isPlaying())
                    {
                        // Rescheduling stops as soon as isPlaying turns false, so a paused or
                        // stopped service ends the cycle without an explicit remove.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        // Update the current time
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        // Default this if we're not playing yet
                        setCurrentTime("0:00");
                    }

                    // Run again
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Flashes the time text while paused: each tick applies the current visibility flag and then
     * flips it. AudioServiceReceiver starts it on Paused and stops it on Preparing, Playing and
     * Stopped, each time forcing the view visible so it is not left hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(
        new Runnable()
        {
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(
                        timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                    timeTextVisible = !timeTextVisible;
                }
            }
        });

    /**
     * Looks up the time view once and caches it; onStop clears the cache so the next lookup sees
     * the current layout.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, then obtains the
     * playlist either directly from resources or through the PlaylistManager service. Service
     * binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set the layout
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Whether the track information was being obtained before the restart
        boolean restoringForTrackInfo = false;

        setToolbarTitle(R.string.Shoutcastradio_1594231301_e769c3ef23_activity_title);
        // Inflates the radio controls into the music_controls stub; setInflatedId(NO_ID) makes the
        // inflated root keep the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            final View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and given this activity as click listener; onClick tells
        // them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is set up before any playlist exists so that refreshPlaylistView, called later
        // from onCreate or from a broadcast, can attach the adapter.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still -1, so a value set earlier in the instance is kept.
        if (themeColor == -1)
        {
            themeColor = StationNames.getDefaultId(this);
        }

        // Restores what onSaveInstanceState wrote, using the same keys; a non-null pendingTrack
        // means an info lookup was in flight when the activity was destroyed.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the track being obtained for track information if there is one
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoringForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore whether track refresh is in progress (the
            // action bar item may not be initialized at this point)
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore whether track refresh is needed
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "fromNotification" marks a launch from a notification, which, like any recreation with
        // saved state, must not auto-start track 0.
        final Intent intent = getIntent();
        boolean loadFromParent = false;
        if (intent != null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            loadFromParent = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the app list gives savedInstanceState null and
        // fromNotification false, so autoStartPending is true; a rotation or a notification launch
        // leaves it false.
        autoStartPending = (savedInstanceState == null) && (!loadFromParent);

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is started here.
        if (!Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Shoutcastradio_1594231301_e769c3ef23_track_types,
                R.array.Shoutcastradio_1594231301_e769c3ef23_track_files);

            // An expandable playlist is loaded from the saved JSON with a maximum age of
            // 86,400,000 ms (1000 × 60 × 60 × 24), or 0 when the track info dialog was open or its
            // lookup in flight. If the manager cannot load it, PLAYLIST_NOT_LOADED triggers
            // expandPlaylist.
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Load the saved playlist if it's less than 1 day old
                loadPlaylist((showingTrackInfo || restoringForTrackInfo)
                    ? 0
                    : (1000L * 60 * 60 * 24) // 1 day
                );
            }
            else
            {
                // The playlist is not expandable, so set it up directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist synchronously from the four string arrays, with the same
                // source, shuffle, repeat and owner settings that expandPlaylist uses.
                expander.path = "Shoutcastradio_1594231301_e769c3ef23/radio_playlist_22";
                Playlist.PlaylistExpander initialized = expander.fromResources(this,
                    R.array.Shoutcastradio_1594231301_e769c3ef23_track_files,
                    R.array.Shoutcastradio_1594231301_e769c3ef23_track_titles,
                    R.array.Shoutcastradio_1594231301_e769c3ef23_track_descriptions,
                    R.array.Shoutcastradio_1594231301_e769c3ef23_track_types);
                initialized.source = Playlist.PlaylistSource.AUTOMATIC;
                initialized.shuffleMode = getPlaylistMode();
                initialized.repeatMode = Playlist.RepeatMode.OFF;
                initialized.ownerClassName = getClass().getName();
                playlist = initialized.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist will be set when the load broadcast is received
            if (savedInstanceState == null)
            {
                // Only on a fresh start is expandability recomputed; after recreation the saved
                // PlaylistIsExpandable value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594231301_e769c3ef23_track_types,
                    R.array.Shoutcastradio_1594231301_e769c3ef23_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Reattaches the spinner for an expansion that is still running, for example after a
            // rotation.
            if (Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.isExpanding(this))
            {
                // Show the refreshing indicator
                showRefreshAction();
            }
        }

        // Set the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Volume keys now adjust the music stream; the content ad is then loaded into its layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display rotation at init
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Set the colors of all the themed items
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle =
            getString(R.string.Shoutcastradio_1594231301_e769c3ef23_activity_title);
        return activityTitle;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String parentClasses[] =
            getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the stopped state the playlist may be stale. The manager's stored status
     * decides: EXPANDED triggers a fresh expansion, SAVED a reload with a one-day maximum age, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000L * 60 * 60 * 24); // 1 day
            }
        }
    }

    /**
     * Runs on each start: reads the player type preference, binds the audio and cache services,
     * registers the audio, ringtone and playlist receivers, and refreshes the playback UI from
     * whatever service state is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind issued earlier, for example by playTrack, is not
        // repeated before it connects.
        if ((this.serviceBound == false) && (this.serviceBindRequested == false))
        {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            // The PLAYER_TYPE extra 3 is the same value this activity writes to
            // audioService.playerType elsewhere.
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; cacheConnection selects and loads the cache file
        // when it connects.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // At this point the service may not be connected yet, in which case nothing changes;
        // onServiceConnected repeats the update.
        updatePlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Persists the list position and playlist state each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. The audioService reference
     * itself is kept until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy keeps a second save or an expansion from
        // overlapping.
        if (playlistExpandable && !Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the cached views
        trackTitleView = null;
        // The cached views are dropped so the next start looks them up again; the title view being
        // null also makes updatePlaybackUi reset the title.
        seekBar = null;
        // Stopping the blinker alone could leave the time hidden mid-flash, so the view is forced
        // visible.
        timeBlinker.stop();
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clears the spinner and the deferred flag; the PlaylistManager status checked in onCreate
        // or onRestart decides later whether it returns.
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info lookup so its callback does not act on a destroyed activity, and
     * drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate restores. The track info scroll offset is read from the live
     * dialog view only when the dialog is showing; otherwise the last stored trackInfoScrollY is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without this, the description would reopen scrolled to the top after recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        // Saved under "StartProgressWhenActionReady" because the menu item may not exist when
        // onCreate restores it.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the radio options menu, keeps or removes the share and refresh items, and passes
     * the inflater to the base class with false as the last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Handle the refresh item
        if (refreshNeeded)
        {
            // The refresh item is remembered here so showRefreshAction and hideRefreshAction can
            // change its action view later; a deferred spinner is attached right away.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the already built menu.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Items whose case leaves handled false fall through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The list position is saved before expansion so restoreListPosition can return to it
            // when the new playlist is shown.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                handled = true;

                final String eventAction = sendAnalyticsEvent();
                final String eventLabel = getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Menu shuffle choices change and persist the mode without a toast, because no change
            // text is passed.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat choices count as handled only when a playlist exists; without one they go to
            // the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // This handler shows the no_current_track message and moves nothing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Builds share text from, in order: the service's now-playing text and shareable uri,
            // the playlist's current track through describeTrack, and finally the station name.
            case R.id.share:
            {
                String sharable = "";
                // Example: with now-playing text "Night Show" and a current item whose uri U is
                // shareable, the text is listening_to formatted with "Night Show", then a space,
                // then U. A title equal to the no_track string is left out.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                        (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track))))
                    {
                        sharable = getString(R.string.listening_to, title);
                    }
                    AudioItem shareTrack = audioService.getCurrentItem();
                    if ((shareTrack != null) && (shareTrack.hasShareableUri()))
                    {
                        if (sharable.length() > 0)
                        {
                            sharable += " ";
                        }
                        sharable += shareTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a service track, the playlist's current track is described; a
                    // current index of -1 skips this.
                    AudioItem shareTrack = playlist.getCurrentItem();
                    sharable = describeTrack(shareTrack);
                }
                // Falls back to the station name from themeColor when nothing else produced text.
                if (sharable.length() == 0)
                {
                    sharable = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharable);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then persists it as
     * REPEAT_MODE. A toast appears only when change text is given, which the toolbar toggle does
     * and the menu items do not.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String changeText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the setting
        SharedPreferences preferences = getAppPreferences();
        // commit writes synchronously, so the new mode is stored before the method returns.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Null or empty text means a silent change.
        if (changeText != null && changeText.length() > 0)
        {
            showToast(changeText);
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast so rapid toggles update one
     * message.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and separately on the service's playlist,
     * since the two may be different objects, then persists it as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String changeText)
    {
        Playlist currentPlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        // The service's playlist is only reachable while bound; without a service only the local
        // playlist and preferences change.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }

        // Save the setting
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (changeText != null && changeText.length() > 0)
        {
            showToast(changeText);
        }
    }

    /**
     * Shows exactly one of play and pause. The pause button appears only when the caller reports
     * playing and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service playing a different playlist passes playing true, but
        // isPlaylistPlaying is false, so play stays visible.
        boolean isPlaying = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the primary color and applies it to the controls. An argument of -1 means read the
     * text color of the toolbar theme; if that theme is missing, the previous primaryColor is
     * kept. The secondary color is derived from the primary through the toolbar theme's tint.
     */
    private void applyThemeColors(int pendingColor)
    {
        // Example: onCreate passes -1, so the toolbar theme's text color becomes primary;
        // onToolbarSwatchReady passes the swatch color, which is stored directly.
        if (pendingColor == -1)
        {
            // No custom color; read the primary color from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                pendingColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = pendingColor;
            }
        }
        else
        {
            // Store the primary theme color
            primaryColor = pendingColor;
        }

        // Start with secondary = primary
        secondaryColor = primaryColor;

        // Get the secondary from the toolbar theme
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // Secondary starts equal to primary and is replaced only when a toolbar theme exists.
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Make color adjustments
        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its color with the primary color.
        // The title and time views are looked up into locals here, leaving the cached fields
        // unchanged.
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * outside-touch cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Called by the base class when the toolbar colors are known; a title color of -1 leaves the
     * control background alone.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int primaryBackgroundColor)
    {
        // The controls are found as a LinearLayout under the music_controls id, so the inflated
        // controls root must keep that id and be a LinearLayout.
        if (titleColor != -1)
        {
            // Remember the color
            toolbarColor = titleColor;

            // Decorate the control background, if initialized
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the primary and secondary foreground colors as well
        applyThemeColors(primaryBackgroundColor);
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException. Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int titleId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        String title = getString(titleId);
        return title;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone is not requested on a
     * device without phone service. Then it starts SetRingtoneService with the item, the playlist
     * folder and the type; each failed check shows a toast instead.
     */
    private void startSetRingtoneService(int which, int setType)
    {
        // Set the ringtone to the selected track
        if (isExternalStorageMounted())
        {
            // The index comes from the context menu item id or from pendingPermissionItem, and
            // isValidIndex guards it before getItem.
            if (playlist != null)
            {
                boolean isItemValid = playlist.isValidIndex(which);
                AudioItem trackItem = null;
                if (isItemValid)
                {
                    trackItem = playlist.getItem(which);
                }
                if (trackItem != null)
                {
                    // A live stream has no fixed file to install as a sound, so it is refused with
                    // a message naming the sound type.
                    if (trackItem.type.isLiveStream())
                    {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasPhoneService()) && (setType == RingtoneManager.TYPE_RINGTONE))
                    {
                        final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The outcome is broadcast as RINGTONE_SET or ERROR, which
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", setType);
                        startService(intent);
                    }
                }
                else
                {
                    final String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                final String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the sound flow, after write settings: records the pending type and index,
     * then checks WRITE_EXTERNAL_STORAGE. When granted, it maps the CONTEXT_MENU code to a
     * RingtoneManager type and starts the service at once.
     */
    private void setSoundWithPermission(int setType, int when)
    {
        pendingPermissionType = setType;
        pendingPermissionItem = when;
        // Without the permission, the request code is the CONTEXT_MENU code itself. Example: a
        // notification sound request uses code 2, and onRequestPermissionsResult maps 2 back to
        // TYPE_NOTIFICATION.
        int requestResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (requestResult != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted, explain why it is required
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When Android reports that a rationale should be shown, the confirm dialog
                // explains first; OK issues the request and Cancel or dismissal clears the pending
                // values.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new Dialog.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    // The request code is read from pendingPermissionType because
                                    // the listener runs later, after setSoundWithPermission has
                                    // returned.
                                    ActivityCompat.requestPermissions(
                                        Shoutcastradio_1594231301_e769c3ef23.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;
                                }

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                // The request is completed in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    setType);
            }
        }
        else
        {
            // Pending values are cleared once the service has been started, since the flow is
            // complete.
            switch (setType)
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    startSetRingtoneService(when, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                {
                    startSetRingtoneService(when, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND:
                {
                    startSetRingtoneService(when, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step of the sound flow when the app cannot write system settings: after confirmation
     * it opens the system write-settings screen for this package with request code 50.
     * onActivityResult then re-checks the permission and continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int setType, int when)
    {
        pendingPermissionType = setType;
        pendingPermissionItem = when;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new Dialog.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            // The package: uri opens the settings page for this application
                            // instead of the general list.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Completes a storage permission request started by setSoundWithPermission, using
     * pendingPermissionItem as the track index. An empty result array, as for an interrupted
     * request, or a denial does nothing; unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                // grantResults is checked for length first because an interrupted request delivers
                // empty arrays.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared for every request code, so a later result cannot reuse a
        // stale index.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Request code 50 matches the write-settings screen launched by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                // Re-entering setSoundWithPermission moves on to the storage permission check, so
                // one tap can chain through both permissions.
                if (canWriteSettings())
                {
                    // Both pending values must still be set; a flow already cleared by a dialog
                    // cancel is not resumed.
                    if ((pendingPermissionType != -1) && (pendingPermissionItem != -1))
                    {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shares one playlist row chosen from the context menu; the menu item id is the row index.
     * Missing playlist or track produces a toast and no share intent.
     */
    private void startShareActivity(int menuItemId)
    {
        Intent sendIntent = null;
        if (playlist != null)
        {
            AudioItem shareTrack = playlist.getItem(menuItemId);
            if (shareTrack != null)
            {
                String sharable = describeTrack(shareTrack);

                if (sharable.length() == 0)
                {
                    sharable = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharable);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (sendIntent != null)
        {
            startActivity(sendIntent);
        }
    }

    /**
     * Formats a track for sharing and wraps it in the listening_to string. With a title, extras
     * are appended in parentheses in artist, album, year order with commas, then a shareable uri
     * after a space. Without a title, a non-empty uri is used alone, and a null track yields an
     * empty description.
     */
    private String describeTrack(AudioItem track)
    {
        String description = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasExtras = hasArtist || hasAlbum || hasYear;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with album "B" as well it gives "Song (A, B, 1999)".
                if (hasExtras)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                String streamUrl = track.uri;
                // The uri is appended only when hasShareableUri is true, so local or non-public
                // locations stay out of the text.
                if (track.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += streamUrl;
                }
                description = title;
            }
            else
            {
                String streamUrl = track.uri;
                if (streamUrl != null && streamUrl.length() > 0)
                {
                    description = track.uri;
                }
            }
        }
        // The returned text is always passed through the listening_to format string, even when the
        // description is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Builds the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created, replacing the earlier
                // reference.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                // An indeterminate progress dialog is shown while an info task runs; its content
                // is started in onPrepareDialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the dialog cancels the task and calls removeDialog, so the
                        // next showDialog creates a fresh dialog and prepares a new lookup.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the stored fields into
     * the view; for progress it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists, so a dialog
                // restored without content is left as inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream-statistics and description sections follow
                    // the same rule: heading, divider and text are visible when the value is
                    // non-empty and GONE otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored only in the description branch, since
                            // that is the part that can grow beyond the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted because the ScrollView has no measured
                                // content until after layout; an immediate scrollTo would be
                                // clipped.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the lookup by track kind: live streams use StreamInfoTask, assets
            // AssetInfoTask, and other tracks UrlInfoTask. Each path ends in showTrackInfo,
            // directly or through the TrackInfoLoadedCallback class, which closes this dialog and
            // opens the info dialog.
            case DIALOG_PROGRESS:
            {
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    // StreamInfoTask reports success or error through its listener; an error still
                    // opens the dialog, using the track's own data with null metadata.
                    if (track.type.isLiveStream())
                    {
                        // A uri equal to lastBadHtml, or a null uri, skips the network and shows
                        // empty metadata at once.
                        if (isNewHtml(track.uri))
                        {
                            pendingTrack = track;
                            final StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(final TrackMetadata info)
                                {
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    showTrackInfo(track, null);
                                }
                            };

                            // The task is stored in infoTask before it runs so the progress
                            // dialog's cancel listener and onDestroy can cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = track;
                        // Non-stream results go through this callback object, which is given the
                        // activity and the track.
                        final TrackInfoCallback listener = new Shoutcastradio_1594231301_e769c3ef23_TrackInfoLoadedCallback(this, track);

                        // Asset files are opened from the APK's assets, prefixed with the playlist
                        // folder when one is set.
                        if (track.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try
                            {
                                final String filePath = track.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                final String pathToAsset = (folder != null && !"".equals(folder)) ? folder + "/" + filePath : filePath;

                                // openFd runs on the calling thread and may throw IOException, for
                                // example for a compressed or missing asset, which the catch below
                                // handles.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToAsset)});
                            }
                            catch (IOException e)
                            {
                                // On failure the task and pending track are dropped, then closing
                                // the dialog and the toast are posted to run after the current
                                // showDialog call has returned.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            final String message = getString(R.string.error_could_not_get_track_info);
                                            Toast.makeText(Shoutcastradio_1594231301_e769c3ef23.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    // We don't have the track, so something is wrong
                    if (mainHandler != null)
                    {
                        // A null pendingTrack cannot be looked up, so the dialog is removed on the
                        // next main-thread turn and an error toast is shown.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                                final String message = getString(R.string.error_could_not_get_track_info);
                                Toast.makeText(Shoutcastradio_1594231301_e769c3ef23.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. Example: a null uri gives false,
     * so DIALOG_PROGRESS shows empty metadata without a network call.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNew = false;
        if (uri != null)
        {
            isNew = !uri.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Final step of a lookup: it may be called from task callbacks, so it clears the task fields
     * at once and posts the dialog swap to the main thread through mainHandler.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata info)
    {
        // Clearing these first means a later cancel or onDestroy does not cancel a task that has
        // already finished.
        infoTask = null;
        pendingTrack = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hide the progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    String title;
                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact object and null count as no metadata.
                    if (info == null || info == TrackMetadata.empty())
                    {
                        title = track.title;
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        // Example: track title "Radio X" and song title "Tune" become "Radio X",
                        // two line separators, then "Tune"; an empty song title leaves only "Radio
                        // X".
                        title = (info.getSongTitle().length() > 0)
                            ? track.title + separator + separator + info.getSongTitle()
                            : track.title;
                        // The statistics block is five lines joined by the line separator: online
                        // or offline (any status other than 0 counts as online), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Resetting the scroll offset makes a new dialog open at the top rather than
                    // at a previous dialog's saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks that the file at the
     * service's path exists on disk.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. When the service is busy with an unrelated playlist, the method returns
     * without replacing it.
     */
    private void syncAudioServiceToNewPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            // A service with no playlist simply receives the new one with default state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match the activity's playlist, the
                // service's position is carried over; callers set the playlist field to
                // newPlaylist just before calling.
                if (!servicePlaylist.matches(playlist))
                {
                    // If the service's playlist is not the same playlist as the new one, the
                    // service keeps its own playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item at that index is its
                    // current item; otherwise the current item is searched in the new playlist,
                    // first by item and then by uri.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the right playing or paused marker for the
                // carried-over track.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new playlist and player type 3 here, after the earlier return
            // for an unrelated playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Dispatches context menu choices: the group id names the action and the item id is the
     * playlist row. Recognised groups return true; anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int menuItemId = item.getItemId();
        // An item id of -1 carries no row, so it is passed on unhandled.
        if (menuItemId != -1)
        {
            switch(item.getGroupId())
            {
                // The lookup itself starts when DIALOG_PROGRESS is prepared; storing pendingTrack
                // first is what onPrepareDialog reads.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(menuItemId);
                        if (track != null)
                        {
                            pendingTrack = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Sound choices first need permission to write system settings, then storage
                // permission; each step resumes the next through onActivityResult and
                // onRequestPermissionsResult.
                case CONTEXT_MENU_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        // canWriteSettings is true before API 23, so older devices go straight to
                        // the storage check.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_RINGTONE, menuItemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, menuItemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, menuItemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, menuItemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND, menuItemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, menuItemId);
                        }
                    }
                    break;
                }

                // The row is shared through startShareActivity, independent of what the service is
                // playing.
                case CONTEXT_MENU_SHARE:
                {
                    if (shareAllowed)
                    {
                        startShareActivity(menuItemId);
                    }
                    break;
                }

                // Downloads a non-live track and plays it when the download completes. A PLAY
                // intent for AudioService, carrying the row index, playlist id, manager action
                // prefix, optional title and a PendingIntent that reloads the saved playlist JSON,
                // is wrapped in a PendingIntent and given to the cache service to fire afterwards.
                case CONTEXT_MENU_DOWNLOAD_PLAY:
                {
                    if (playlist != null)
                    {
                        final AudioItem contextItem = playlist.getItem(menuItemId);
                        if ((contextItem != null) && (contextItem.isDownloadable()) && (!contextItem.type.isLiveStream()))
                        {
                            // Both PendingIntents get fresh request codes from
                            // IdGenerator.next(). Android returns an existing PendingIntent when
                            // request code and Intent match, so a repeated code would reuse an
                            // earlier track's extras.
                            final int requestId = IdGenerator.next();
                            final Playlist contextPlaylist = playlist;
                            final String title = contextItem.title;

                            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", menuItemId);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (contextPlaylist != null)
                            {
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", contextPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                            }
                            // The load intent lets the service reload this activity's saved
                            // playlist file when it starts playing without the activity.
                            Intent loadIntent = Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1594231301_e769c3ef23_playlist.json");
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestId, intent, 0);

                            if (playPendingIntent != null)
                            {
                                // A bound cache service receives the call directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(contextItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", contextItem.uri);
                                    serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }

                                final String eventAction = sendAnalyticsEvent();
                                final String eventLabel = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                final String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download of a downloadable, non-live track without autoplay;
                // downloadIfAbsent is used when the cache service is bound.
                case CONTEXT_MENU_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        final AudioItem contextItem = playlist.getItem(menuItemId);
                        if ((contextItem != null) && (contextItem.isDownloadable()) && (!contextItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadIfAbsent(contextItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound service because there is no intent-based fallback
                // here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        final AudioItem contextItem = playlist.getItem(menuItemId);
                        if (contextItem != null)
                        {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    break;
                }

                // Both queue entries start the row immediately through playTrack.
                case CONTEXT_MENU_QUEUE:
                case CONTEXT_MENU_QUEUE_PLAY_NOW:
                {
                    playTrack(menuItemId);
                    final String eventAction = sendAnalyticsEvent();
                    final String eventLabel = getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when this row is the current track of the playlist the
                // service holds; auto-resume is turned off first.
                case CONTEXT_MENU_PAUSE:
                    // Without these checks a pause or stop on one row could interrupt another
                    // playlist's playback.
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resets the cached progress of a row to 0. If that row is the service's current
                // track of this playlist, playback is stopped first; with no service the choice
                // does nothing.
                case CONTEXT_MENU_CLEAR_FROM_CACHE:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean cacheChanged = false;
                        // The current-track case resets progress only if the cache service is
                        // bound, but still counts as a change so the list redraws.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId)))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                            }
                            cacheChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                            cacheChanged = true;
                        }
                        // The list is redrawn so row indicators reflect the stopped playback or
                        // reset progress.
                        if (cacheChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deleting goes through the bound cache service when available and otherwise
                // through a DELETE intent.
                case CONTEXT_MENU_DELETE:
                {
                    if (playlist != null)
                    {
                        final AudioItem contextItem = playlist.getItem(menuItemId);
                        if (contextItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(contextItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", contextItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A tap on a row plays it; negative indices are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        final String eventAction = sendAnalyticsEvent();
        final String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu only for valid indices. Each entry uses the row index as item id so
     * onContextItemSelected can recover the track, and the track info entry is added only when the
     * item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            // Only show the context menu for valid items
            if (playlist.isValidIndex(index))
            {
                // A missing item still gets a generic header, and the permitted sound and share
                // entries are still added.
                AudioItem menuItem = playlist.getItem(index);
                if (menuItem != null)
                {
                    menu.setHeaderTitle(menuItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs phone service, matching the check in
                // startSetRingtoneService.
                if (ringtoneAllowed && hasPhoneService())
                {
                    menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop go to the service; previous and
     * next move the service's track when it holds this playlist, and otherwise only the local
     * cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed to the service before starting so the TRACK_INDEX
                    // extra refers to this playlist; it is the current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String eventAction = sendAnalyticsEvent();
                    final String eventLabel = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous is sent to it; otherwise only the
                // local current index moves and the list redraws.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // Example: with the service idle on another playlist, tapping next advances
                    // this playlist's cursor with reason MANUAL and plays nothing.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, with a toast naming the new state.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist as
                // OFF, and shows a toast for each step.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread and redraws the list on
     * the main thread when a record changed. The activity field must be set before execute,
     * because doInBackground reads the activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by the code that creates the task; it is read in both the background and
         * main-thread phases.
         */
        Shoutcastradio_1594231301_e769c3ef23 activity;

        /**
         * A cancelled task makes no UI change, so a task cancelled by onStop does not touch the
         * list.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground, so it is never null here.
            Boolean uiChange = (Boolean) result;
            if (!this.isCancelled() && uiChange)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks the playlist and corrects cache records: stale pins are cleared, downloaded
         * entries are pinned or reset, queued entries may be downloaded, and playing or streaming
         * markers are fixed. It checks isCancelled before each row so onStop can end it early.
         */
        @Override
        protected Object doInBackground(Object[] unused)
        {
            boolean uiChange = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback state is reconciled too; without one, only pin and
                // download validity are checked.
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // For a different playlist the service's current item is not used; rows are
                    // compared against AudioItem.empty() instead.
                    final AudioItem playerTrack = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioTrack = activity.playlist.getItem(i);
                        if (audioTrack == null)
                        {
                            continue;
                        }

                        String url = audioTrack.uri;
                        boolean playItem = audioTrack.matches(playerTrack);

                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // if the cache is invalid, reset the pin or mark it not downloaded
                            if (cacheItem.pinned)
                            {
                                // A pin is valid only while caching is enabled and the cached file
                                // exists; otherwise it is cleared.
                                boolean validCache = useCache && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!validCache)
                                {
                                    // Clear the pin
                                    activity.audioCacheService.setItemPinned(url, false);
                                    uiChange = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry whose file is gone, or with caching disabled,
                                // goes back to NONE; a valid one is pinned. Both cases count as a
                                // UI change.
                                boolean validCache = useCache && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!validCache)
                                {
                                    // Clear the download
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemPinned(url, true);
                                }
                                uiChange = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries are downloaded only when auto-download is on and the
                            // track is downloadable and not a live stream.
                            if ((useDownload) && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if ((audioTrack.isDownloadable()) && (!audioTrack.type.isLiveStream()))
                                {
                                    activity.audioCacheService.downloadIfAbsent(audioTrack.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                            {
                                // Only handle if not playing
                                if ((!samePlaylist) || (!playItem))
                                {
                                    // A PLAYING or STREAMING marker left on a row the service is
                                    // not playing is reset to STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    uiChange = true;
                                }
                            }
                        }

                        // The service's current row in this playlist then gets STREAMING or
                        // PLAYING while playing, or PAUSED while paused.
                        if (samePlaylist)
                        {
                            if (playItem)
                            {
                                // Example: row 3 is the service's current item and the service is
                                // streaming, so row 3 becomes STREAMING and the list redraws.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    uiChange = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    uiChange = true;
                                }
                            }
                        }
                    }
                }
                else // Service is not running
                {
                    // Without a service, playback markers are left alone and only pins and
                    // downloads are checked.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioTrack = activity.playlist.getItem(i);
                        if (audioTrack == null)
                        {
                            continue;
                        }

                        String url = audioTrack.uri;

                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // if the cache is invalid, reset the pin or mark it not downloaded
                            if (cacheItem.pinned)
                            {
                                boolean validCache = useCache && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!validCache)
                                {
                                    // Clear the pin
                                    activity.audioCacheService.setItemPinned(url, false);
                                    uiChange = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean validCache = useCache && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!validCache)
                                {
                                    // Clear the download
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemPinned(url, true);
                                }
                                uiChange = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return uiChange;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded case: the new playlist replaces the activity's, is synced into the service,
            // shown, saved again and, when appropriate, given to the service.
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one.
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is reset to OFF and shuffle taken from getPlaylistMode, whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager's static current playlist is the result; a null value leaves the
                // activity unchanged.
                Playlist loadedPlaylist = Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the list refresh so the carried-over current index is
                    // what the list shows.
                    syncAudioServiceToNewPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back through the SAVE action.
                    savePlaylist();

                    // When the service was idle or on the old playlist, it now receives the new
                    // object.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused service on this playlist restarts the time blinking that a freshly
                    // shown UI would lack.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy (missing or older than the maximum age), so the playlist is
                // rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded case mirrors the loaded case without re-saving, because the EXPAND
                // request already asked for a save.
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServiceToNewPlaylist(playlist);
                    refreshPlaylistView();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no expanded playlist was available.
                hideRefreshAction();
            }
            else if (!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // If the state is an error state, hide the refresh indicator if showing
                final String statusString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                // A missing STATUS extra leaves the indicator as it is.
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the UI from AudioService broadcasts. Broadcasts while the service holds another
     * playlist, or no service is bound, are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore events that are not for this activity's playlist
            if (!isPlaylistPlaying())
            {
                // Also returns when audioService is null, because isPlaylistPlaying is then false.
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the now-playing text, shows the pause button ahead of
                    // playback, and resets position and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true lets updatePlayPauseButtons show pause during preparation,
                        // before isPlaying turns true.
                        updatePlayPauseButtons(true);

                        if ((timeBlinker != null) && (currentTimeView != null)) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing reruns updatePlaybackUi, which restarts the progress cycle, and
                    // stops any blinking.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if ((timeBlinker != null) && (currentTimeView != null)) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused starts blinking the time; progressUpdater stops itself because
                    // isPlaying is false.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }

                    // Stopped looks up the seek bar if needed, resets position and time, shows
                    // play and stops blinking.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if ((timeBlinker != null) && (currentTimeView != null)) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track text.
                        if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so row markers match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // POSITION_CHANGED updates the time text, and the seek bar when present, from the
            // SEEK_POSITION extra, which defaults to 0.
            if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Example: SEEK_POSITION 65000 sets the seek bar to 65000 and shows whatever
                    // TimeFormatter.format returns for that value.
                    int currentPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                }
                else
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                }
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While the service is stopped and the title shows something other than
                    // no_track, the new text is replaced by an empty title, matching the Stopped
                    // handling.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // Error messages replace the title; broadcasts without a message change nothing.
            if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    /**
     * Makes a row current and asks the service to play it. With no service, only the local current
     * index changes.
     */
    private void playTrack(int which)
    {
        if (playlist != null)
        {
            // The index is set before the service gets the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(which);
        }

        // The track is read through the adapter, so recyclerView must already exist; before the
        // adapter is set, track is null and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null)
            ? (AudioItem) adapter.getItem(which)
            : null;

        // The service receives this playlist, player type 3 and auto-resume off before the PLAY
        // intent with the row index is started.
        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", which);
            startService(startIntent);

            // Clearing the cached title view makes updatePlaybackUi take the new now-playing text.
            trackTitleView = null;

            // Bind to the service if not yet bound; the UI is updated once connected
            if (!serviceBound)
            {
                // An unbound service is bound with the same intent; onServiceConnected then
                // updates the UI, so the method returns early.
                serviceBindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Handles the audio service binding: stores the service, refreshes the UI, reconciles
     * playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; a null reference is tolerated by the checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The service may already be playing, so bring the UI to the current state
            updatePlaybackUi();

            if (audioService != null)
            {
                // A service already paused on this playlist gets the blinking time straight away.
                if ((isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (timeBlinker != null)
                    {
                        timeBlinker.start();
                    }
                }
            }

            // Synchronize the playlist with the audio service
            if ((playlist != null) && (audioService != null))
            {
                // A service with no playlist, or an empty one, receives this activity's playlist
                // with auto-resume off.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Checking size as well as null lets an empty leftover playlist be replaced.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist))
                {
                    // When both are the same playlist, the service's object is adopted so its
                    // current index and state drive the list.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Here both the pending auto-play index and the track 0 auto-start use the
                // stopped/paused check that refreshPlaylistView applies.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play uses the same rule as refreshPlaylistView, so whichever of the two
                // first has both playlist and service performs it and clears the flags.
                if (autoPlayIndex >= 0)
                {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference remains until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding and loads this activity's cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Selects the shared "audio_cache.dat" file, then loads the activity's own cache file
            // in the background.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594231301_e769c3ef23_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the cacheRequest field; audioCacheService keeps its last
            // value.
            cacheBound = false;
            cacheRequest = null;
        }
    };
}
