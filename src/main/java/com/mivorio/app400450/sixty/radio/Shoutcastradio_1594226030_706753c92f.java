/*
 * Shows a radio station list and drives playback through a bound AudioService, with
 * AudioCacheService tracking downloads and a separate playlist manager service loading, expanding
 * and saving the list. onCreate either builds the playlist straight from resource arrays or asks
 * the manager to load it. The manager answers with a local broadcast to PlaylistManagerReceiver,
 * which adopts the new list, merges the service's current track into it and redraws. onStart binds
 * both services and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters, so these two must stay paired. Context menu actions such as setting a ringtone pass
 * through a write-settings check and a storage permission request, carried between callbacks in
 * pendingType and pendingPosition. The track info dialog is filled by background tasks whose
 * results are posted back through the handler.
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
 * Implements the button, row click and row context menu callbacks itself, so the control buttons
 * and PlaylistAdapter call straight back into this activity; onItemClick and onCreateContextMenu
 * receive the adapter position.
 */
public class Shoutcastradio_1594226030_706753c92f extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /**
   * ARGB color with alpha 0xdf over full white; primaryColor and secondaryColor start with it and
   * keep it when the theme gives no toolbar text color and no swatch arrives.
   */
  private static final int DEFAULT_CONTROL_COLOR = 0xdfffffff;

  private static final String ANALYTICS_NAME = "Radio";

  /**
   * Path given to both PlaylistExpander instances this activity builds: the synchronous one in
   * onCreate and the template handed to the playlist manager in expandPlaylist.
   */
  private static final String PLAYLIST_SOURCE_BASENAME = "Shoutcastradio_1594226030_706753c92f/radio_playlist_6";
  private static final String PACKAGE_NAME = "com.mivorio.app400450.sixty.radio";

  /**
   * The cache index file is chosen with selectFile as soon as the cache service connects, before
   * the playlist cache file is loaded in the background.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String PLAYLIST_CACHE_FILENAME = "Shoutcastradio_1594226030_706753c92f_cache.dat";
  /**
   * Actions and extras for starting AudioCacheService by intent; they are used only when
   * cacheService is not bound, and its methods are called directly when it is.
   */
  private static final String ACTION_AUDIO_CACHE_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
  private static final String ACTION_AUDIO_CACHE_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";
  private static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";

  /**
   * START is the action of the binding intent in onStart; PLAY is the action wrapped in the
   * PendingIntent that the cache service receives for download-and-play.
   */
  private static final String ACTION_AUDIO_START = PACKAGE_NAME + ".audio.action.START";
  private static final String ACTION_AUDIO_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
  private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
  private static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
  /**
   * These two keys have no package prefix; onCreate reads them from the launching intent to pick
   * an autoplay track and to tell a notification launch apart.
   */
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * Local broadcasts from the audio service that AudioServiceReceiver is registered for in
   * onStart; the EXTRA_ keys below carry their payload.
   */
  private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
  private static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
  private static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

  /**
   * SetRingtoneService contract: setAsMedia sends the item, its folder and a RingtoneManager type,
   * and SetRingtoneReceiver is registered for the two result actions.
   */
  private static final String ACTION_RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
  private static final String ACTION_RINGTONE_ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";
  private static final String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";

  /**
   * The playlist manager's actions and broadcasts embed this activity's class name, so the
   * receiver's filter matches only answers from its own manager.
   */
  private static final String ACTION_PLAYLIST_LOAD =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.LOAD";
  private static final String ACTION_PLAYLIST_EXPAND =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.EXPAND";
  private static final String ACTION_PLAYLIST_SAVE =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR =
      PACKAGE_NAME + ".Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.ERROR";
  /**
   * Extras the playlist manager receives: the file to load or save, a cache age limit, the four
   * resource array ids used when expanding, and whether to save right after expanding.
   */
  private static final String EXTRA_PLAYLIST_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

  /**
   * One JSON file name shared by load, save, expand and the load intent handed to the audio
   * service, so all of them address the same stored list.
   */
  private static final String PLAYLIST_FILENAME = "Shoutcastradio_1594226030_706753c92f_playlist.json";

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate, restoring the track info
   * dialog, the refresh spinner state and the title text across recreation.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * LISTINDEX, PLAYER_STATE and CURRENT_TRACK are stored through getPreferences, private to this
   * activity; the two mode keys go to the named file from getPrefs.
   */
  private static final String PREF_LISTINDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Context menu group ids; the item id of each entry is the row position, which
   * onContextItemSelected reads back with getItemId.
   */
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;

  /**
   * More group ids handled by the same getGroupId switch in onContextItemSelected, so their values
   * must not clash with the MENU_ values above.
   */
  private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXTMENU_DOWNLOAD = 12;
  private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXTMENU_PLAY = 14;
  private static final int CONTEXTMENU_RESUME = 15;
  private static final int CONTEXTMENU_PAUSE = 16;
  private static final int CONTEXTMENU_STOP = 17;
  private static final int CONTEXTMENU_STOP_AND_RESET = 18;
  private static final int CONTEXTMENU_DELETE = 19;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they live in
   * a namespace apart from the menu ids.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_SPINNER = 3;

  /**
   * Used both as the permission request code and as pendingType, so onRequestPermissionsResult
   * maps the code straight back to a RingtoneManager type.
   */
  private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
  private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

  /**
   * Request code for the system write-settings screen; it differs from 1 to 3 so onActivityResult
   * can tell it from the storage permission codes.
   */
  private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;

  /**
   * Written to audioService.playerType whenever this activity hands its playlist to the service,
   * and sent as EXTRA_PLAYER_TYPE in play and bind intents.
   */
  private static final int PLAYER_TYPE_RADIO = 3;

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit given to the playlist manager on a normal
   * start and on restart.
   */
  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

  private static boolean enabled = true;
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable queries it.
   */
  private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder when the audio connection comes up and cleared in onDestroy; unbinding in
   * onStop leaves the reference in place, and playTrack checks audioBound to decide whether to
   * bind again.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True from cacheConnection connecting until onStop unbinds; onStart binds the cache service
   * only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop; its doInBackground reads this activity's fields from a worker
   * thread.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the inflated track info layout; onPrepareDialog fills its text views and
   * onSaveInstanceState reads the description scroll offset from it.
   */
  private View trackInfoView;

  /**
   * Track info dialog contents, filled by fillTrackInfo or restored from the Bundle and read by
   * onPrepareDialog; trackInfoScrollY is the description scroll offset put back after layout.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; while non-null, preparing the spinner dialog starts a
   * task for it, and it is saved as a Parcelable so the fetch restarts after recreation.
   */
  AudioItem pendingItem;
  /**
   * The running info task; showTrackInfo clears it when a result arrives, and it is cancelled when
   * the spinner is cancelled or the activity is destroyed.
   */
  TrackInfoTask loadTask;
  /**
   * volatile, so a write on one thread is seen by reads on another; compared with item URIs in
   * isNewBadHtml and kept in the saved state.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list the playlist manager must expand; decides
   * whether onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh start not coming from a notification; the first autoplay check, at
   * binding or list refresh, may start track 0 and then clears it.
   */
  private boolean firstLaunch;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * refreshSpinning records a spinner request made before refreshItem existed; needRefreshAction
   * decides whether onCreateOptionsMenu keeps the refresh item at all.
   */
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader cacheHelper;

  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Selects the station name used in fallback share text; -1 means not chosen, and onCreate fills
   * in the default.
   */
  int appNameId = -1;
  /**
   * Kept across the permission and settings dialogs so the callbacks know which set-as action and
   * which row to finish; -1 in both means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused, so each new message replaces the text of the
   * same toast.
   */
  private Toast toast = null;

  private int primaryColor = DEFAULT_CONTROL_COLOR;
  private int secondaryColor = DEFAULT_CONTROL_COLOR;

  /**
   * audioBound is true while connected; bindRequested stops onStart from issuing a second bind
   * while one is still pending, and onStop resets both together.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  /**
   * Which context menu entries onCreateContextMenu adds and onContextItemSelected acts on; only
   * share starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private boolean blinkOn = false;

  /**
   * Built with the no-argument constructor on the thread that creates the activity, so runnables
   * posted to it run on that thread's looper.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index requested by the launching intent, or -1; consumed once by whichever autoplay
   * check runs first and then reset to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // serviceRef.get() can yield null, so the blocks below test audioService before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioBound = true;

      // Title, time and buttons are refreshed first; then, if the service is paused on this list,
      // the time display starts blinking.
      updateProgressUi();
      if (audioService != null && isPlayingPlaylist()) {
        AudioService.PlaybackState playbackState = audioService.getState();
        boolean paused = playbackState == AudioService.PlaybackState.Paused;
        if (paused && blinker != null) {
          blinker.start();
        }
      }

      // Three cases: the service holds a non-empty list that isSameAs ours, and the activity
      // adopts the service's object so both share one current index; the service has no list or an
      // empty one, and ours is handed over; or it holds some other list, which is left alone.
      if (playlist != null && audioService != null) {
        Playlist incoming = audioService.getPlaylist();

        if (incoming != null && incoming.size() != 0) {
          if (playlist.isSameAs(incoming)) {
            playlist = incoming;
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoResume(false);
            // recyclerView is assigned in onCreate, which runs before onStart starts any binding.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(incoming);
            }
          }
        } else {
          audioService.setPlaylist(Shoutcastradio_1594226030_706753c92f.this.playlist);
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoResume(false);
        }

        // Autoplay only when nothing of interest plays: the service is stopped, or paused on a
        // different list. Example: paused on this same list gives idle false, so reopening the
        // activity does not restart the station.
        boolean idle = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // autoPlayTrack takes precedence over firstLaunch; both are cleared whether or not
        // playback started, so later reconnections do not autoplay again.
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          firstLaunch = false;
        } else if (firstLaunch) {
          if (idle) {
            playTrack(0);
          }
          firstLaunch = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The index file must be selected before loadInBackground reads the playlist cache file.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile(CACHE_FILENAME);
      cacheService.loadInBackground(PLAYLIST_CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHelper = null;
    }
  };
  // Toggles the time display while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the time text between VISIBLE and INVISIBLE; INVISIBLE keeps its space so
      // the control row does not shift. Code that stops the blinker sets the view back to VISIBLE.
      if (timeView != null) {
        if (blinkOn) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Reschedules itself every 1000 ms while the service reports playing and ends on its own once it
   * is not; a position of -1 means unknown and shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int ms = audioService.getPosition();
          if (ms != -1) {
            seekBar.setProgress(ms);
            setTimeText(TimeFormatter.format(ms));
          } else {
            seekBar.setProgress(ms);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Without a seek bar only the time text changes, and the next run is posted on timeView
          // instead.
          int ms = audioService.getPosition();
          if (ms != -1) {
            setTimeText(TimeFormatter.format(ms));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text from title, year, album, artist and URI. Example: title Night Mix, empty
   * year, album Live and artist Host give Night Mix (Live, Host); with a shareable URI that URI
   * follows after a space. Without a title the bare URI is used, and the result is wrapped in the
   * listening_to string.
   */
  private String describeNowPlaying(AudioItem item) {
    String msg = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        // The year field fills the first slot inside the parentheses, ahead of album and artist.
        String albumArtist = item.year;
        String album = item.album;
        String artist = item.artist;
        boolean haveAlbumArtist = albumArtist != null && albumArtist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        if (haveAlbumArtist || haveAlbum || haveArtist) {
          text += " (";
          if (haveAlbumArtist) {
            text += albumArtist;
            if (haveAlbum) {
              text += ", " + album;
            }
            if (haveArtist) {
              text += ", " + artist;
            }
          } else if (haveAlbum) {
            text += album;
            if (haveArtist) {
              text += ", " + artist;
            }
          } else if (haveArtist) {
            text += artist;
          }
          text += ")";
        }
        if (item.hasShareableUri()) {
          // text is non-empty here because this branch requires a title, so the space separates
          // title and URI.
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
        msg = text;
      } else if (item.uri != null && item.uri.length() > 0) {
        msg = item.uri;
      }
    }
    return getString(R.string.listening_to, msg);
  }

  /**
   * Storage step of a set-as flow. With permission held it acts at once; otherwise it asks, after
   * a rationale dialog when the system suggests one, using type as the request code so
   * onRequestPermissionsResult can finish with pendingPosition.
   */
  private void requestStorageAndSet(final int type, final int position) {
    pendingType = type;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first, then request the permission if the user agrees
        String message = getString(R.string.file_save_permission_request);
        // Positive requests the permission; negative or any other button drops the pending
        // request, and cancelling the dialog below does the same.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Shoutcastradio_1594226030_706753c92f.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
          }
        };
        showConfirmDialog(message, listener, cancelListener);
      } else {
        // The result arrives in onRequestPermissionsResult()
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Permission already held: apply immediately and clear the pending pair, since no callback
      // will follow.
      switch (type) {
        case REQUEST_STORAGE_PERMISSION_RINGTONE:
          setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
          setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_STORAGE_PERMISSION_ALARM:
          setAsMedia(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON list within maxAge; the answer arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver, and NOT_LOADED falls back
   * to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent playlistLoadIntent = new Intent(ACTION_PLAYLIST_LOAD,
        null, this, Shoutcastradio_1594226030_706753c92f_PlaylistManager.class);
    playlistLoadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    startService(playlistLoadIntent);
  }

  /**
   * Common end of the track info fetches. It clears loadTask and pendingItem at once, then posts
   * the UI work through handler, so the spinner is removed and the info dialog shown on the
   * handler's thread whichever thread delivered the result.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    loadTask = null;
    pendingItem = null;
    Handler postingHandler = handler;
    if (postingHandler != null) {
      postingHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_SPINNER);
          fillTrackInfo(item, metadata);
          // A fresh result starts the description at the top; only a restored dialog keeps a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields: the title gains the stream's song title after a blank line, and the
   * stream figures become a line-separated block in trackInfoShoutcast. Example: item title Night
   * Mix and song Blue give Night Mix, an empty line, then Blue. Artist, album and year are
   * emptied, so onPrepareDialog hides those three sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String html;
    // Reference comparison with the object TrackMetadata.empty() returns; in that case and for
    // null only the item title and description are shown.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      StringBuilder b = new StringBuilder();
      // Any non-zero status counts as online.
      String string = getString(metadata.status != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline);
      b.append(string).append(newline);
      string = getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
      b.append(string).append(newline);
      string = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
      b.append(string).append(newline);
      string = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
      b.append(string).append(newline);
      string = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
      b.append(string);
      html = b.toString();
    } else {
      trackInfoTitle = item.title;
      html = "";
    }
    trackInfoShoutcast = html;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing with
   * back or an outside touch goes to cancelListener.
   */
  private void showConfirmDialog(final String message,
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
   * Applies the mode to the activity's list and to the service's list, which may be a different
   * object, and persists the enum name with a synchronous commit; a null or empty message shows no
   * toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode, except the service is told through setRepeatMode rather than
   * by writing its playlist field.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Pause is shown only when playing is true and the service is playing this activity's list;
   * otherwise play is shown. The buttons are looked up lazily in case onCreate has not cached
   * them.
   */
  private void updatePlayButtons(boolean playing) {
    final boolean haveAudioService = playing && isPlayingPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (haveAudioService) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (haveAudioService) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only with a bound cache service and a non-empty name whose resolved path exists on disk;
   * CacheSyncTask calls it from its worker thread.
   */
  private boolean isCachedFilePresent(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
   * non-null URI counts as new.
   */
  private boolean isNewBadHtml(final String html) {
    return html != null && !(html.equals(lastBadHtml));
  }

  /**
   * Used when the app may not change system settings: positive opens the system screen for this
   * package, and onActivityResult resumes the flow with the saved pendingType and pendingPosition.
   */
  private void requestWriteSettingsAndSet(final int type, final int position) {
    pendingType = type;
    pendingPosition = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // A package: URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:" + PACKAGE_NAME));
            // onActivityResult() is the callback that receives the response
            startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingPosition = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * Null or empty text is ignored.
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
   * Finds the time view on first use and caches it.
   */
  private void setTimeText(String timeText) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(timeText);
    }
  }

  /**
   * Sets primaryColor from the argument, or from the toolbar theme's text color when it is -1,
   * derives secondaryColor as that theme's tint of primaryColor, then paints play, pause, stop,
   * title and time. Example: -1 with no toolbar_theme leaves primaryColor as it was and
   * secondaryColor equal to it.
   */
  private void applyThemeColors(int toolbarTextColor) {
    // -1 means: take the text color from toolbar_theme, if one is set
    if (toolbarTextColor == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryColor = toolbarTextColor;
      }
    } else {
      primaryColor = toolbarTextColor;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }
    ImageView buttons = (ImageView) findViewById(R.id.play);
    if (buttons != null) {
      buttons.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    buttons = (ImageView) findViewById(R.id.pause);
    if (buttons != null) {
      buttons.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }
    final TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(primaryColor);
    }
    final ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
   * item is not a live stream and, for ringtones, the device has a phone radio; each failure shows
   * a long toast. Only when all pass is SetRingtoneService started with the item, its folder and
   * the type.
   */
  private void setAsMedia(int pos, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            final String typeName = getSetTypeName(type);
            String msg = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else {
            // Ringtones are refused on devices without telephony, while notification and alarm
            // sounds go ahead.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
              String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
              return;
            }
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra(EXTRA_AUDIO_ITEM, item);
            setIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
            setIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
            startService(setIntent);
          }
        } else {
          String msg = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
      } else {
        String msg = getString(R.string.error_no_playlist);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
    } else {
      final String typeName = getSetTypeName(type);
      String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Also stores the text in statusText, which is saved in the instance state and compared with the
   * no_track string by the audio receiver.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  @Override
  public void onItemClick(int pos) {
    // Negative positions are ignored.
    if (pos < 0) return;

    playTrack(pos);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Marks pos current in the activity's list, hands the list to the service and starts its play
   * action with the index; startService keeps the service running apart from the binding. Nothing
   * happens without an audio service or when the adapter has no item at pos.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, pos);
        startService(intent);
        // Clearing titleView makes updateProgressUi fetch the now-playing text again, since it
        // sets the title only while titleView is null.
        titleView = null;
        // If the binding has dropped, bind again with the play intent; otherwise refresh the
        // progress display now.
        if (!audioBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateProgressUi();
        }
      }
    }
  }

  /**
   * Each entry uses its action as group id and the row position as item id; entries are added only
   * for a valid row, and the ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int pos) {
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Shoutcastradio_1594226030_706753c92f_activity_title);

    return title;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_NAME;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Names of the activities that may act as this one's parent, from the activity_000_classes
   * array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    String[] names = getResources().getStringArray(R.array.activity_000_classes);
    return names;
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

  /**
   * Only the write-settings result is handled: with permission now granted and a request pending,
   * the flow moves on to the storage step; without it the pending pair is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_GRANT_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingPosition != -1) {
            requestStorageAndSet(pendingType, pendingPosition);
          }
        } else {
          pendingType = -1;
          pendingPosition = -1;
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
   * Control buttons. Play starts the service's play action at the list's current index, or 0
   * without a list; pause and stop only send the service's actions.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX,
                (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        // When the service plays this list, prev and next go to the service; otherwise only the
        // activity's list index moves and the rows are redrawn, without starting playback.
        case R.id.prev:
          if (isPlayingPlaylist()) {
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
          break;
        case R.id.next:
          if (isPlayingPlaylist()) {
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
          break;
        case R.id.indicator_shuffle:
          // Toggles between SEQUENTIAL and SHUFFLE; without a playlist the current mode comes from
          // getPlaylistOrder.
          if (((playlist != null) ? playlist.shuffleMode : getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode; without a
          // playlist the cycle starts as if from OFF.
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
          break;
      }
    }
  }

  /**
   * The item id is the row position set in onCreateContextMenu; -1 and unknown group ids go to the
   * superclass, and handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      Intent intent = null;
      switch (item.getGroupId()) {
        // Storing pendingItem and showing the spinner is all that happens here; onPrepareDialog
        // sees pendingItem and starts the matching info task.
        case MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
              pendingItem = listItem;
              showDialog(DIALOG_SPINNER);
            }
          }
          break;
        // Set-as actions go through the write-settings screen first when the system denies that
        // permission, then through the storage permission; both steps carry the type and row in
        // pendingType and pendingPosition.
        case MENU_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSet(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
            } else {
              requestWriteSettingsAndSet(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
            }
          }
          break;
        case MENU_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
            } else {
              requestWriteSettingsAndSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
            }
          }
          break;
        case MENU_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSet(REQUEST_STORAGE_PERMISSION_ALARM, position);
            } else {
              requestWriteSettingsAndSet(REQUEST_STORAGE_PERMISSION_ALARM, position);
            }
          }
          break;
        // Shares describeNowPlaying text for the row, or the station name when that text is empty,
        // through a plain-text ACTION_SEND.
        case MENU_SHARE:
          if (shareAllowed) {
            String msg;
            if (playlist != null) {
              AudioItem listItem = playlist.getItem(position);
              if (listItem != null) {
                String shareText = describeNowPlaying(listItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                      StationNames.getName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
              }
            } else {
              msg = getString(R.string.error_no_playlist);
              Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Download-and-play applies only to downloadable items that are not live streams. The play
        // request is wrapped in a PendingIntent handed to the cache service, and it also carries a
        // PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME.
        case CONTEXTMENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
              // Fresh request codes from IdGenerator keep the two PendingIntents distinct; with
              // equal codes and equivalent intents Android returns the same PendingIntent.
              int requestCode = IdGenerator.next();
              Playlist activePlaylist = playlist;
              String title = listItem.title;
              Intent audioIntent = new Intent(ACTION_AUDIO_PLAY,
                  null, this, AudioService.class);
              audioIntent.putExtra(EXTRA_TRACK_INDEX, position);
              audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
              if (activePlaylist != null) {
                audioIntent.putExtra(EXTRA_PLAYLIST_ID, activePlaylist.id);
              }
              audioIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                  Shoutcastradio_1594226030_706753c92f_PlaylistManager.getKeyPrefix());
              if (title != null && !title.isEmpty()) {
                audioIntent.putExtra(EXTRA_TITLE, title);
              }
              Intent playlistIntent =
                  Shoutcastradio_1594226030_706753c92f_PlaylistManager.createLoadIntent(
                  this, PLAYLIST_FILENAME);
              audioIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                  PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
              PendingIntent pendingIntent =
                  PendingIntent.getService(this, requestCode, audioIntent, 0);
              if (pendingIntent != null) {
                // Bound: call the cache service directly; unbound: start it with the URI,
                // EXTRA_AUTOPLAY true and the same PendingIntent as extras.
                if (cacheService != null) {
                  cacheService.download(listItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheIntent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra(EXTRA_FROM_URI, listItem.uri);
                  cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                  cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                  startService(cacheIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                String msg = getString(R.string.error_unable_to_start_audio_service);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case CONTEXTMENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
              // Plain download: EXTRA_AUTOPLAY false when starting the service by intent, or
              // downloadIfAbsent when bound.
              if (cacheService == null) {
                Intent cacheIntent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD,
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra(EXTRA_FROM_URI, listItem.uri);
                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                startService(cacheIntent);
              } else {
                cacheService.downloadIfAbsent(listItem.uri);
              }
            }
          }
          break;
        case CONTEXTMENU_CANCEL_DOWNLOAD:
          // Cancelling needs the bound service; there is no intent path for it here.
          if (playlist != null && cacheService != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
              cacheService.cancelDownload(listItem.uri);
            }
          }
          break;
        // Play and resume both go through playTrack with the row.
        case CONTEXTMENU_PLAY:
        case CONTEXTMENU_RESUME:
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case CONTEXTMENU_PAUSE:
          // Pause and stop act only when the service plays this list and the row is its current
          // track; other rows are ignored.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = PLAYER_TYPE_RADIO;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CONTEXTMENU_STOP:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = PLAYER_TYPE_RADIO;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // For the current track the service's playback is reset and the saved progress set to 0;
        // for any other row only the progress is reset, which needs the cache service. Rows are
        // redrawn only when something changed.
        case CONTEXTMENU_STOP_AND_RESET:
          if (audioService != null && playlist != null) {
            boolean refresh = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = PLAYER_TYPE_RADIO;
              audioService.setAutoResume(false);
              audioService.resetPlayback();
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(position), 0);
              }
              refresh = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(position), 0);
              refresh = true;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy, by direct call when bound or by a DELETE intent otherwise.
        case CONTEXTMENU_DELETE:
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
              if (cacheService == null) {
                Intent cacheIntent = new Intent(ACTION_AUDIO_CACHE_DELETE,
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra(EXTRA_FROM_URI, listItem.uri);
                startService(cacheIntent);
              } else {
                cacheService.deleteItem(listItem.uri);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }


  /**
   * Builds the UI, restores saved state, then obtains the playlist. When the manager service is
   * idle, an expandable list is requested with loadPlaylist and a fixed one is built synchronously
   * from the resource arrays; when the manager is busy, no new request is made and its broadcast
   * delivers the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Shoutcastradio_1594226030_706753c92f_activity_title);
    // The control row is a ViewStub filled with radio_controls; NO_ID as the inflated id lets the
    // inflated root keep its own id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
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

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; the view is used without a null check here, in
    // playTrack and in the receivers.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = StationNames.getDefaultId(this);
    }

    boolean restoringTrackInfo = false;
    // restoringTrackInfo becomes true when the info dialog was open or a fetch was pending, so the
    // fetch resumes when the spinner dialog is restored.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    // A launch from the notification never counts as a first launch, so it does not autoplay track
    // 0.
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    firstLaunch = savedInstanceState == null && !fromNotification;

    // If the manager already has a load or expand running, a recreated activity waits for that
    // broadcast instead of issuing another request.
    if (!Shoutcastradio_1594226030_706753c92f_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Shoutcastradio_1594226030_706753c92f_track_types,
          R.array.Shoutcastradio_1594226030_706753c92f_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // maxAge is one day normally and 0 while track info is showing or being restored.
        long maxAge = !showingTrackInfo && !restoringTrackInfo ? DAY_MILLIS : 0L;
        loadPlaylist(maxAge);
      } else {
        // A list that needs no expansion is built here and shown at once, with repeat off and the
        // shuffle order from getPlaylistOrder.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_SOURCE_BASENAME;
        builder = builder.fromResources(
            this,
            R.array.Shoutcastradio_1594226030_706753c92f_track_files,
            R.array.Shoutcastradio_1594226030_706753c92f_track_titles,
            R.array.Shoutcastradio_1594226030_706753c92f_track_descriptions,
            R.array.Shoutcastradio_1594226030_706753c92f_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // With saved state the flags were already restored above, so they are recomputed only on a
      // fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Shoutcastradio_1594226030_706753c92f_track_types,
            R.array.Shoutcastradio_1594226030_706753c92f_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While the manager is expanding, show the spinner, or defer it until the menu exists.
      if (Shoutcastradio_1594226030_706753c92f_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 takes colors from the toolbar theme; onToolbarSwatchReady may repaint later with swatch
    // colors.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: the info dialog keeps its inflated view in trackInfoView, and closing it by
   * OK or cancel clears showingTrackInfo so it is not restored.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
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
            })
            .create();
        break;
      case DIALOG_SPINNER:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // While a task is running, cancelling the spinner cancels it and removes the dialog, so
        // the next showDialog builds a fresh one through onCreateDialog.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
              removeDialog(DIALOG_SPINNER);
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

  /**
   * share is forced into the toolbar when shareMenuVisible; the refresh item is kept only when
   * needRefreshAction, and a spinner requested before this point is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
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
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info task and drops pendingItem and the service reference; unbinding already
   * happened in onStop.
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

  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {
    boolean handled = false;
    switch (aItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Saves the scroll position, then asks the manager to expand the list again; the spinner
      // stays until EXPANDED, ERROR_EXPANDING or onStop.
      case R.id.refresh:
        handled = true;
        saveListPosition();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Share text priority: the service's now-playing text unless it equals the no_track
      // placeholder, plus the current item's shareable URI; else the activity list's current item;
      // else the station name. Example: now-playing Blue with a shareable URI gives the
      // listening_to text for Blue, a space, then the URI.
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0) {
            String compareTitle = getString(R.string.no_track);
            if (!trackTitle.equals(compareTitle)) {
              shareText = getString(R.string.listening_to, trackTitle);
            }
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeNowPlaying(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              StationNames.getName(this, appNameId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);

        handled = true;
        break;
      // Shuffle items leave handled false, so the superclass also receives them after the mode is
      // set.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      // Repeat items count as handled only when a playlist exists; otherwise they pass to the
      // superclass unchanged.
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
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
    }
    return handled || super.onOptionsItemSelected(aItem);
  }

  /**
   * Saves the list scroll position and player state each time the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * TRACK_INFO shows each of the artist, album, year, stream and description sections only when
   * its text is non-empty, hiding heading, divider and text together otherwise. SPINNER turns
   * pendingItem into a background fetch that ends in showTrackInfo, or removes the spinner when
   * nothing is pending.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView view;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Filled only while showingTrackInfo is set; otherwise the dialog keeps its current
        // contents.
        if (showingTrackInfo && trackInfoView != null) {
          view = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (view != null) {
            // An empty or null title falls back to track_has_no_title.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle
                : getString(R.string.track_has_no_title);
            view.setText(title);
          }
          View headerView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          view = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoArtist);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          view = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoAlbum);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          view = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoYear);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          view = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoDescription);
              view.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved offset is applied after the new description text has been
                // laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          return;
        }
        break;
      case DIALOG_SPINNER:
        if (pendingItem != null) {
          // Live streams are queried with StreamInfoTask only when their URI is not the remembered
          // lastBadHtml; a repeat of that URI shows the dialog at once with empty metadata.
          // Success and error both end in showTrackInfo.
          if (pendingItem.type.isLiveStream()) {
            boolean noStream = isNewBadHtml(pendingItem.uri);
            if (noStream) {
              final AudioItem item = pendingItem;
              pendingItem = item;

              StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                @Override
                public void onResolved(TrackMetadata info) {
                  showTrackInfo(item, info);
                }

                @Override
                public void onError(String url, int code) {
                  showTrackInfo(item, TrackMetadata.empty());
                }
              };
              TrackInfoTask uiTask = new StreamInfoTask(listener);
              loadTask = uiTask;
              uiTask.execute(new String[]{item.uri});
              return;
            } else {
              showTrackInfo(pendingItem, TrackMetadata.empty());
              return;
            }
          } else {
            // Files and URLs go through AssetInfoTask or UrlInfoTask; the callback drops the
            // returned TrackInfo and shows the item with empty metadata.
            final AudioItem item = pendingItem;
            pendingItem = item;

            TrackInfoCallback listener =
                new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                };
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              loadTask = task;
              try {
                // Asset paths are relative to the playlist folder when one is set: folder radio
                // and uri a.mp3 open radio/a.mp3.
                String filename = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                AssetFileDescriptor fd = getAssets().openFd(filename);
                task.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException e) {
                e.printStackTrace();
                loadTask = null;
                pendingItem = null;
                Handler postingHandler = handler;
                if (postingHandler != null) {
                  postingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_SPINNER);
                      showTrackInfo(item, TrackMetadata.empty());
                    }
                  });
                }
              }
            } else {
              UrlInfoTask uiTask = new UrlInfoTask(listener);
              loadTask = uiTask;
              uiTask.execute(new String[]{item.uri});
            }
            return;
          }
        } else {
          // Nothing to fetch, so the spinner is removed by a posted call rather than inside this
          // prepare callback.
          Handler postingHandler = handler;
          if (postingHandler != null) {
            postingHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_SPINNER);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the set-as type from requestStorageAndSet; a grant runs setAsMedia on
   * pendingPosition, a denial does nothing, and the pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // If the request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case REQUEST_STORAGE_PERMISSION_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsMedia(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsMedia(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_STORAGE_PERMISSION_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsMedia(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingPosition = -1;
  }

  /**
   * For expandable lists, resets ad state and follows the manager's last status: EXPANDED triggers
   * a fresh expand, SAVED reloads with the one-day limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status =
          Shoutcastradio_1594226030_706753c92f_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DAY_MILLIS);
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

  /**
   * Marks that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info dialog state, the remembered bad URI, the spinner and refresh flags and the
   * title text; the scroll offset is read from the live dialog view only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds the audio service with a START intent and the cache service, each only when not already
   * bound or pending, and registers the three local receivers once. onStop reverses all of this,
   * and the flag and null guards keep each pair balanced.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
      filter.addAction(ACTION_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_SAVED);
      filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(BROADCAST_PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // audioService may still hold the reference kept from before onStop, so the display is
    // refreshed now and again when the connection arrives.
    updateProgressUi();
  }


  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters the receivers and resets transient views.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Shoutcastradio_1594226030_706753c92f_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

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

    // Dropping these references makes the next updateProgressUi and receiver calls look the views
    // up again; titleView being null also forces a title refresh.
    titleView = null;
    seekBar = null;
    // The blinker is stopped and the time text made visible, so it is not left hidden mid-blink.
    blinker.stop();
    if (timeView != null) {
      timeView.setVisibility(View.VISIBLE);
    }
    hideRefreshSpinner();
  }


  /**
   * title is the swatch text color, -1 meaning none, and tints the control row; primary repaints
   * icons and texts.
   */
  @Override
  protected void onToolbarSwatchReady(int title, int primary) {
    if (title != -1) {
      toolbarColor = title;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(primary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Hands the current playlist to the manager through its static setter before starting the SAVE
   * action for PLAYLIST_FILENAME.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent(ACTION_PLAYLIST_SAVE,
        null, this, Shoutcastradio_1594226030_706753c92f_PlaylistManager.class);
    playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    Shoutcastradio_1594226030_706753c92f_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Builds an empty template carrying path, source, modes and owner, hands it to the manager, and
   * passes the four resource array ids for the items. SAVE_AFTER_EXPANDING asks the manager to
   * store the result, and its EXPANDED broadcast then updates this activity.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent(ACTION_PLAYLIST_EXPAND,
        null, getApplicationContext(), Shoutcastradio_1594226030_706753c92f_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = PLAYLIST_SOURCE_BASENAME;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Shoutcastradio_1594226030_706753c92f_PlaylistManager.setCurrentPlaylist(builder.build());
    playlistIntent.putExtra(EXTRA_FILES_RES_ID,
        R.array.Shoutcastradio_1594226030_706753c92f_track_files);
    playlistIntent.putExtra(EXTRA_TITLES_RES_ID,
        R.array.Shoutcastradio_1594226030_706753c92f_track_titles);
    playlistIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
        R.array.Shoutcastradio_1594226030_706753c92f_track_descriptions);
    playlistIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
        R.array.Shoutcastradio_1594226030_706753c92f_track_types);
    playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    playlistIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(playlistIntent);
    showRefreshSpinner();
  }

  /**
   * Installs the adapter once and later only swaps its playlist, restores the scroll position,
   * then applies the same one-time autoplay rule as the service connection.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_shoutcastradio_1594226030_706753c92f));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Example: a service paused on another list gives play true; paused on this list gives
        // false, so a running session is left alone.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean play = false;
        if (audioService.isStopped()) {
          play = true;
        } else if (audioService.isPaused()) {
          if (!samePlaylist) {
            play = true;
          }
        }
        if (play) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (firstLaunch) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean play = false;
        if (audioService.isStopped()) {
          play = true;
        } else if (audioService.isPaused()) {
          if (!samePlaylist) {
            play = true;
          }
        }
        if (play) {
          playTrack(0);
        }
      } else {
        // With no autoplay request pending there is nothing to clear, so the method returns.
        return;
      }
      firstLaunch = false;
    }
  }

  /**
   * Named preferences file for shuffle and repeat modes; the list-position methods use
   * getPreferences, a separate file private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistOrder() {
    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      } else if (audioService != null) {
        order = audioService.getShuffleMode();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Scrolls to the saved first visible row, or row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisiblePosition = prefs.getInt(PREF_LISTINDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible, plus the list's
   * player state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LISTINDEX, firstVisiblePosition);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both objects exist and the service's list isSameAs this activity's list; the
   * receivers and button logic gate on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The runtime write-settings check exists from API 23 (M); on older systems the method returns
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE reports false.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * When the refresh item does not exist yet, the request is stored in refreshSpinning and
   * onCreateOptionsMenu shows it later.
   */
  private void showRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Clears the deferred flag even when there is no menu item.
   */
  private void hideRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshSpinning = false;
  }

  /**
   * Acts only when the service plays this list: sets the title while titleView is null, shows the
   * position (0:00 for -1 or no track), starts the once-a-second updater while playing, and sets
   * the play and pause buttons.
   */
  private void updateProgressUi() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (titleView == null) {
          String title = audioService.getNowPlayingText();
          setTitleText(title);
        }
        int ms = audioService.getPosition();
        if (ms != -1) {
          setTimeText(TimeFormatter.format(ms));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeView != null) {
            timeView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  // Carries the service's current track and state over to a newly loaded playlist
  private void mergePlaylistState(Playlist newPlaylist) {
    // Updates newPlaylist from the service, then hands it to the service. When the service's list
    // does not match the activity's old list, it proceeds only if that list isSameAs the new one,
    // keeping the service's index if that row holds the service's current item, else searching the
    // new list by item and then by URI. Example: the playing item now at row 2 sets index 2.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // -1, or a row that no longer holds the playing item, means the service's index is
          // stale.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index still -1 after both searches leaves the new list's current row unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state whether or not its index moved.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE_RADIO;
    }
  }

  /**
   * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
   * ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!ACTION_RINGTONE_SET.equals(action)) {
        ACTION_RINGTONE_ERROR.equals(action);
      }
    }
  }

  /**
   * ANALYTICS_NAME lowercased plus a suffix: Radio gives radio_event.
   */
  private static String getAnalyticsEventName() {
    return ANALYTICS_NAME.toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types setAsMedia uses to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getSetTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
  }

  /**
   * Ignores every broadcast while the service plays some other list, then updates title, time,
   * seek bar, buttons and blinker by broadcast kind.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingPlaylist()) return;

      if (BROADCAST_STATE_CHANGED.equals(action)) {
        final String stateName = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // valueOf requires EXTRA_STATE to hold an exact PlaybackState constant name; a null or
        // unknown name throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing: show the new title and the pause button, stop blinking, and zero the time
          // and seek bar.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (Shoutcastradio_1594226030_706753c92f.this.blinker != null && timeView != null) {
              Shoutcastradio_1594226030_706753c92f.this.blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped: zero the display, show play, stop blinking and blank the title unless it
          // already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (Shoutcastradio_1594226030_706753c92f.this.blinker != null && timeView != null) {
              Shoutcastradio_1594226030_706753c92f.this.blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            final String compareTitle = getString(R.string.no_track);
            if (statusText != null && !statusText.equals(compareTitle)) {
              setTitleText("");
            }
            break;
          case Playing:
            updateProgressUi();
            updatePlayButtons(true);
            if (Shoutcastradio_1594226030_706753c92f.this.blinker != null && timeView != null) {
              Shoutcastradio_1594226030_706753c92f.this.blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused: show play and blink the time until another state stops it.
          case Paused:
            updatePlayButtons(false);
            if (Shoutcastradio_1594226030_706753c92f.this.blinker != null) {
              Shoutcastradio_1594226030_706753c92f.this.blinker.start();
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so per-row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        // An empty title becomes no_track; a real title is blanked while the service is stopped,
        // unless the status already reads no_track.
        String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          final String compareTitle = getString(R.string.no_track);
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(compareTitle)) {
            title = "";
          }
        }
        setTitleText(title);
      } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
      } else if (BROADCAST_ERROR.equals(action)) {
        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  /**
   * Applies the playlist manager's results. updateService is computed before the list is replaced:
   * true when the service exists and either has no list or has one that isSameAs the old activity
   * list, so a service busy with another list is not switched.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist));
        // A loaded list starts with repeat off and the shuffle order from getPlaylistOrder, then
        // takes over the service's current row and state before display.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
        Playlist current = Shoutcastradio_1594226030_706753c92f_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylistState(playlist);
          refreshList();
          // Saved right after loading; when the service had been on the old list it is switched to
          // the new object.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }
          updateProgressUi();
          if (audioService != null && isPlayingPlaylist()) {
            AudioService.PlaybackState playbackState = audioService.getState();
            boolean paused = playbackState == AudioService.PlaybackState.Paused;
            if (paused && blinker != null) {
              blinker.start();
            }
          }
        }
      } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        // No usable saved list: build it by expansion instead.
        expandPlaylist();
      } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
        // Same adoption as LOADED without a further save, since expandPlaylist asked the manager
        // to save after expanding; the spinner is hidden whether or not a list was available.
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
        Playlist current = Shoutcastradio_1594226030_706753c92f_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylistState(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }
        }
        hideRefreshSpinner();
      } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
      } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
        String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
        if (statusName != null) {
          // Only ERROR_EXPANDING has a UI effect, hiding the refresh spinner; valueOf throws on an
          // unknown status name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

  // Brings the cache state of each playlist item in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a check.
     */
    Shoutcastradio_1594226030_706753c92f activity;

    /**
     * Walks every playlist row and reconciles its cache record with the disk and the player,
     * returning whether any record changed so onPostExecute can redraw. Stops early once
     * cancelled.
     */
    @Override
    protected Boolean doInBackground(Object[] objects) {
      boolean listDirty = false;
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cacheEnabled = CacheSettings.isCacheEnabled();
        final boolean streamDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // Rows are matched against the service's current item only when the service plays this
          // list; otherwise an empty item is used for the match.
          boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem audioItem;
          if (playingPlaylist) {
            audioItem = activity.audioService.getCurrentItem();
          } else {
            audioItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String id = item.uri;
            boolean current = item.matches(audioItem);
            if (activity.cacheService.hasItem(id)) {
              CacheItem cacheItem = activity.cacheService.getItem(id);
              // A pinned item stays pinned only while caching is enabled and its file exists. A
              // downloaded, unpinned item is pinned when its file is present and reset to NONE
              // otherwise.
              if (cacheItem.pinned) {
                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                  activity.cacheService.setItemPinned(id, false);
                  listDirty = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setItemPinned(id, true);
                } else {
                  activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                }
                listDirty = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are downloaded when auto-download is on, but only if downloadable and
              // not live streams.
              if (streamDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.cacheService.downloadIfAbsent(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING) {
                if (!playingPlaylist || !current) {
                  activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                  listDirty = true;
                }
              }
            }
            // The current row gets STREAMING or PLAYING while playing and PAUSED while paused; in
            // any other service state it is skipped without marking the list dirty.
            if (playingPlaylist && current) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }
              }
              listDirty = true;
            }
          }
        } else {
          // Without an audio service only the pin and downloaded-file checks run.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String id = item.uri;
            if (activity.cacheService.hasItem(id)) {
              CacheItem cacheItem = activity.cacheService.getItem(id);
              if (cacheItem.pinned) {
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setItemPinned(id, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setItemPinned(id, true);
                } else {
                  activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                }
              }
              listDirty = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return listDirty;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Redraws only when not cancelled, something changed and the list view still exists.
     */
    @Override
    protected void onPostExecute(Boolean listDirty) {
      if (!isCancelled() && listDirty && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
