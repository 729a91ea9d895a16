/*
 * Drives a radio station screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView and controls playback by sending intents to a bound AudioService. Loading,
 * expanding and saving the playlist are handed to the PlaylistManager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver updates the
 * title, time label, seekbar and play/pause buttons from the player's broadcasts. The audio and
 * cache services are bound in onStart and unbound in onStop, and the three receivers share that
 * lifetime, so most methods check audioService or audioCacheService for null. Auto-play of the
 * first or a requested track waits until both a playlist and the service exist, and
 * onServiceConnected or refreshList starts it, whichever finds both ready.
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
 * The activity is its own click and context-menu listener: refreshList passes this object to the
 * PlaylistAdapter constructor, and the adapter calls back into onItemClick and onCreateContextMenu
 * with a row index.
 */
public class Shoutcastradio_1594233767_a2c05d546f extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Activity identity
    private static boolean enabled = true;
    /**
     * Static, so one checker serves all instances of this screen; isParentReachable asks it
     * whether a parent activity can be reached.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    // Context menu group ids
    static final int GROUP_ID_RINGTONE = 1;
    static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    static final int GROUP_ID_ALARM_SOUND = 3;
    static final int GROUP_ID_SHARE = 4;
    static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    /**
     * onContextItemSelected switches on these group ids and reads the playlist index from the item
     * id. onCreateContextMenu adds only the ringtone, notification, alarm, share and track-info
     * groups; the other groups have handlers but are not added there.
     */
    public static final int MENU_GROUP_DOWNLOAD = 11;
    static final int CONTEXT_MENU_CACHE = 12;
    static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static final int GROUP_ID_PLAY = 14;
    static final int GROUP_ID_PLAY2 = 15;
    static final int GROUP_ID_PAUSE = 16;
    static final int GROUP_ID_STOP = 17;
    static final int GROUP_ID_REWIND = 18;
    static final int CONTEXT_MENU_CLEAR = 19;

    // Pending request codes for setting a track as a sound
    static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These codes are also the permission request codes given to requestPermissions, so
     * onRequestPermissionsResult switches on the same values. They equal some GROUP_ID values
     * numerically but form a separate set.
     */
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;

    // Ringtone types passed to SetRingtoneService
    static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * setAsSoundWithPermission and onRequestPermissionsResult pass these values to setAsRingtone
     * as the literals 1, 2 and 4; ringtoneTypeName maps each one to a display string and throws
     * for any other value.
     */
    static final int RINGTONE_TYPE_NOTIFICATION = 2;
    static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the pending sound request when this code comes back with the
     * permission granted.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO_DISPLAY = 2;
    /**
     * Wait dialog shown while track info is fetched. onPrepareDialog starts the fetch when this
     * dialog is prepared, and the fetch result removes it and shows DIALOG_TRACK_INFO_DISPLAY.
     */
    static final int DIALOG_TRACK_INFO_WAIT_PROGRESS = 3;

    // Theme and layout
    int accentStyle = -1;
    /**
     * The initial value is replaced by applyThemeColors whenever it finds a toolbar theme or
     * receives a color other than -1.
     */
    private int toolbarBaseColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady and used there as the control bar background.
     */
    private int toolbarColor;

    // App preferences
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both keys hold enum names written by setRepeatMode and setShuffleMode into the named
     * preferences returned by getPrefs.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Saved / restored instance state
    private boolean retainingConfig;
    /**
     * Keys shared by onSaveInstanceState and onCreate; each field is written and read under the
     * same key, so renaming a key on one side loses that value across recreation.
     */
    private static final String STATE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    /**
     * Stores refreshSpinning: a refresh spinner was requested before the menu item existed, and
     * onCreateOptionsMenu shows it once the item is created.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Stores lastBadHtml, so a recreated activity still skips a new lookup for the stream URL
     * whose last lookup found nothing.
     */
    private static final String STATE_TRACK_INFO_7_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * The trackInfo* fields hold the text of the track-info dialog. The fetch callbacks or
     * applyShoutcastInfo fill them, onPrepareDialog copies them into the views, and they survive
     * recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, read in onSaveInstanceState while the dialog is
     * open and reapplied in onPrepareDialog; each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitleText; it is saved and restored so the title label survives
     * recreation, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    // Playlist and now playing state
    private PlaylistLoader cacheBinding;
    /**
     * Cancelled and dropped in onStop when set.
     */
    private CacheSyncTask cacheSyncTask;

    // Track metadata
    private boolean playlistExpandable;
    /**
     * Track whose info is being fetched. It is set before the wait dialog is shown, read by
     * onPrepareDialog, and cleared when a fetch finishes or is cancelled; it is saved as a
     * parcelable so the fetch can run again when the wait dialog is prepared after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so the wait dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream lookup callback when the lookup yields nothing and compared by
     * isNewBadHtml; asking again for the same URL then shows the empty result without a new
     * lookup.
     */
    volatile String lastBadHtml;

    // Playback control and seekbar
    private SeekBar progressBar;

    // Playback status
    private PlayerType streamMode = PlayerType.STREAM;

    // Receivers and notifications
    private Toast toast = null;

    // Toolbar/refresh action
    private boolean refreshSpinning;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only in
     * that case.
     */
    private boolean needRefreshAction;

    // App services
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback and serviceBindRequested when bindService is
     * called; onStart binds only when both are false so a bind in progress is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null until the cache service connects; the menu handlers fall back to starting the cache
     * service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Track menu/actions
    private boolean canShareTrack = true;
    /**
     * Read by onCreateOptionsMenu to keep the share item as an always-shown action or remove it.
     */
    private boolean showShareAction = true;

    // UI state
    private boolean labelVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it by the fetch callbacks
     * run where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private int rotation = -1;

    /**
     * Index from the AutoPlayTrack launch extra, or -1. The first of onServiceConnected or
     * refreshList that has both a playlist and the service consumes it by resetting it to -1, and
     * it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Local broadcast receivers for component communication
    private AudioServiceReceiver audioReceiver;
    /**
     * All three receivers register with it in onStart and unregister in onStop, so they hear only
     * broadcasts sent inside this process while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Views managed programmatically
    private View trackInfoView;
    protected RecyclerView recyclerView;
    /**
     * Set in onCreateOptionsMenu when the refresh item is kept; showRefreshProgress falls back to
     * setting refreshSpinning while it is null.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private PlaylistManagerReceiver playlistReceiver;
    // True if playback of the first track should start once the playlist and service are ready
    private boolean autoPlayPending;

    /**
     * These flags decide which sound items onCreateContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * pendingRequestCode and pendingRequestValue remember which sound request (a CONTEXT_MENU_*
     * code) and which track index wait for a permission; -1 means nothing is pending, and each
     * path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and it is saved so recreation keeps the state.
     */
    protected boolean showingTrackInfo;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Binding callbacks for AudioService. On connect it adopts the service's playlist when it is
     * the same list or hands the local list to an empty service, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference taken from the binder may be null, so the steps below test
            // audioService before touching its playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgressUi();
            // A paused player on this list starts the blinking time label, the same reaction
            // AudioServiceReceiver has to a Paused broadcast, which this activity could not
            // receive while unbound.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist means nothing is loaded there, so the else
                // branch pushes the local list; a different non-empty list is left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means the activity, the adapter and the
                        // service share one Playlist object, so its current index and player state
                        // are the same everywhere.
                        playlist = servicePlaylist;
                        // Player type 3 is the value this activity sends with every play request;
                        // auto-resume is switched off each time the activity hands a list to the
                        // service.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack=2 while the service is stopped, track 2
                // starts. If the service is paused on this same list or is playing anything,
                // nothing starts. Either way the request is consumed, and autoPlayPending is
                // cleared as well.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service gets a cache file and loads this screen's cache data in the
     * background; on disconnect the binding fields are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594233767_a2c05d546f_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips labelVisible, so successive ticks alternate between showing and
            // hiding the time label; stopBlinking makes it visible again.
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    // Updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so a pause
            // or stop ends the loop without removing the callback. A position of -1 means the
            // service has none and shows 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next run is posted through the seekbar view; the branch without a
                        // seekbar posts through the time label instead.
                        progressBar.postDelayed(Shoutcastradio_1594233767_a2c05d546f.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Shoutcastradio_1594233767_a2c05d546f.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Settings permission was granted
                    if (this.pendingRequestCode != -1 && this.pendingRequestValue != -1) {
                        this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingRequestValue);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestValue = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step, after write-settings: WRITE_EXTERNAL_STORAGE. When it is missing,
     * the permission is requested with the menu code as request code (after an explanation dialog
     * if the system suggests one) and onRequestPermissionsResult finishes the job; when it is
     * held, the sound change starts at once. The pending fields are set first so the dialog and
     * the permission result can read them.
     */
    private void setAsSoundWithPermission(int menuItemId, int trackIndex) {
        this.pendingRequestCode = menuItemId;
        this.pendingRequestValue = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held, so any
        // other value means it is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain to the user why storage access is needed
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending menu code, read back from the
                                // field, so onRequestPermissionsResult can route the answer to the
                                // right sound type.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594233767_a2c05d546f.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode = -1;
                                Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestValue = -1;
                                return;

                            default:
                                Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode = -1;
                                Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode = -1;
                        Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestValue = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuItemId);
            }

        } else {
            // We have permission
            switch (menuItemId) {
                // Menu code to ringtone type: 1 stays 1, 2 stays 2, and 3 (alarm) becomes 4.
                case CONTEXT_MENU_RINGTONE:
                    this.setAsRingtone(trackIndex, 1);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    this.setAsRingtone(trackIndex, 2);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    this.setAsRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // Cleared here on the direct path; the asynchronous paths clear them in their own
            // callbacks.
            this.pendingRequestCode = -1;
            this.pendingRequestValue = -1;
        }
    }

    /**
     * Asks the user to let the app change system settings. OK opens the system screen for this
     * package with REQUEST_CODE_WRITE_SETTINGS and the answer arrives in onActivityResult; cancel,
     * dismissal or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int menuItemId, int trackIndex) {
        this.pendingRequestCode = menuItemId;
        this.pendingRequestValue = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode = -1;
                        Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestValue = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        Shoutcastradio_1594233767_a2c05d546f.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;

                    default:
                        Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode = -1;
                        Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestCode = -1;
                Shoutcastradio_1594233767_a2c05d546f.this.pendingRequestValue = -1;
            }
        });
    }

    /**
     * Lowercases the type name and adds a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored before any playlist change.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        Shoutcastradio_1594233767_a2c05d546f.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int idx) {
        // Each item is added with the row index as item id, which onContextItemSelected reads
        // back; for an invalid index nothing is added.
        if (playlist != null && playlist.isValidIndex(idx)) {

            AudioItem item = playlist.getItem(idx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, which also supplies the
                // header; otherwise a generic header is used.
                menu.add(GROUP_ID_SHOW_TRACK_INFO, idx, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio; isPhoneNetwork returns true when no
            // TelephonyManager is available.
            if (canSetRingtone && isPhoneNetwork()) {
                menu.add(GROUP_ID_RINGTONE, idx, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(GROUP_ID_NOTIFICATION_SOUND, idx, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(GROUP_ID_ALARM_SOUND, idx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(GROUP_ID_SHARE, idx, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1594233767_a2c05d546f_activity_title);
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
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play starts at the playlist's current index, or 0 without a playlist, after
                    // giving the list to the service so the index refers to it.
                    Intent service = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    int trackIdx = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIdx);
                    service.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    this.startService(service);
                    Shoutcastradio_1594233767_a2c05d546f.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing this list: previous only moves the current index, and the
                    // adapter is notified so the rows redraw with it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The toggle reads the playlist's mode when there is one; SEQUENTIAL becomes
                // SHUFFLE and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = (this.playlist != null) ? this.playlist.shuffleMode : this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            Intent service;
            switch (groupId) {
                case GROUP_ID_RINGTONE:
                    // Sound items take two permission steps: write-settings first, through
                    // requestWriteSettingsPermission and onActivityResult, then storage in
                    // setAsSoundWithPermission.
                    if (canSetRingtone) {
                        // Recheck since settings may have changed
                        if (canWriteSettings()) {
                            this.setAsSoundWithPermission(CONTEXT_MENU_RINGTONE, itemId);
                        } else {
                            this.requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                    }
                    break;

                case GROUP_ID_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        // Recheck since settings may have changed
                        if (canWriteSettings()) {
                            this.setAsSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        } else {
                            this.requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case GROUP_ID_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        // Recheck since settings may have changed
                        if (canWriteSettings()) {
                            this.setAsSoundWithPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                        } else {
                            this.requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case GROUP_ID_SHARE:
                    if (canShareTrack) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String nowPlaying = formatNowPlaying(shareItem);
                                if (nowPlaying.length() == 0) {
                                    String name = StationNames.getName(Shoutcastradio_1594233767_a2c05d546f.this, accentStyle);
                                    nowPlaying = this.getString(R.string.listening_to, name);
                                }
                                // Shares plain text with any app that handles ACTION_SEND; no file
                                // is attached.
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_ID_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The track is remembered before the wait dialog is shown, because
                            // onPrepareDialog takes it from pendingTrack to start the fetch.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_TRACK_INFO_WAIT_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play PendingIntent gets its own request code because
                            // PendingIntents that differ only in extras are matched and reused,
                            // which would make two downloads share one set of extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;

                            // The cache service fires this play intent after the download; it
                            // carries the track index, player type, playlist id, manager prefix
                            // and title so the audio service can start the right track.
                            Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                                    (Uri) null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent that loads the saved playlist JSON travels
                            // inside the play intent; it takes its own IdGenerator code for the
                            // same reuse reason.
                            Intent loadIntent = Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594233767_a2c05d546f_playlist.json");
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            } else {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY starts the service and carries the same
                                // play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    service = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                            (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(service);
                                }
                                Shoutcastradio_1594233767_a2c05d546f.getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Caching without playing: AUTOPLAY is false on the intent path, and
                            // the bound path calls downloadIfAbsent.
                            if (audioCacheService == null) {
                                service = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                        (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                this.startService(service);
                            } else {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play groups start the row's track.
                case GROUP_ID_PLAY:
                case GROUP_ID_PLAY2:
                    this.playTrackAt(itemId);
                    Shoutcastradio_1594233767_a2c05d546f.getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_ID_PAUSE:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds; for any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        service = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                        this.startService(service);
                    }
                    break;

                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        service = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                        this.startService(service);
                    }
                    break;

                // Rewind sets the row's saved progress to 0. For the current track of this list
                // the player is reset too; for other rows only the cache record changes, which
                // needs the bound cache service.
                case GROUP_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean updateList = false;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CLEAR:
                    // Clearing deletes the row's cached file, either through the bound service or
                    // through a DELETE intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                service = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                        (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                this.startService(service);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594233767_a2c05d546f_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(NO_ID) keeps the id from
        // the layout itself instead of replacing it.
        ViewStub radioStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (radioStub != null) {
            radioStub.setLayoutResource(R.layout.radio_controls);
            radioStub.setInflatedId(View.NO_ID);
            View controlsView = radioStub.inflate();
            if (controlsView == null) {
                radioStub.setVisibility(View.GONE);
            }
        }

        // Initialize UI elements
        if (this.playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentStyle selects which station name StationNames returns for the share fallback; -1
        // means none has been chosen yet.
        if (this.accentStyle == -1) {
            this.accentStyle = StationNames.getDefaultId(this);
        }

        boolean trackInfoAvailable = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_TRACK_INFO_7_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pendingTrack means a track-info fetch was in progress, which changes the max
            // age passed to loadPlaylist below to 0.
            if (pendingTrack != null) {
                trackInfoAvailable = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved status text is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher arms auto-play of track 0; a launch from the
        // notification or a recreation after rotation does not arm it.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // A manager load already in progress will answer with a broadcast, so only the expandable
        // flag is computed here, and the spinner shows if the manager is expanding.
        if (Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable((Context) this,
                        R.array.Shoutcastradio_1594233767_a2c05d546f_track_types,
                        R.array.Shoutcastradio_1594233767_a2c05d546f_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594233767_a2c05d546f_track_types,
                    R.array.Shoutcastradio_1594233767_a2c05d546f_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                long MILLISECS_PER_DAY = 86400000L;
                // Example: a normal start passes 86400000 ms, one day; a start that was showing or
                // fetching track info passes 0.
                long maxAgeMillis = !showingTrackInfo && !trackInfoAvailable ? MILLISECS_PER_DAY : 0L;

                this.loadPlaylist(maxAgeMillis);
            } else { // Non-expandable playlist

                // Fixed list: built from four string-array resources and shown at once, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594233767_a2c05d546f/radio_playlist_32";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594233767_a2c05d546f_track_files,
                        R.array.Shoutcastradio_1594233767_a2c05d546f_track_titles,
                        R.array.Shoutcastradio_1594233767_a2c05d546f_track_descriptions,
                        R.array.Shoutcastradio_1594233767_a2c05d546f_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();

                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                expander.repeatMode = repeatMode;
                Class cls = this.getClass();
                expander.ownerClassName = cls.getName();
                playlist = expander.build();

                this.refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_DISPLAY:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so
                                // onPrepareDialog and the saved state no longer treat the dialog
                                // as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_WAIT_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait dialog cancels the fetch and removes the dialog so
                        // the next request builds a fresh one; with no task running the cancel
                        // changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expanded list arrives later
                // through PLAYLIST_EXPANDED, and refreshList scrolls back to the saved index.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items need a playlist; without one they count as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing title, unless it is the no_track
                // text, followed by the current item's URI when shareable. Without a current track
                // in the service the list's current item is formatted instead, and an empty result
                // falls back to the station name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String name = StationNames.getName(Shoutcastradio_1594233767_a2c05d546f.this, accentStyle);
                    nowPlaying = this.getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_DISPLAY:
                // Nothing is filled when the dialog is not meant to be open or its view was never
                // inflated.
                if (!this.showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title line is not hidden: an empty title shows the track_has_no_title
                    // text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        String text = this.getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream info, description) hides its
                // heading, line and text together when the value is null or empty, so no heading
                // is left without its value.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier could be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1594233767_a2c05d546f.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_WAIT_PROGRESS:
                // Captured as a final local because the callbacks may run after pendingTrack has
                // been cleared or replaced.
                final AudioItem item = this.pendingTrack;
                if (item != null) {
                    // Live streams: a lookup runs unless this URL is the one whose last lookup
                    // found nothing, in which case the empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingTrack = item;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // A failed lookup gives no info.
                                    onResolved(null);
                                }

                                @Override
                                public void onResolved(TrackMetadata trackInfo) {
                                    // The empty result is compared by reference. Any other
                                    // TrackMetadata instance counts as real info, even if it holds no
                                    // data.
                                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    onTrackInfoReady(item, trackInfo);
                                }
                            });
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        onTrackInfoReady(item, TrackMetadata.empty());
                        return;
                    }
                    this.pendingTrack = item;
                    // Shared by the asset and URL paths. It clears the fetch state, then on the UI
                    // thread swaps the wait dialog for the info dialog, using the item's own title
                    // with blank artist, album and year when no metadata came back.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT_PROGRESS);
                                        if (metadata != null) {
                                            trackInfoTitle = metadata.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        // Stream statistics only exist for live streams, so the
                                        // section is cleared here.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_DISPLAY);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_DISPLAY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is treated as a URL and read by UrlInfoTask.
                    UrlInfoTask metadataTask = new UrlInfoTask(callback);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                    return;
                }
                // No pending track means nothing to fetch, so the wait dialog is removed through
                // the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_WAIT_PROGRESS);
                        }
                    });
                }
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestValue, 1);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestValue, 2);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestValue, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(STATE_TRACK_INFO_7_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POS, this.trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            service.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            // Each filter gets the DEFAULT category; intents sent without categories still match,
            // because an intent's categories only need to be a subset of the filter's.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        this.updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Removes the spinner and clears refreshSpinning, so a later menu rebuild does not show a
        // stale spinner.
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBaseColor, int statusColor) {
        if (toolbarBaseColor != -1) {
            toolbarColor = toolbarBaseColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // -1 selects the base color from the toolbar theme
    private void applyThemeColors(int toolbarBaseColor) {
        if (toolbarBaseColor == -1) {
            // The base color is the text color of the toolbar theme; without a theme it keeps its
            // previous value.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context baseStyle = ThemeUtils.getThemedContext(this, themeResId);
                toolbarBaseColor = ThemeUtils.getTextColor(baseStyle);
                this.toolbarBaseColor = toolbarBaseColor;
            }
        } else {
            this.toolbarBaseColor = toolbarBaseColor;
        }

        // The tint defaults to the base color and is replaced by the theme's tint for that base
        // when a theme exists.
        this.toolbarTintColor = this.toolbarBaseColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context baseStyle = ThemeUtils.getThemedContext(this, themeResId);
            this.toolbarTintColor = ThemeUtils.getTintColor(baseStyle, this.toolbarBaseColor);
        }

        // The base color is applied to the play, pause and stop icons and to both labels, each
        // only if its view exists.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarBaseColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarBaseColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Maps a ringtone type to its display name for the error toasts; a value other than 1, 2
        // or 4 throws IllegalArgumentException.
        int resourceId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resourceId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and for type 1 a phone radio; each failure shows its own toast and stops. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and its local
        // broadcasts reach SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneNetwork() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Context context = Shoutcastradio_1594233767_a2c05d546f.this;
                    Intent intent = new Intent(context, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles PlaylistManager broadcasts. LOADED and EXPANDED both take the manager's current
         * playlist, reset repeat to OFF and shuffle to getPlaylistMode, sync it to the service and
         * redraw; LOADED also saves it and restores the pause blinking, while EXPANDED stops the
         * spinner. NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            boolean playingCurrent;
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingCurrent is true when the service has no playlist or holds the old local
                // list, so the new list takes over the service only in those cases.
                playingCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playingCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Shoutcastradio_1594233767_a2c05d546f.this.refreshList();
                    // The loaded list, with its reset modes, is written back through the manager.
                    savePlaylist();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1594233767_a2c05d546f.this.expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playingCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Shoutcastradio_1594233767_a2c05d546f.this.refreshList();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                Shoutcastradio_1594233767_a2c05d546f.this.hideRefreshProgress();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here: it stops the refresh spinner. valueOf
                // throws for a status name that PlaylistStatus does not define.
                String statusString = serviceIntent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1594233767_a2c05d546f.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the local list but is the same list as
                // the new one, the new list's index is set to the track the service plays: the
                // service list's own index if it still points at the current item, else that
                // item's position in the new list, else the position of its URI.
                if (!existingPlaylist.matches(this.playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int selectedTrack = existingPlaylist.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(existingPlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            selectedTrack = newPlaylist.indexOf(currentTrack);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The new list takes over the player state, so saveListState records the real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, when its list matched the local one, or when
            // it was the same list as the new one; an unrelated list returned early above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local list exists and the service holds the same
        // list; most UI updates from the service depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, so callers tell them apart by the button constant;
        // dismissing without a button calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores service broadcasts while the service plays a different list, so that playback
         * does not touch this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (Shoutcastradio_1594233767_a2c05d546f.this.statusText != null
                                && !Shoutcastradio_1594233767_a2c05d546f.this.statusText.equals(Shoutcastradio_1594233767_a2c05d546f.this.getString(R.string.no_track))) {
                            Shoutcastradio_1594233767_a2c05d546f.this.setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Any state change for this list redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1594233767_a2c05d546f.this.progressBar != null) {
                    // The position extra defaults to 0 when missing; without a seekbar only the
                    // label changes.
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1594233767_a2c05d546f.this.progressBar.setProgress(position);
                    Shoutcastradio_1594233767_a2c05d546f.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1594233767_a2c05d546f.this.setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while stopped blanks
                // the label when it currently shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Shoutcastradio_1594233767_a2c05d546f.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && Shoutcastradio_1594233767_a2c05d546f.this.statusText != null
                        && !Shoutcastradio_1594233767_a2c05d546f.this.statusText.equals(Shoutcastradio_1594233767_a2c05d546f.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Shoutcastradio_1594233767_a2c05d546f.this.setTrackTitleText(nowPlayingText);

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
        }
    }

    private void setTrackTitleText(String title) {
        // The text goes into statusText even when the view is missing, so it can be saved and
        // restored; the view is looked up lazily because onStop drops the reference.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local list, stores its enum name with commit,
        // which writes synchronously, and toasts a non-empty message; the options menu passes null
        // to skip the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Unlike repeat, shuffle is set directly on the service's playlist object rather than
        // through a service method, and on the local list if that is a different object.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showToast(String message) {
        // Reuses one Toast, so quick successive taps replace the message instead of queuing
        // several toasts.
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

    private SharedPreferences getPrefs() {
        // Named preferences shared by setRepeatMode and setShuffleMode; the list position uses
        // getPreferences, a separate per-activity file.
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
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

    private String formatNowPlaying(AudioItem audioItem) {
        // Builds share text. Example: title "Song", artist "A", year "1999" and no album give
        // "Song (A, 1999)", and a shareable URI is appended after a space. Without a title the URI
        // alone is used, and with neither the text is empty; each result is wrapped in the
        // listening_to string.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL other than the last one whose lookup found nothing; a null URL
        // counts as not new, so no lookup runs for it.
        return url != null && !url.equals(lastBadHtml);
    }

    void onTrackInfoReady(final AudioItem item, final TrackMetadata trackInfo) {

        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT_PROGRESS);
                    applyShoutcastInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DISPLAY);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void applyShoutcastInfo(AudioItem item, TrackMetadata trackInfo) {
        // Null and the empty singleton both count as no info and leave only the item's title.
        // Artist, album and year are blanked on both paths, and the description comes from the
        // item.
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String EOL = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line breaks, then
            // "Tune"; without a song only the item title remains.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + EOL + EOL + trackInfo.getSongTitle()
                    : item.title;
            // Five lines: online or offline (status 0 selects offline, any other value online),
            // current and unique listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(EOL)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(EOL)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(EOL)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(EOL)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String filename) {
        // Needs the bound cache service to resolve the path; a null or empty name counts as
        // missing.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void showRefreshProgress() {
        // With the menu item present the spinner layout replaces its icon and nothing is deferred;
        // without it refreshSpinning becomes true so onCreateOptionsMenu shows the spinner once
        // the item exists.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshSpinning = startWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playPressed) {
        // Shows pause while this list is playing and play otherwise; the flag alone is not enough,
        // the service must also hold this list, so playback of another list shows play.
        boolean playingCurrent = playPressed && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateProgressUi() {
        // Refreshes the controls from the service when it holds this list and starts the
        // once-a-second progressUpdater if playing. The title is set only when its view reference
        // was dropped.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrackAt(int index) {
        // Selects the index, then, only if the adapter has an item there and the service is bound,
        // gives the list to the service and sends a play intent for that index. When the
        // connection flag is false it also binds and leaves the UI refresh to onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next updateProgressUi set the title from the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    private void refreshList() {
        // Creates the adapter on first use, otherwise swaps in the current playlist; then scrolls
        // to the saved index and, with the service bound, runs a pending auto-play under the same
        // rules as onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1594233767_a2c05d546f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns before the flag reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Reads listIndex from activity preferences, default 0, as written by saveListState.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when the layout manager reports -1 because none
        // is, plus the player state and current index.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON list if it is not older than maxAgeMillis;
        // PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233767_a2c05d546f_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager a playlist built with the same path and modes as onCreate's fixed
        // list, plus the four resource arrays, and asks it to save afterwards. The spinner starts
        // now and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594233767_a2c05d546f/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594233767_a2c05d546f_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594233767_a2c05d546f_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594233767_a2c05d546f_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594233767_a2c05d546f_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594233767_a2c05d546f_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        // The list reaches the manager through its static current-playlist slot, set just before
        // the SAVE intent, not through the intent.
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594233767_a2c05d546f_playlist.json");
        Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Shoutcastradio_1594233767_a2c05d546f activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Without a bound audio service only pinning is reconciled, in the second loop;
                // with one, play states are updated as well.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead of a
                    // real item, so rows are matched against an empty item.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned rows lose the pin when caching is off or the file is
                                // gone; unpinned downloaded rows are pinned when kept and present,
                                // otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are downloaded when auto-download is on; rows marked
                                // playing or streaming that are not the current track of this list
                                // become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a service that is neither playing nor paused leaves it
                            // unchanged.
                            if (playingCurrent && isCurrentTrack) {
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
                                activity.audioCacheService.setItemState(uri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when something changed and the task was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }
}
