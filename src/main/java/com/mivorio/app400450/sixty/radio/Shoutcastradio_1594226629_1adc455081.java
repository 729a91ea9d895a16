/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloaded copies, and mirrors the playback state in
 * play and pause buttons, a title line and a time label. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds them and unregisters the receivers. The
 * playlist is either built directly from resource arrays or loaded and expanded by the playlist
 * manager service. That service's broadcasts replace the playlist field and hand the list to the
 * playback service. Each row has a context menu for track info, sounds, sharing and cache actions.
 * The track info dialog keeps its content in fields and in the saved bundle so it can be rebuilt
 * after the activity is recreated.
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
 * Acts as the click listener for the control buttons and as the adapter's listener for row clicks
 * and context menus, so every user action on the list reaches this class with a row index.
 */
public class Shoutcastradio_1594226629_1adc455081 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached,
   * passing the fixed key "material".
   */
  private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();

  /**
   * Taken from the binder's serviceRef in onServiceConnected and nulled in onDestroy. Until the
   * connection arrives it is null, so nearly every playback path checks it first and does nothing
   * without it.
   */
  private AudioService audioService;

  /**
   * Set when cacheConnection connects. When it is null, the download and delete actions fall back
   * to sending start intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * onStart binds the cache service only while this is false, and onStop clears it after unbinding
   * so the next onStart binds again.
   */
  private boolean cacheServiceBound;
  /**
   * onStop cancels and clears this task, so its background loop stops at the next item check.
   */
  private CacheSyncTask cacheTask;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  // Item containing the track information, for restoring this dialog on rotate
  AudioItem pendingTrack;
  // Task that retrieves the data to be displayed for the above, for cleanup on rotate
  TrackInfoTask pendingTask;
  // These are kept after the above are cleared, and used for restoring this dialog on rotate
  volatile String lastBadHtml;
  /**
   * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
   * from the live view, onPrepareDialog reapplies it, and each new showTrackInfo resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The five trackInfo strings are the dialog's text, filled by showTrackInfo and restored from
   * the bundle. onPrepareDialog can therefore refill the dialog without fetching the metadata
   * again.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoShoutcast;
  String trackInfoYear;
  String trackInfoDescription;
  // Whether to restore this dialog on rotate
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Cached only when needRefresh is true, and set to null otherwise. The spinner methods check it,
   * so they do nothing to the menu when the refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set when the system retains a non-configuration instance and reset in onPause.
   */
  private boolean configurationChanging;
  /**
   * True only on a fresh launch that did not come from a notification. It is consumed by whichever
   * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service.
   */
  private boolean autoPlayPending;
  /**
   * Row index from the AutoPlayTrack intent extra; -1 means none. When set, it takes priority over
   * autoPlayPending and is cleared once used, even if playback was not started.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand. This
   * decides whether onCreate loads asynchronously and whether onStop and onRestart save or refresh
   * it.
   */
  private boolean playlistExpandable;
  /**
   * Controls whether the refresh item stays in the options menu; it is saved and restored with the
   * bundle.
   */
  private boolean needRefresh;
  /**
   * Records that a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
   * starts the spinner when it sees this flag.
   */
  private boolean refreshSpinning;

  private Playlist playlist;

  private PlaylistLoader playlistLoader;

  private SeekBar seekBar;

  private TextView timeCurrentView;

  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, and it is
   * saved in the bundle so the title survives recreation.
   */
  private String statusText;

  /**
   * -1 until onCreate fills it from StationNames.getDefaultId. The share actions use it to name
   * the station in their generic message.
   */
  int themeColor = -1;
  private int toolbarColor;

  /**
   * Sound kind awaiting a permission result (one of the PERMISSION_REQUEST_ values); -1 means
   * nothing is pending. It is paired with pendingTrackIndex and both are reset together.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Created lazily by showToast and then reused, so repeated messages update one toast.
   */
  private Toast toast = null;

  /**
   * Text and icon color for the controls. applyToolbarColors overwrites this initial value when
   * the toolbar theme or a swatch supplies a color.
   */
  private int toolbarColorValue = -536870913;
  /**
   * Derived from toolbarColorValue in applyToolbarColors when a toolbar theme is found, otherwise
   * set equal to it.
   */
  private int toolbarTint = -536870913;

  /**
   * Set by playbackConnection once the service is connected; onStop clears it after unbinding.
   */
  private boolean serviceBound = false;

  /**
   * True from the moment a bind is requested. Together with serviceBound it stops onStart from
   * requesting a second bind while the first is still pending.
   */
  private boolean serviceBinding = false;

  /**
   * The ringtone, notification and alarm flags start false and share starts true. With these
   * values, onCreateContextMenu adds only the track info and share entries, and
   * onContextItemSelected ignores the disabled groups.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true, onCreateOptionsMenu always shows the share item as an action; when false, it
   * removes the item.
   */
  private boolean showShareAction = true;
  private boolean labelVisible = false;
  /**
   * Created with the activity, so runnables that task callbacks post through it run on the main
   * thread, where dialogs may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; it stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_PERMISSION = 50;
  /**
   * The three PERMISSION_REQUEST_ values name the sound kind. They are stored in
   * pendingPermissionType and are also used as the runtime permission request codes, so
   * onRequestPermissionsResult can tell which sound to set.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;
  /**
   * Context menu group ids. The group picks the action, and the item id carries the row index.
   * onCreateContextMenu adds groups 1 to 4 and 6; onContextItemSelected also dispatches the ids
   * from 11 to 19.
   */
  private static final int ITEM_MENU_GROUP_TRACK_INFO = 6;
  private static final int ITEM_MENU_GROUP_SET_RINGTONE = 1;
  private static final int ITEM_MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int ITEM_MENU_GROUP_SET_ALARM = 3;
  private static final int ITEM_MENU_GROUP_SHARE = 4;
  private static final int ITEM_MENU_DOWNLOAD = 11;
  private static final int ITEM_MENU_DOWNLOAD_ONLY = 12;
  private static final int ITEM_MENU_CANCEL_DOWNLOAD = 13;
  private static final int ITEM_MENU_PLAY_PINNED = 14;
  private static final int ITEM_MENU_PLAY_NORMAL = 15;
  private static final int ITEM_MENU_PAUSE = 16;
  private static final int ITEM_MENU_STOP = 17;
  private static final int ITEM_MENU_CANCEL = 18;
  private static final int ITEM_MENU_DELETE_FILE = 19;
  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_LOADING = 3;	// Cancelable progress dialog

  /**
   * Reconciles the activity's playlist with the service's playlist when the bind completes, then
   * decides whether to autoplay.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder exposes the service through a reference held in serviceRef.
      Shoutcastradio_1594226629_1adc455081.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      Shoutcastradio_1594226629_1adc455081.this.serviceBound = true;
      Shoutcastradio_1594226629_1adc455081.this.updateNowPlayingUi();
      // A service that is paused on this playlist makes the time label blink immediately, the same
      // as after a Paused broadcast.
      if (Shoutcastradio_1594226629_1adc455081.this.audioService != null && Shoutcastradio_1594226629_1adc455081.this.isPlayingThisPlaylist()
          && Shoutcastradio_1594226629_1adc455081.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Shoutcastradio_1594226629_1adc455081.this.startBlinking();
      }
      if (Shoutcastradio_1594226629_1adc455081.this.playlist != null) {
        if (Shoutcastradio_1594226629_1adc455081.this.audioService != null) {
          Playlist service_playlist = Shoutcastradio_1594226629_1adc455081.this.audioService.getPlaylist();
          // A service with no playlist or an empty one gets this activity's list. Otherwise the
          // service's list is kept, and it is adopted here only if it is the same playlist.
          if (service_playlist != null && service_playlist.size() != 0) {
            if (Shoutcastradio_1594226629_1adc455081.this.playlist.isSameAs(service_playlist)) {
              // Sharing the service's object means the current index and state seen by the adapter
              // are the ones the service updates.
              Shoutcastradio_1594226629_1adc455081.this.playlist = service_playlist;
              Shoutcastradio_1594226629_1adc455081.this.audioService.playerType = 3;
              Shoutcastradio_1594226629_1adc455081.this.audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1594226629_1adc455081.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(service_playlist);
              }
            }
          } else {
            // The service had nothing to play, so it is handed this list, with the same player
            // type 3 that onStart sends and auto-resume off.
            Shoutcastradio_1594226629_1adc455081.this.audioService.setPlaylist(Shoutcastradio_1594226629_1adc455081.this.playlist);
            Shoutcastradio_1594226629_1adc455081.this.audioService.playerType = 3;
            Shoutcastradio_1594226629_1adc455081.this.audioService.setAutoResume(false);
          }
          final boolean playing_this_list = Shoutcastradio_1594226629_1adc455081.this.playlist.isSameAs(Shoutcastradio_1594226629_1adc455081.this.audioService.getPlaylist());
          // Autoplay is allowed only when the service is stopped, or paused on a different list.
          // For example, a service paused on this very list is left paused, so reopening the
          // screen does not restart it.
          final boolean may_autoplay = Shoutcastradio_1594226629_1adc455081.this.audioService.isStopped()
              || Shoutcastradio_1594226629_1adc455081.this.audioService.isPaused() && !playing_this_list;
          // An explicit track wins over autoPlayPending. Both flags are cleared even when nothing
          // was played, so a later reconnect does not start playback, and the return skips the
          // default autoplay.
          if (autoPlayTrack >= 0) {
            if (may_autoplay) {
              Shoutcastradio_1594226629_1adc455081.this.playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
            return;
          }
          // Without a requested track, a fresh launch starts from row 0 under the same condition.
          if (Shoutcastradio_1594226629_1adc455081.this.autoPlayPending) {
            if (may_autoplay) {
              Shoutcastradio_1594226629_1adc455081.this.playTrack(0);
            }
            autoPlayPending = false;
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      Shoutcastradio_1594226629_1adc455081.this.serviceBound = false;
    }
  };
  /**
   * On connect, the service is told which cache data file to use and then loads the class-specific
   * cache file in the background.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      Shoutcastradio_1594226629_1adc455081.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      Shoutcastradio_1594226629_1adc455081.this.cacheServiceBound = true;
      // selectFile runs before loadInBackground, so the background load sees the chosen file.
      Shoutcastradio_1594226629_1adc455081.this.audioCacheService.selectFile("audio_cache.dat");
      Shoutcastradio_1594226629_1adc455081.this.audioCacheService.loadInBackground("Shoutcastradio_1594226629_1adc455081_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      Shoutcastradio_1594226629_1adc455081.this.cacheServiceBound = false;
      // Losing the cache service also drops the playlist loader reference.
      Shoutcastradio_1594226629_1adc455081.this.playlistLoader = null;
    }
  };
  /**
   * Each tick alternates the time label between visible and invisible by flipping labelVisible.
   * startBlinking starts it for the paused state, and stopBlinking and onStop stop it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Shoutcastradio_1594226629_1adc455081.this.timeCurrentView != null) {
        Shoutcastradio_1594226629_1adc455081.this.timeCurrentView.setVisibility(Shoutcastradio_1594226629_1adc455081.this.labelVisible ? View.VISIBLE : View.INVISIBLE);
        Shoutcastradio_1594226629_1adc455081.this.labelVisible = !Shoutcastradio_1594226629_1adc455081.this.labelVisible;
      }
    }
  });
  /**
   * Polls the service position once a second. A position of -1 means none is known, so the label
   * shows 0:00. The runnable posts itself again only while the service is playing, so the polling
   * ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Shoutcastradio_1594226629_1adc455081.this.audioService != null) {
        int seek_position;
        // With a seek bar, the bar follows the position as well and schedules the next poll;
        // without one, only the label is updated and the label view schedules the next poll.
        if (Shoutcastradio_1594226629_1adc455081.this.seekBar != null) {
          seek_position = Shoutcastradio_1594226629_1adc455081.this.audioService.getPosition();
          if (seek_position != -1) {
            Shoutcastradio_1594226629_1adc455081.this.seekBar.setProgress(seek_position);
            Shoutcastradio_1594226629_1adc455081.this.setTimeText(TimeFormatter.format(seek_position));
          } else {
            // The bar is given -1 unchanged in this branch, while the label is reset to 0:00.
            Shoutcastradio_1594226629_1adc455081.this.seekBar.setProgress(seek_position);
            Shoutcastradio_1594226629_1adc455081.this.setTimeText("0:00");
          }
          if (Shoutcastradio_1594226629_1adc455081.this.audioService.isPlaying()) {
            Shoutcastradio_1594226629_1adc455081.this.seekBar.postDelayed(Shoutcastradio_1594226629_1adc455081.this.progressUpdater, 1000L);
          }
          return;
        }
        seek_position = Shoutcastradio_1594226629_1adc455081.this.audioService.getPosition();
        if (seek_position != -1) {
          Shoutcastradio_1594226629_1adc455081.this.setTimeText(TimeFormatter.format(seek_position));
        } else {
          Shoutcastradio_1594226629_1adc455081.this.setTimeText("0:00");
        }
        if (Shoutcastradio_1594226629_1adc455081.this.audioService.isPlaying()) {
          Shoutcastradio_1594226629_1adc455081.this.timeCurrentView.postDelayed(Shoutcastradio_1594226629_1adc455081.this.progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    // Analytics title, read from the same string resource that onCreate uses for the toolbar
    // title.
    return getString(R.string.Shoutcastradio_1594226629_1adc455081_activity_title);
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
    // Candidate parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the fixed key "material".
    return parentActivityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Needed before onStart, which registers receivers through this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Shoutcastradio_1594226629_1adc455081_activity_title);
    // Inflates the radio control layout into the stub. An inflated id of -1 (View.NO_ID) keeps the
    // id from the control layout's own root. If inflation returns nothing, the stub is hidden.
    final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only if it is not already cached. Clicks go to onClick, which
    // switches on the view id.
    if (this.playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size tells RecyclerView that adapter changes do not resize the list view itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Only the default -1 is replaced, so a value already set is kept.
    if (themeColor == -1) {
      themeColor = StationNames.getDefaultId(this);
    }
    // True when the activity is being restored with the track info dialog open or a lookup
    // pending. In that case loadPlaylist is given 0 instead of the one-day maximum age.
    boolean hasLoadedPlaylist = false;
    // Restores the state written by onSaveInstanceState, using the same keys, including the
    // one-letter variant in "LastBad7Html".
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      hasLoadedPlaylist = showingTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        hasLoadedPlaylist = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      // Reapplies the saved status line so the title view does not come back blank.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // -1 when the extra is absent, which disables the explicit-track autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A restored activity (non-null bundle) or a notification tap never sets autoPlayPending, so
    // rotating or returning from the notification does not start playback.
    autoPlayPending = bundle == null && !fromNotification;
    // When the manager service is already loading or expanding, no new request is sent; its
    // broadcast will deliver the playlist. On a fresh start only the flags are computed, and the
    // spinner is shown if an expansion is running.
    if (Shoutcastradio_1594226629_1adc455081_PlaylistManager.isLoadingOrExpanding(this)) {
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226629_1adc455081_track_types, R.array.Shoutcastradio_1594226629_1adc455081_track_files);
        needRefresh = playlistExpandable;
      }
      if (Shoutcastradio_1594226629_1adc455081_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    } else {
      // An expandable playlist is loaded asynchronously through the manager with a maximum age of
      // 86400000 ms (one day), or 0 when restoring. Otherwise the playlist is built at once from
      // the resource arrays and shown immediately.
      playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226629_1adc455081_track_types, R.array.Shoutcastradio_1594226629_1adc455081_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        loadPlaylist(!showingTrackInfo && !hasLoadedPlaylist ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594226629_1adc455081/radio_playlist_9";
        Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Shoutcastradio_1594226629_1adc455081_track_files, R.array.Shoutcastradio_1594226629_1adc455081_track_titles, R.array.Shoutcastradio_1594226629_1adc455081_track_descriptions, R.array.Shoutcastradio_1594226629_1adc455081_track_types);
        resources.source = Playlist.PlaylistSource.AUTOMATIC;
        // New playlists get the shuffle mode from getPlaylistMode and always start with repeat
        // off.
        resources.shuffleMode = getPlaylistMode();
        resources.repeatMode = Playlist.RepeatMode.OFF;
        resources.ownerClassName = getClass().getName();
        playlist = resources.build();
        refreshPlaylistAdapter();
      }
    }
    // Lets the hardware volume keys control the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Captures the current rotation for later comparison; a null display leaves the field at -1.
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors derive the color from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Re-read on every start so a changed preference takes effect after returning to the screen.
    playerMode = PodcastPreferences.getPlayerType(this);
    // Binding uses the START action with player type 3 and BIND_AUTO_CREATE, so the service is
    // created if needed. playbackConnection completes the setup.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound separately; cacheConnection sets the flag that guards this call.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and clears the field, so a start never registers a receiver twice.
    if (audioReceiver == null) {
      // Playback broadcasts: state, now-playing text, position, track change and error, all
      // handled by AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      // Outcomes of SetRingtoneService, which setRingtone starts.
      IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      // Playlist manager outcomes for this class's playlist: loaded, not loaded, saved, expanded
      // and error.
      IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Does nothing until the playback service is connected and holds this playlist;
    // onServiceConnected calls it again.
    updateNowPlayingUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the list scroll position and the player state every time the screen leaves the
    // foreground.
    savePlaylistState();
    configurationChanging = false;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    //если запущена загрузка - запомним атрибуты для трека для которого загружаем
    if (pendingTrack != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrack);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // stored value is written by the calls below.
    if (showingTrackInfo && trackInfoView != null) {
      // Save scroll position of the track info dialog
      View scroll_view = trackInfoView.findViewById(R.id.scrollview);
      if (scroll_view != null) {
        trackInfoScrollY = scroll_view.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause resets the flag.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding, since that work writes
    // the file itself.
    if (playlistExpandable && !Shoutcastradio_1594226629_1adc455081_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToService();
    }
    // Stops the cache sync loop; it checks isCancelled for each item.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Both binding flags are cleared so the next onStart binds again.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    // Receivers are unregistered and nulled so onStart can register them again without duplicates.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping these cached views makes the next title and progress updates look them up again;
    // updateNowPlayingUi sets the title only when trackTitleView is null.
    trackTitleView = null;
    seekBar = null;
    // Stops blinking and leaves the time label visible, so it does not stay hidden while stopped.
    blinker.stop();
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    // Also clears refreshSpinning, so the spinner is not replayed on the next menu creation.
    hideRefreshSpinner();
  }

  @Override
  public void onDestroy() {
    // Cancels any in-flight track info lookup so its callback does not show a dialog on a
    // destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When returning to an expandable playlist, the manager status decides the action. EXPANDED
    // starts a fresh expansion, SAVED reloads the file with a one-day maximum age, and any other
    // status does nothing here.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus playlistStatus = Shoutcastradio_1594226629_1adc455081_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Hands this playlist to the service, then starts it with the play action and the
        // playlist's current index, or 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
          startService(play_intent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
        return;
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return;
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return;
      }
      // While the service plays this playlist, previous and next are sent to the service.
      // Otherwise only the local selection moves and the rows are redrawn; with no playlist an
      // error toast appears.
      if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The current mode comes from the playlist, or from getPlaylistMode without one.
        // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
        if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the cycle starts
        // from OFF, so the first tap gives ONE_TRACK.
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
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  private void setRingtone(int desired_pos, int ringtone_type) {
    // Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
    // and a phone for the ringtone type. Each failed check shows its own toast instead of starting
    // the service.
    if (isStorageMounted()) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(desired_pos) ? playlist.getItem(desired_pos) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Notification and alarm sounds are allowed on any device; only the ringtone type
            // needs isGsmPhone to be true.
            if (isGsmPhone() || ringtone_type != RingtoneManager.TYPE_RINGTONE) {
              // Sends the item, the playlist folder and the RingtoneManager type to
              // SetRingtoneService; its outcome comes back to ringtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            String error_message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone_type));
            Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String error_message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone_type));
      Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for error messages. Any other value throws
   * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
   */
  private String getSoundTypeName(int ringtone_type) {
    int title_id;
    switch (ringtone_type) {
      case RingtoneManager.TYPE_RINGTONE:
        title_id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        title_id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        title_id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtone_type));
    }
    return getString(title_id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon when showShareAction is true, and
    // removed otherwise.
    if (showShareAction) {
      MenuItem share_menu_item = menu.findItem(R.id.share);
      if (share_menu_item != null) {
        share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share_menu_item != null) {
          share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept and cached only when needRefresh is true. A spinner requested
    // earlier through refreshSpinning is started now that the item exists.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    boolean processed = false;
    // Always reports that there is no current track; it does not scroll the list.
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      processed = true;
    } else if (id == R.id.refresh) {
      // Saves the scroll position first, then asks the manager to rebuild the playlist, which
      // shows the spinner.
      savePlaylistState();
      startPlaylistExpand();
      buildEventName();
      getActivityTitleForAnalytics();
      processed = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      processed = true;
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.repeat_mode_off) {
      // Repeat changes are applied and reported as handled only when a playlist exists.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        processed = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
      }
    } else if (id == R.id.share) {
      String message = "";
      // With a current service track, the message is the now-playing text, unless it is empty or
      // equals no_track, followed by the item's shareable URI. For example, text "Jazz" and a
      // shareable URI give listening_to("Jazz") + " " + the URI.
      if (audioService != null && audioService.hasCurrentTrack()) {
        String radio_name = audioService.getNowPlayingText();
        if (radio_name != null && radio_name.length() > 0 && !radio_name.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, radio_name);
        }
        AudioItem current_station = audioService.getCurrentItem();
        if (current_station != null && current_station.hasShareableUri()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += current_station.uri;
        }
      } else {
        // Without a service track, the message is built from the playlist's selected row, if one
        // is selected.
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildNowPlayingText(playlist.getCurrentItem());
        }
      }
      if (message.length() == 0) {
        // If we got nothing, give a generic message
        message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
      }
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(share);
      processed = true;
    }
    return processed || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the row index set by onCreateContextMenu, and the group id picks the action;
    // an id of -1 goes to the base class.
    int menu_id = menuItem.getItemId();
    if (menu_id != -1) {
      boolean update_list = false;
      switch (menuItem.getGroupId()) {
        case ITEM_MENU_GROUP_SET_RINGTONE:
          // Sound actions first need permission to write system settings; requestSetSound then
          // checks storage permission before setting the sound.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestSetSound(PERMISSION_REQUEST_RINGTONE, menu_id);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, menu_id);
            }
          }
          break;
        case ITEM_MENU_GROUP_SET_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestSetSound(PERMISSION_REQUEST_NOTIFICATION, menu_id);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, menu_id);
            }
          }
          break;
        case ITEM_MENU_GROUP_SET_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestSetSound(PERMISSION_REQUEST_ALARM, menu_id);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, menu_id);
            }
          }
          break;
        case ITEM_MENU_GROUP_SHARE:
          if (shareAllowed) {
            Intent share = null;
            if (playlist != null) {
              // Shares the row's text from buildNowPlayingText; a missing item or playlist shows
              // an error toast and starts no share.
              final AudioItem item = playlist.getItem(menu_id);
              if (item != null) {
                String audio_title = buildNowPlayingText(item);
                if (audio_title.length() == 0) {
                  // If we got nothing, give a generic message
                  audio_title = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, audio_title);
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
        case ITEM_MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audio_item = playlist.getItem(menu_id);
            if (audio_item != null) {
              // Stores the row as pendingTrack. onPrepareDialog for the loading dialog reads it
              // and starts the matching lookup task.
              pendingTrack = audio_item;
              showDialog(DIALOG_TRACK_INFO_LOADING);
            }
          }
          break;
        case ITEM_MENU_DOWNLOAD:
          // Fetching cached item, but after that start playback
          if (playlist != null) {
            AudioItem audio_item = playlist.getItem(menu_id);
            // Only downloadable, non-stream items are fetched. The play intent is wrapped in a
            // PendingIntent so the cache service can start playback once the download ends.
            if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
              // Each PendingIntent gets a request code from IdGenerator.next. PendingIntents with
              // different request codes are kept separate, so one does not replace another.
              int request_code = IdGenerator.next();
              Playlist owner_playlist = playlist;
              String title = audio_item.title;
              Intent play_intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
              play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", menu_id);
              play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
              if (owner_playlist != null) {
                play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", owner_playlist.id);
              }
              play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594226629_1adc455081_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
              }
              // The play intent also carries a PendingIntent that loads this class's playlist
              // file, built by the manager's createLoadIntent.
              Intent load_intent = Shoutcastradio_1594226629_1adc455081_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594226629_1adc455081_playlist.json");
              play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
              PendingIntent play_pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
              if (play_pending_intent != null) {
                // A bound cache service is called directly; otherwise the same request goes by a
                // DOWNLOAD start intent with the autoplay flag and the play PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.download(audio_item.uri, false, true, play_pending_intent);
                } else {
                  Intent cache_download = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cache_download.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audio_item.uri);
                  cache_download.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                  cache_download.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", play_pending_intent);
                  startService(cache_download);
                }
                buildEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case ITEM_MENU_DOWNLOAD_ONLY:
          if (playlist != null) {
            AudioItem audio_item = playlist.getItem(menu_id);
            if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
              if (audioCacheService != null) {
                // Same as the download action, but without playback: a bound service downloads the
                // item only if it is absent; otherwise a DOWNLOAD intent with autoplay false is
                // sent.
                audioCacheService.downloadIfAbsent(audio_item.uri);
              } else {
                Intent cache_download = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cache_download.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audio_item.uri);
                cache_download.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                startService(cache_download);
              }
            }
          }
          break;
        case ITEM_MENU_CANCEL_DOWNLOAD:
          // Cancelling needs a bound cache service; there is no intent fallback for it.
          if (playlist != null && audioCacheService != null) {
            AudioItem audio_item = playlist.getItem(menu_id);
            if (audio_item != null) {
              audioCacheService.cancelDownload(audio_item.uri);
            }
          }
          break;
        case ITEM_MENU_PLAY_PINNED:
        case ITEM_MENU_PLAY_NORMAL:
          playTrack(menu_id);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        case ITEM_MENU_PAUSE:
          // Pause and stop apply only when the service holds this playlist and the chosen row is
          // its current item; any other row is ignored.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menu_id)) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        case ITEM_MENU_STOP:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menu_id)) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        case ITEM_MENU_CANCEL:
          if (audioService != null && playlist != null) {
            // For the current row, playback is reset and the cache progress is cleared. For any
            // other row, only the progress is cleared, and only with a bound cache service. The
            // rows are redrawn only when something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menu_id)) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(menu_id), 0);
              }
              update_list = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(menu_id), 0);
              update_list = true;
            }
            if (update_list) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case ITEM_MENU_DELETE_FILE:
          if (playlist != null) {
            AudioItem audio_item = playlist.getItem(menu_id);
            if (audio_item != null) {
              // Deletes the row's cached copy, directly or through a DELETE intent when the cache
              // service is not bound.
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audio_item.uri);
              } else {
                Intent cache_delete = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cache_delete.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audio_item.uri);
                startService(cache_delete);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
    } else {
      return super.onContextItemSelected(menuItem);
    }
    // Every handled group returns true here, even when its checks skipped the action.
    return true;
  }

  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int menu_id) {
    // The adapter passes the row index as menu_id. An invalid index or a missing playlist adds no
    // entries, and each entry stores that index as its item id.
    if (playlist != null && playlist.isValidIndex(menu_id)) {
      AudioItem audio_item = playlist.getItem(menu_id);
      if (audio_item != null) {
        contextMenu.setHeaderTitle(audio_item.title);
        // Track info is offered only for an existing item; a missing item gets a generic header
        // instead.
        contextMenu.add(ITEM_MENU_GROUP_TRACK_INFO, menu_id, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs isGsmPhone, matching the check in setRingtone.
      if (ringtoneAllowed && isGsmPhone()) {
        contextMenu.add(ITEM_MENU_GROUP_SET_RINGTONE, menu_id, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        contextMenu.add(ITEM_MENU_GROUP_SET_NOTIFICATION, menu_id, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        contextMenu.add(ITEM_MENU_GROUP_SET_ALARM, menu_id, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        contextMenu.add(ITEM_MENU_GROUP_SHARE, menu_id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    // Creates the adapter on the first call and otherwise swaps in the current playlist, keeping
    // the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594226629_1adc455081));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls to the row saved by savePlaylistState.
    restoreScrollPosition();
    // Start playback automatically if a track was requested or nothing is playing yet
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean playing_this_list = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playing_this_list) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Returns before clearing anything when there is nothing pending.
        if (!autoPlayPending) {
          return;
        }
        final boolean playing_this_list = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playing_this_list) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Builds the share text for one item. With a title, it is "title (album, artist, year)" with
   * missing parts left out, or the bare title when all three are empty; for example "Song (Hits,
   * 1999)" when the artist is empty. A shareable URI is appended after a space. Without a title,
   * the URI alone is used. The result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem active_item) {
    String station_name = "";
    if (active_item != null) {
      String active_title = active_item.title;
      if (active_title != null && active_title.length() > 0) {
        String active_album = active_item.album;
        String active_artist = active_item.artist;
        String active_year = active_item.year;
        boolean have_album = active_album != null && active_album.length() > 0;
        boolean have_artist = active_artist != null && active_artist.length() > 0;
        boolean have_year = active_year != null && active_year.length() > 0;
        if (have_album || have_artist || have_year) {
          station_name = active_title + " (";
          if (have_album) {
            station_name += active_album;
            if (have_artist) {
              station_name += ", " + active_artist;
            }
            if (have_year) {
              station_name = station_name + ", " + active_year;
            }
          } else if (have_artist) {
            station_name += active_artist;
            if (have_year) {
              station_name = station_name + ", " + active_year;
            }
          } else if (have_year) {
            station_name += active_year;
          }
          station_name += ")";
        } else {
          station_name = active_title;
        }
        if (active_item.hasShareableUri()) {
          if (station_name.length() > 0) {
            station_name += " ";
          }
          station_name += active_item.uri;
        }
      } else {
        String active_station = active_item.uri;
        if (active_station != null && active_station.length() > 0) {
          station_name = active_item.uri;
        }
      }
    }
    return getString(R.string.listening_to, station_name);
  }

  /*
   *  AudioServiceReceiver handles the following:
   *   1. Update now-playing title
   *   2. Update progress
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored unless the service holds this playlist. State changes caused by
      // another screen's playlist therefore leave these controls untouched.
      final String action = intent.getAction();
      //если не запущено воспроизведение из данного плейлиста, не перехватываем широковещательные сообщения от сервиса
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
        String state_name = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
        intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or names no PlaybackState constant.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
        switch (state) {
          // Preparing shows the pause button, stops blinking and resets progress to 0:00 before
          // any position arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // Stopped resets progress and shows the play button.
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            //если статус не поменялся установим его в null, чтобы показать, что нет трека
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing refreshes the title and time and restarts position polling through
            // updateNowPlayingUi.
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            // Paused shows the play button and makes the time label blink.
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0; the seek bar moves only when it is cached.
          final int seek_position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seek_position);
          setTimeText(TimeFormatter.format(seek_position));
        } else {
          final int seek_position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seek_position));
        }
      } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String radio_name = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track string; the check against a stopped service
        // follows the same rule as the Stopped case.
        if (radio_name == null || radio_name.length() == 0) {
          radio_name = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          //если статус не поменялся установим его в null, чтобы показать, что нет трека
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            radio_name = "";
          }
        }
        setTrackTitle(radio_name);
      } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
        // Service errors replace the title line; a missing message leaves the title unchanged.
        final String error_text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
        if (error_text != null) {
          setTrackTitle(error_text);
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean is_service_state) {
    //показываем ту кнопку на которую можно нажать, те если радио играет показываем кнопку
    //паузы, иначе показываем кнопку плей
    boolean indentical_playlist = is_service_state && isPlayingThisPlaylist();

    // The buttons are looked up again if onCreate could not find them.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (indentical_playlist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (indentical_playlist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Brings the service playlist in line with the given playlist and hands the playlist to the service
  private void syncServicePlaylist(Playlist new_playlist) {
    if (audioService != null && new_playlist != null) {
      // With no service playlist, the new playlist is handed over unchanged. Otherwise its
      // selection and player state are first aligned with the service.
      Playlist service_playlist = audioService.getPlaylist();
      if (service_playlist != null) {
        Playlist.prepare();
        // The playlist field already points to new_playlist in both callers. When the service list
        // fails matches() against it and is also not isSameAs new_playlist, the method returns and
        // the service keeps its own list.
        if (!service_playlist.matches(playlist)) {
          if (!service_playlist.isSameAs(new_playlist)) {
            return;
          }
          // Keeps the service's selection unless it is -1 or disagrees with the service's current
          // item. In that case the item is looked up in the new list, first as an item and then by
          // URI. For example, an item playing at row 3 of the old list that sits at row 5 of the
          // new one makes row 5 current.
          int selected_pos = service_playlist.getCurrentIndex();
          // Reselect the item the service is playing if the selection does not match it
          if (selected_pos == -1 || !AudioItem.areSame(service_playlist.getItem(selected_pos), audioService.getCurrentItem())) {
            final AudioItem selected_item = audioService.getCurrentItem();
            if (selected_item != null) {
              selected_pos = new_playlist.indexOf(selected_item);
              if (selected_pos == -1) {
                // Try to find by ID instead
                selected_pos = new_playlist.indexOfUri(selected_item.uri);
              }
            } else {
              selected_pos = -1;
            }
          }
          // Select the correct item
          if (new_playlist.isValidIndex(selected_pos)) {
            new_playlist.setCurrentIndex(selected_pos);
          }
        }
        // Copies the service's playback state so the adapter and savePlaylistState see it.
        new_playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(new_playlist);
      audioService.playerType = 3;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // A loaded playlist replaces the field, resets repeat to OFF and shuffle to the default, is
      // synced with the service and shown, and is then saved back through the manager.
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean uploadPlaylist = true;
        // Computed before the playlist field is replaced, so it compares the service with the old
        // playlist. It is false when there is no service, or when the service holds a different
        // list.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          uploadPlaylist = false;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist intentPl = Shoutcastradio_1594226629_1adc455081_PlaylistManager.getCurrentPlaylist();

        if (intentPl != null) {
          playlist = intentPl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylistToService();

          if (uploadPlaylist) {
            // Safe from null here because uploadPlaylist can be true only when audioService was
            // non-null.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          // Restores blinking when the service is paused on the newly adopted playlist.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding the playlist from resources.
        startPlaylistExpand();
      } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, without the save step, since the expand request asked the manager
        // to save. The spinner is hidden even when no playlist came back.
        boolean uploadPlaylist = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          uploadPlaylist = false;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist intentPl = Shoutcastradio_1594226629_1adc455081_PlaylistManager.getCurrentPlaylist();
        if (intentPl != null) {
          playlist = intentPl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();

          if (uploadPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshSpinner();
      } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING changes the screen, by hiding the spinner. valueOf throws for a
        // status name outside PlaylistStatus.
        final String status_name = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
        if (status_name != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(status_name);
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * The manager service loads the JSON file, accepting a saved copy no older than the given number
   * of milliseconds. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long fresh_time_milliseconds) {
    // Start loading the playlist in a service
    Intent load_intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594226629_1adc455081_PlaylistManager.class);
    load_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226629_1adc455081_playlist.json");
    load_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", fresh_time_milliseconds);
    startService(load_intent);
  }

  private void startPlaylistExpand() {
    // Start expanding the playlist in a service
    Intent expand_intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594226629_1adc455081_PlaylistManager.class);
    // The manager's current playlist is first seeded with an expander that has the path, the modes
    // and the owner class but no tracks. The intent then passes the resource array ids that the
    // expansion reads.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Shoutcastradio_1594226629_1adc455081/radio_playlist_9";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Shoutcastradio_1594226629_1adc455081_PlaylistManager.setCurrentPlaylist(expander.build());
    expand_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594226629_1adc455081_track_files);
    expand_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594226629_1adc455081_track_titles);
    expand_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594226629_1adc455081_track_descriptions);
    expand_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594226629_1adc455081_track_types);
    expand_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226629_1adc455081_playlist.json");
    // Asks the manager to write the expanded list to the same JSON file that loadPlaylist reads.
    expand_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand_intent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
    showRefreshSpinner();
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // Save item list scroll position
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      // Save player state
      final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        final SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Player state and current index are written only when a playlist exists; commit writes
          // synchronously before onPause returns.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreScrollPosition() {
    // Restore scroll position
    final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    if (pref != null) {
      // Defaults to row 0 when nothing was saved.
      int listIndex = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file for the shuffle and repeat settings written by setShuffleMode and
    // setRepeatMode.
    return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // Returns SEQUENTIAL, the mode that onCreate, startPlaylistExpand and the manager receiver
    // give to new playlists.
    Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffle_mode == null) {
      if (playlist != null) {
        shuffle_mode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle_mode = audioService.getShuffleMode();
      } else {
        shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle_mode;
  }

  private void showToast(String message) {
    // Null or empty messages are skipped. One toast is created and reused, and its text is
    // replaced for each new message.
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
  protected void onToolbarSwatchReady(int color, int value) {
    // -1 means no swatch color, so the control bar's background stays as it is. The value is still
    // forwarded for the text and icon colors.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(value);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private void applyToolbarColors(int value) {
    // -1 means derive the color from the text color of the toolbar theme. If no toolbar theme
    // attribute exists, the previous color is kept.
    if (value == -1) {
      int contrastTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (contrastTheme != 0) {
        value = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, contrastTheme));
        toolbarColorValue = value;
      }
    } else {
      toolbarColorValue = value;
    }
    toolbarTint = toolbarColorValue;
    // toolbarTint is computed from the theme but is not applied to the views below.
    int contrastTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (contrastTheme != 0) {
      toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, contrastTheme), toolbarColorValue);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN paints the icon's shape in the chosen color, keeping its transparency.
      playView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(toolbarColorValue);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(toolbarColorValue);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns from the system write-settings screen. If permission is now granted, the stored
    // sound request resumes; otherwise it is dropped.
    if (requestCode == REQUEST_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          requestSetSound(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound kind stored by requestSetSound, so a grant maps it to the
    // matching RingtoneManager type for the stored row.
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending state is cleared after every result, whether granted, denied or unknown.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  private boolean canWriteSettings() {
    // Below API 23 writing system settings needs no runtime grant, so this is true; from API 23 it
    // asks Settings.System.canWrite.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean isGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE.
    // Only a device reporting no phone radio returns false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void requestSetSound(int ringtone_type, int current_pos) {
    // The pending fields are stored first so the permission callbacks know which sound and row to
    // set.
    pendingPermissionType = ringtone_type;
    pendingTrackIndex = current_pos;
    // Without storage permission, either a rationale dialog or a direct request is shown; the
    // result arrives in onRequestPermissionsResult with the sound kind as its request code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String description = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener ql = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored pendingPermissionType as the request code, which matches
                // ringtone_type for this request.
                ActivityCompat.requestPermissions(Shoutcastradio_1594226629_1adc455081.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener qm = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(description, ql, qm);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtone_type);
      }
    } else {
      // We have the permission
      switch (ringtone_type) {
        case PERMISSION_REQUEST_RINGTONE:
          setRingtone(current_pos, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          setRingtone(current_pos, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          setRingtone(current_pos, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  private static boolean isStorageMounted() {
    // Sound files need external storage, and setRingtone stops with a toast when it is not
    // mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Explains the need first. OK opens the system screen for this package's write-settings
   * permission, and the answer returns to onActivityResult through REQUEST_PERMISSION.
   */
  private void requestWriteSettingsPermission(int ringtone_type, int current_pos) {
    pendingPermissionType = ringtone_type;
    pendingTrackIndex = current_pos;
    String description = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener ql = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
            startActivityForResult(intent, REQUEST_PERMISSION);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Declining or cancelling forgets the pending request, so a later activity result does
            // nothing.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener qm = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(description, ql, qm);
  }

  /**
   * The same click listener serves both buttons and switches on which button was pressed.
   * Dismissing with back or outside the dialog calls onCancel instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onConfirm)
        .setNegativeButton(android.R.string.cancel, onConfirm)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  private static String buildEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Clears the pending lookup first so a recreated activity does not start it again. The dialog
    // work is then posted to the main thread, since callers are task callbacks.
    pendingTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_TRACK_INFO_LOADING);
          // Only real metadata adds the stream details. For example, a song title "Live Set" makes
          // the title the item title, two line separators, then "Live Set".
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String linefeed = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + linefeed + linefeed + metadata.getSongTitle() : item.title;
            // A non-zero status counts as online. The listener, peak, maximum and bitrate lines
            // follow, each after a line separator.
            String on_air = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String shoutcast_info = on_air;
            shoutcast_info = shoutcast_info + linefeed + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast_info = shoutcast_info + linefeed + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast_info = shoutcast_info + linefeed + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast_info = shoutcast_info + linefeed + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcast_info;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Marks the dialog as open so onSaveInstanceState saves its scroll position.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Each dialog is created once per id and filled in onPrepareDialog every time it is shown.
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog
            .Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Closing by OK or by cancelling clears showingTrackInfo, so its scroll position
                // is no longer saved.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_TRACK_INFO_LOADING:
        ProgressDialog progress_dialog = new ProgressDialog(this);
        dialog = progress_dialog;
        progress_dialog.setMessage(getString(R.string.getting_track_info));
        progress_dialog.setIndeterminate(true);
        // Cancelling while waiting aborts the running lookup and forgets the track. Without a task
        // the dialog is left to close by itself.
        progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_TRACK_INFO_LOADING);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section follows the same rule: a non-empty value shows its heading, divider and
        // text, and an empty or null value hides all three. A missing title shows the no-title
        // string instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView title_view = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title_view != null) {
            title_view.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
          }
          // Artist
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text_view != null) {
              text_view.setText(trackInfoArtist);
              text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text_view != null) {
              text_view.setVisibility(View.GONE);
            }
          }
          // Album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text_view != null) {
              text_view.setText(trackInfoAlbum);
              text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text_view != null) {
              text_view.setVisibility(View.GONE);
            }
          }
          // Year
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text_view != null) {
              text_view.setText(trackInfoYear);
              text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text_view != null) {
              text_view.setVisibility(View.GONE);
            }
          }
          // Shoutcast
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text_view != null) {
              text_view.setText(trackInfoShoutcast);
              text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text_view != null) {
              text_view.setVisibility(View.GONE);
            }
          }
          // Description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text_view != null) {
              text_view.setText(trackInfoDescription);
              text_view.setVisibility(View.VISIBLE);
              // Recall position
              final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll_view != null) {
                // The scroll is posted so it runs after the dialog is laid out, when the scroll
                // view can reach the saved offset.
                scroll_view.post(new Runnable() {
                  @Override
                  public final void run() {
                    scroll_view.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text_view != null) {
              text_view.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_TRACK_INFO_LOADING:
        // Starts the lookup that matches the item. A live stream queries stream info unless its
        // URI equals lastBadHtml, and then shows whatever is available.
        final AudioItem current_audio_item = pendingTrack;
        if (current_audio_item != null) {
          if (current_audio_item.type.isLiveStream()) {
            if (isNewBadHtml(current_audio_item.uri)) {
              pendingTrack = current_audio_item;
              StreamInfoTask.ResolveListener update = new StreamInfoTask.ResolveListener() {
                @Override
                public final void onResolved(TrackMetadata shoutcast_info) {
                  showTrackInfo(current_audio_item, shoutcast_info);
                }

                @Override
                public final void onError(String url, int code) {
                  showTrackInfo(current_audio_item, TrackMetadata.empty());
                }
              };
              StreamInfoTask stream_task = new StreamInfoTask(update);
              pendingTask = stream_task;
              stream_task.execute(new String[]{current_audio_item.uri});
            } else {
              // Show what we have, if anything
              showTrackInfo(current_audio_item, TrackMetadata.empty());
            }
          } else {
            // A non-stream item is read either from the app's assets or from its URI; both tasks
            // report through the class-specific loaded callback.
            pendingTrack = current_audio_item;
            TrackInfoCallback update = new Shoutcastradio_1594226629_1adc455081_TrackInfoLoadedCallback(this, current_audio_item);
            if (current_audio_item.isAsset()) {
              // Use the asset directly
              AssetInfoTask asset_task = new AssetInfoTask(update);
              pendingTask = asset_task;
              try {
                String path = current_audio_item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are prefixed with the playlist folder when it is non-empty. For
                // example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                // When the asset cannot be opened, the pending state is cleared and the dialog
                // shows the item's own fields, with no metadata.
                pendingTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_TRACK_INFO_LOADING);
                      showTrackInfo(current_audio_item, TrackMetadata.empty());
                    }
                  });
                }
              }
            } else {
              UrlInfoTask url_task = new UrlInfoTask(update);
              pendingTask = url_task;
              url_task.execute(new String[]{current_audio_item.uri});
            }
          }
        } else {
          // A loading dialog shown without a pending track, for example one reopened after the
          // lookup finished, is removed at once.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_TRACK_INFO_LOADING);
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // Selects the row in the playlist first, so the list and the service agree on the current
      // index.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playback starts only when the adapter has an item at that index and the service is
    // connected.
    AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(index);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // Playing from the list turns auto-resume off before the play intent is sent with the row
      // index.
      audioService.setAutoResume(false);
      Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      play_intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
      startService(play_intent);
      // Clearing the cached title view lets updateNowPlayingUi write the new title.
      trackTitleView = null;
      // If the service is not bound, it binds again with the same intent and returns;
      // playbackConnection then updates the screen.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(play_intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The mode is set on both the activity's and the service's playlist objects, which may be
    // different instances, and then stored as PLAYLIST_MODE.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist service_playlist = audioService == null ? null : audioService.getPlaylist();
    if (service_playlist != null) {
      service_playlist.shuffleMode = mode;
    }
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * @return true if the given address differs from the last one whose metadata could not be read.
   */
  private boolean isNewBadHtml(String filename) {
    // A null address is never treated as new, so no stream lookup starts for it.
    return filename != null && !filename.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String fileName) {
    // True only with a bound cache service, a non-empty name, and an existing file at the path the
    // service reports.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void savePlaylistToService() {
    Intent playlist_intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226629_1adc455081.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594226629_1adc455081_PlaylistManager.class);
    playlist_intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226629_1adc455081_playlist.json");
    // The playlist is handed over through the manager's static current playlist before the SAVE
    // intent, and the manager saves it to the given file.
    Shoutcastradio_1594226629_1adc455081_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlist_intent);
  }

  private void updateNowPlayingUi() {
    // Works only when the service holds this playlist. The title is set only when no title view is
    // cached, and the time comes from the service position, with -1 showing 0:00.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int current_position = audioService.getPosition();
        setTimeText(current_position != -1 ? TimeFormatter.format(current_position) : "0:00");
        // Starts the one-second polling that progressUpdater continues while playback lasts.
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True when the service holds the same playlist, even if it is paused or stopped.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void setTimeText(String timeText) {
    // Looks the label up on first use and after onStop cleared it; no label means the text is
    // dropped.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void resetProgress() {
    // The seek bar is looked up lazily, like the other controls.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // The label must exist, because it is made visible again so blinking never leaves it hidden.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // Repeat mode is set on the service as a whole and on the activity playlist, then stored as
    // REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      // Removing the action view restores the plain refresh icon.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }

  private void showRefreshSpinner() {
    boolean spin_later;
    // Without a menu item, refreshSpinning stays true so onCreateOptionsMenu starts the spinner
    // once the item exists.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      spin_later = false;
    } else {
      spin_later = true;
    }
    refreshSpinning = spin_later;
  }

  private void setTrackTitle(String title) {
    // The text is stored before the view lookup, so it is saved even when no title view exists.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Synchronizes the cached state of each item with the current set of files in the audio cache
   */
  final class CacheSyncTask extends AsyncTask {
    Shoutcastradio_1594226629_1adc455081 activity;

    /**
     * Runs off the main thread. It walks every playlist row that has a cache entry, brings the
     * pinned and downloaded flags in line with the files on disk, and sets the playing item's
     * state. It returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current_playlist = activity.playlist;
      boolean changed = false;
      if (current_playlist != null && activity.audioCacheService != null) {
        boolean cache_cleanup_is_enabled = CacheSettings.isCacheEnabled();
        boolean can_download = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // With a service connected, the row matching the service's current item gets PLAYING,
          // STREAMING or PAUSED. Stale playing or streaming states on other rows become STOPPED.
          final boolean is_playing_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem selected = is_playing_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int bound = activity.playlist.size();
          // The loop checks isCancelled on every row, so onStop's cancel ends it early.
          for (int i = 0; i < bound && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemId = item.uri;
              boolean is_selected_value = item.matches(selected);
              if (activity.audioCacheService.hasItem(itemId)) {
                CacheItem cache_item = activity.audioCacheService.getItem(itemId);
                if (cache_item.pinned) {
                  // Unpin the item if its cached file is gone
                  if (!(cache_cleanup_is_enabled && activity.cachedFileExists(cache_item.fileName))) {
                    activity.audioCacheService.setItemPinned(itemId, false);
                    changed = true;
                  }
                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded, unpinned item with an existing file becomes pinned; otherwise
                  // its state drops to NONE.
                  if (cache_cleanup_is_enabled && activity.cachedFileExists(cache_item.fileName)) {
                    activity.audioCacheService.setItemPinned(itemId, true);
                  } else {
                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cache_item.state;
                // Queued items are downloaded only when auto-download is on and the item is a
                // downloadable non-stream.
                if (can_download && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadIfAbsent(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!is_playing_playlist || !is_selected_value)) {
                  activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (is_playing_playlist && is_selected_value) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a playback service, only the pinned and downloaded states are reconciled, with
          // the same rules as above.
          int bound = activity.playlist.size();
          for (int i = 0; i < bound && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemId = item.uri;
              if (activity.audioCacheService.hasItem(itemId)) {
                CacheItem cache_item = activity.audioCacheService.getItem(itemId);
                if (cache_item.pinned) {
                  if (cache_cleanup_is_enabled && activity.cachedFileExists(cache_item.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemPinned(itemId, false);
                } else {
                  if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cache_cleanup_is_enabled && activity.cachedFileExists(cache_item.fileName)) {
                    activity.audioCacheService.setItemPinned(itemId, true);
                  } else {
                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws the rows only when the task was not cancelled and something changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
