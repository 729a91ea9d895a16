/*
 * Runs a radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip and per-row context actions to a bound
 * AudioService through start intents. onStart binds the player and cache services and registers
 * local broadcast receivers for player state, ringtone results and playlist manager events, and
 * onStop undoes all of this and saves an expandable playlist. Loading and expanding the playlist
 * run in a separate manager service, whose broadcasts replace the activity's playlist and hand it
 * to the player. Track info comes from background tasks shown through managed dialogs 3 (progress)
 * and 2 (result), and setting a ringtone walks through the WRITE_SETTINGS and storage permission
 * steps, carrying the choice in pendingRequestCode and pendingItemId.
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
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the player buttons and receives row clicks and context menu requests from
 * PlaylistAdapter, which is created with this activity as both listeners in updateAdapter.
 */
public class Shoutcastradio_1594232103_a6274a94f2
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sEnabled = true;
  /**
   * Shared by every instance of this screen and used only by isParentReachable.
   */
  private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();
  /**
   * Background color of the controls bar, set in onToolbarSwatchReady when a swatch is available.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * as "StatusText" and restored in onCreate; receivers compare it with the no_track string before
   * clearing the title.
   */
  private String statusText;
  /**
   * Read from the binder in playerConnection and set to null in onDestroy; nearly every method
   * checks it for null because playback requests may arrive before the connection completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection callback and the unbind in onStop; onStart binds the cache
   * service again only while this is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background pass that reconciles cache entries with the playlist; onStop cancels it if it is
   * set.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog so a recreated dialog opens at the same place.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings hold the contents of dialog 2; setTrackInfo fills them, onPrepareDialog
   * reads them, and they go through the saved instance state so the dialog can be rebuilt after
   * recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up; it is saved as a parcelable,
   * and a restored non-null value makes onCreate treat an info request as pending.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata lookup failed; isNewHtml compares against it so
   * that stream is not queried again, and the StreamInfoTask error callback writes it.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist that the manager service must load or
   * expand, rather than one built inline from the resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from a notification; the first of updateAdapter or
   * onServiceConnected to run with both a playlist and a service consumes it and starts track 0.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView listView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu; null before the menu is built or when the entry was
   * removed, in which case the spinner request is kept in progressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
   * applies it and it survives recreation in the saved state.
   */
  private boolean progressWhenReady;
  /**
   * Controls whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is
   * expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is open; cleared by its OK button or by cancelling it, and
   * saved so the scroll offset is captured only for an open dialog.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader cacheHandle;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no station has been chosen, and onCreate replaces it with the default id; the share
   * actions use it to name the station when no track text is available.
   */
  int stationId = -1;
  /**
   * pendingRequestCode and pendingItemId carry a context menu choice (request code 1 to 3 and row
   * index) across the confirm dialogs, the system settings screen and the permission prompt; -1
   * means nothing is pending, and every exit path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one already on
   * screen.
   */
  private Toast toast = null;
  /**
   * applyToolbarColors overwrites both colors before they are used.
   */
  private int toolbarColor = -536870913;
  private int toolbarTintColor = -536870913;
  /**
   * serviceBound follows the player connection; serviceBindRequested stops onStart and playTrack
   * from issuing a second bind while one is outstanding, and onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Feature switches that decide which context menu entries exist and whether their actions run;
   * with these initial values only sharing is offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Current blink phase of the time label while paused; each tick of blinkHelper flips it.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from task
   * callbacks touch the dialogs on that thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none, and when it is set it takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the player service; on connect it reconciles the service's playlist with the
   * activity's and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service instance is taken from the binder's serviceRef, which works only for a binder
      // from this process.
      audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      serviceBound = true;
      // Refreshes the title, time and buttons now that the service state can be read.
      updatePlaybackUi();
      // A service already paused on this playlist resumes the blinking time label that marks the
      // paused state.
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinkHelper();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service that already holds a non-empty playlist equal to this one keeps its own
        // instance, which the activity and adapter adopt so the current index and state are
        // shared; a different non-empty service playlist is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no playlist, or an empty one, receives this screen's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }
        // Computed after the handover, so it compares against whatever the service now holds.
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts only if the service is stopped, or paused on another playlist; for
        // example a service paused on this playlist keeps its position. The return skips the
        // generic autoplay below, and both flags are cleared so autoplay happens at most once per
        // launch.
        if (autoPlayTrack >= 0)
        {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
          {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared here; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Once connected, the cache service is pointed at its data file and starts loading this
      // screen's own cache file in the background.
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadInBackground("Shoutcastradio_1594232103_a6274a94f2_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheHandle = null;
    }
  };
  // Toggles the time display on and off while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips the visibility; because titleBlinkOn starts false, the first tick hides
      // the time and the second shows it again.
      if (timeView != null)
      {
        if (titleBlinkOn) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = (!titleBlinkOn);
      }
    }
  });
  /**
   * Polls the service position once a second; it reschedules itself only while the service reports
   * playing, so a pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPos = audioService.getPosition();
          // A position of -1 means the service has none, so the label shows "0:00" instead of a
          // formatted time.
          if (currentPos != -1)
          {
            seekBar.setProgress(currentPos);
            setTimeText(TimeFormatter.format(currentPos));
          }
          else
          {
            seekBar.setProgress(currentPos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time label is updated, and the loop is reposted on that
        // label.
        int currentPos = audioService.getPosition();
        if (currentPos != -1) {
          setTimeText(TimeFormatter.format(currentPos));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for an item as "Title (artist, album, year)" from the fields present,
   * then wraps it in the listening_to string. For example, title "Song" with artist "A" and year
   * "1999" gives "Song (A, 1999)", album "B" with year "1999" gives "Song (B, 1999)", and year
   * alone gives "Song (1999)". An item without a title falls back to its uri, and a null item
   * yields the wrapper around an empty string.
   */
  private String buildTitleText(AudioItem item)
  {
    String current = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        int hasArtist = (artist == null) || (artist.length() <= 0) ? 0 : 1;
        int hasAlbum = (album == null) || (album.length() <= 0) ? 0 : 1;
        int hasYear = (year == null) || (year.length() <= 0) ? 0 : 1;
        // The bracketed part is added only if at least one of artist, album or year is non-empty,
        // so a bare title stays "Song".
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          String effective = title + " (";
          if (hasArtist != 0)
          {
            effective += artist;
            if (hasAlbum != 0) {
              effective = effective + ", " + album;
            }
            if (hasYear != 0) {
              effective = effective + ", " + year;
            }
          }
          else if (hasAlbum == 0)
          {
            if (hasYear != 0) {
              effective += year;
            }
          }
          else
          {
            effective += album;
            if (hasYear != 0) {
              effective = effective + ", " + year;
            }
          }
          title = effective + ")";
        }
        // Items with a shareable uri get the uri appended after a single space.
        current = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        current = item.uri;
      }
    }
    return getString(R.string.listening_to, current);
  }
  
  /**
   * Applies a ringtone choice once storage permission is present, asking for it first if needed.
   * The request is stored before any dialog opens, because the dialog callbacks and
   * onRequestPermissionsResult read it from the fields. The request code 1, 2 or 3 doubles as the
   * permission request code and maps to ringtone types 1, 2 and 4, which getRingtoneTypeName names
   * ringtone, notification sound and alarm sound.
   */
  private void requestRingtonePermission(int requestCode, int itemId)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    // A result other than 0 (PERMISSION_GRANTED) means the storage permission is not granted yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the platform asks for a rationale, the request runs only after the user confirms;
      // declining or cancelling drops the pending choice.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface di, int which)
          {
            switch (which)
            {
            // -1 is the positive button; the negative button shares this listener and reaches the
            // default branch.
            case -1: 
              ActivityCompat.requestPermissions(Shoutcastradio_1594232103_a6274a94f2.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default: 
              pendingRequestCode = -1;
              pendingItemId = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        });
        return;
      }
      // Without a rationale the system prompt appears at once, and onRequestPermissionsResult
      // finishes the job.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission is already held: request code 3 (alarm) becomes ringtone type 4, while 1 and 2
    // pass through unchanged.
    switch (requestCode)
    {
    case 1: 
      setRingtone(itemId, 1);
      break;
    case 2: 
      setRingtone(itemId, 2);
      break;
    case 3: 
      setRingtone(itemId, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
  }
  
  /**
   * Asks the manager service to load this screen's saved JSON playlist, accepting a copy no older
   * than maxAgeMillis. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter makes the receiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.class);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594232103_a6274a94f2_playlist.json");
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Called by the info tasks with the fetched metadata. The task and pending item are cleared
   * first, so a later save or recreation does not start the query again. The dialog work is posted
   * to the main-thread handler: the progress dialog is dropped, the fields are filled and the
   * scroll reset, and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Fills the fields behind dialog 2. Real metadata (anything but the shared empty instance,
   * compared by identity) adds the song title after two line breaks, e.g. "Station", blank line,
   * "Current song", and builds five lines: online or offline status, current and unique listeners,
   * peak, maximum and bitrate. Artist, album and year are set to empty, so onPrepareDialog hides
   * those sections.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcastInfoText;
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String eol = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
      shoutcastInfoText = new StringBuilder()
        .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(eol)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(eol)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(eol)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastInfoText = "";
    }
    trackInfoShoutcast = shoutcastInfoText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Applies the shuffle mode to this playlist and to the service's playlist, which may be a
   * separate object, then stores its name under PLAYLIST_MODE. commit writes synchronously. A
   * toast appears only for a non-empty message, so menu callers that pass null stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist temp;
    if (audioService != null) {
      temp = audioService.getPlaylist();
    } else {
      temp = null;
    }
    if (temp != null) {
      temp.shuffleMode = newMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("PLAYLIST_MODE", newMode.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Same pattern as setShuffleMode: the service is updated through its own setRepeatMode, then the
   * local playlist, and the mode name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("REPEAT_MODE", newMode.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller)
  {
    // Both buttons share one listener, which tells them apart by the button code; the cancel
    // listener covers back presses and taps outside the dialog.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceller).create().show();
  }
  
  /**
   * Shows the pause button only when asked to and the service is playing this screen's playlist;
   * in every other case the play button is shown. Both buttons are looked up lazily, and missing
   * views are skipped.
   */
  private void updateControls(boolean showPause)
  {
    boolean visible = (showPause) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isCachedFileExists(String filename)
  {
    // False when the cache service is not bound or the name is null or empty; otherwise it checks
    // the file at the path the cache service reports.
    return (audioCacheService != null) && (filename != null) && (filename.length() > 0) && (new File(audioCacheService.getFilePath(filename)).exists());
  }
  
  /**
   * False for a null uri, so items without a uri are never queried as live streams.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Explains, then opens the system screen that grants WRITE_SETTINGS to this package, using
   * request code 50. onActivityResult checks the permission again and continues with the storage
   * step.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemId)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface di, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
          startActivityForResult(intent, 50);
          return;
        default: 
          pendingRequestCode = -1;
          pendingItemId = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface di)
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    });
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the player while keeping its current track. If
   * the service's playlist differs from the screen's playlist and is not the same list as the new
   * one, the service keeps what it plays and nothing is changed. A service with no playlist simply
   * receives the new one.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        if (!current.matches(playlist))
        {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          // Keep the service's current track selected in the new playlist
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so the new list shows the same playing or paused mark as the
        // old one.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  private void showToast(String text)
  {
    // Null or empty text is ignored, so callers can pass an optional message.
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }
  
  /**
   * -1 means "use the theme": the text color of the toolbar theme becomes the control color, and
   * if that theme attribute is missing the previous toolbarColor stays. The tint color is derived
   * from the final color. Play, pause and stop get the color as an SRC_IN filter, and the title
   * and time labels get it as text color.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.toolbarColor = color;
      }
    }
    else
    {
      this.toolbarColor = color;
    }
    this.toolbarTintColor = this.toolbarColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
    }
    ImageView playCtrl = (ImageView)findViewById(R.id.play);
    if (playCtrl != null) {
      playCtrl.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseCtrl = (ImageView)findViewById(R.id.pause);
    if (pauseCtrl != null) {
      pauseCtrl.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.toolbarColor);
    }
    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(this.toolbarColor);
    }
    ImageView stopCtrl = (ImageView)findViewById(R.id.stop);
    if (stopCtrl != null) {
      stopCtrl.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and a phone radio exists when a ringtone (type 1) is requested.
   * Each failing check shows a long toast and stops. When all pass, SetRingtoneService receives
   * the item, the playlist folder and the type; the outcome comes back as a RINGTONE_SET or ERROR
   * broadcast.
   */
  private void setRingtone(int itemId, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem selectedItem;
        if (playlist.isValidIndex(itemId)) {
          selectedItem = playlist.getItem(itemId);
        } else {
          selectedItem = null;
        }
        if (selectedItem != null)
        {
          if (selectedItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type depends on telephony; notification and alarm sounds can still
          // be set on devices without a phone radio.
          if ((!isPhoneSupported()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  private void setTimeText(String text)
  {
    // The label is looked up lazily because it lives in the controls layout inflated from a stub.
    if (this.timeView == null) {
      this.timeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeView != null) {
      this.timeView.setText(text);
    }
  }
  
  /**
   * Starts a track through the player service. The index is set on the local playlist first, so
   * the playlist handed over already has the right current track. The adapter must return an item
   * at that index and the service must be connected, or nothing happens. Clearing titleView makes
   * the next updatePlaybackUi reload the title from the service.
   */
  private void playTrack(int itemIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.listView.getAdapter();
    if (((adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemIndex);
      startService(intent);
      this.titleView = null;
      // Without a binding yet, the start intent is also used to bind, and onServiceConnected
      // refreshes the UI.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.playerConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }
  
  private void setTrackTitle(String text)
  {
    // The text is recorded before the view lookup, so it survives even when the label is not
    // inflated.
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Maps ringtone type 1, 2 or 4 to its display name; any other value throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  private static String getAnalyticsEventName()
  {
    // Gives "radio_event" by lower-casing the activity type.
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Rebuilds the playlist from the bundled resource arrays in the manager service. An empty
   * playlist with this screen's path, automatic source, shuffle mode and repeat OFF is published
   * through setCurrentPlaylist, and the EXPAND intent carries the resource ids of the file, title,
   * description and type arrays, asking for a save afterwards. The refresh spinner runs until the
   * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Shoutcastradio_1594232103_a6274a94f2/radio_playlist_24";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Playlist expandInto = expander.build();
    Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.setCurrentPlaylist(expandInto);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594232103_a6274a94f2_track_files);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594232103_a6274a94f2_track_titles);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594232103_a6274a94f2_track_descriptions);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594232103_a6274a94f2_track_types);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594232103_a6274a94f2_playlist.json");
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * Shows the current playlist: the first call creates the adapter, and later calls only swap its
   * playlist. The list scroll position saved in onPause is restored. When both a playlist and a
   * service exist, any pending autoplay runs under the same rules as in onServiceConnected;
   * whichever of the two runs first with both present consumes it.
   */
  private void updateAdapter()
  {
    if (this.listView == null) {
      return;
    }
    if (this.listView.getAdapter() == null)
    {
      this.listView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1594232103_a6274a94f2));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.listView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Autoplay starts only when the service is stopped or is paused on a different
        // playlist. Reopening the screen therefore does not restart what the service already
        // plays.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Nothing is pending, so the flag needs no reset.
        if (!this.autoPlayPending) {
          return;
        }
        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // A named preferences file that is not tied to this activity; getPreferences, which holds the
    // scroll position, is a different file.
    return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private void restoreScrollPosition()
  {
    // Falls back to row 0 when no position was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int lastPos = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(lastPos);
      }
    }
  }
  
  /**
   * Stores the first fully visible row, with -1 (none fully visible) replaced by 0, and when a
   * playlist exists also its player state name and current index. Runs in onPause and before a
   * refresh, so the list reopens at the same place.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null)
        {
          edit.putInt("listIndex", pos);
          if (playlist != null)
          {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }
  
  private void showTimeView()
  {
    // Stops the paused-state blinking and forces the time label visible, so a label hidden
    // mid-blink does not stay hidden.
    if ((blinkHelper != null) && (timeView != null))
    {
      blinkHelper.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }
  
  private boolean isPlayingPlaylist()
  {
    // Gate for the button updates and for every broadcast from the player: true only when the
    // service holds a playlist equal to this screen's.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Below API 23 writing system settings needs no runtime grant, so the check passes.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  private void resetSeekBar()
  {
    // Clears the progress and shows "0:00", looking the seek bar up again after onStop released
    // it.
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  private boolean isPhoneSupported()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing telephony service is treated as a phone; only PHONE_TYPE_NONE (0) counts as no
    // phone radio.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Replaces the refresh entry with a progress view, or, before the menu exists, records the
   * request so onCreateOptionsMenu can apply it.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      // The menu is not created yet; show progress once it is
      pending = true;
    }
    this.progressWhenReady = pending;
  }
  
  /**
   * Restores the plain refresh entry and drops any request still waiting for the menu.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.progressWhenReady = false;
  }
  
  private void startBlinkHelper()
  {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }
  
  /**
   * Refreshes the player controls only when the service plays this playlist. The title is fetched
   * from the service only while titleView is null, which holds on first use, after playTrack and
   * after onStop. A playing service also starts the one-second progress loop.
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      if (this.audioService.hasCurrentTrack())
      {
        if (this.titleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int trackProgress = this.audioService.getPosition();
        setTimeText(trackProgress != -1 ? TimeFormatter.format(trackProgress) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeView != null)) {
          this.timeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updateControls(this.audioService.isPlaying());
    }
  }
  
  /**
   * The SAVE intent carries only the file name; the playlist itself reaches the manager service
   * through setCurrentPlaylist, which is why it is published before the service starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.class);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594232103_a6274a94f2_playlist.json");
    Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // A negative position, such as a row no longer in the adapter, is ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The row position becomes the menu item id, and the group id selects the action in
   * onContextItemSelected. Track info is offered only for a non-null item, and the ringtone entry
   * also needs a phone radio.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (isPhoneSupported())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Title and type reported to analytics by the base activity.
    return getString(R.string.Shoutcastradio_1594232103_a6274a94f2_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // The parent is reachable when the shared checker accepts this activity for the "material"
    // key.
    return parentActivityChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 returns from the write-settings screen; the result code is ignored and the
   * permission is checked directly. If it was granted and a choice is pending, the flow continues
   * to the storage permission step; otherwise the pending choice is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemId != -1)) {
          requestRingtonePermission(this.pendingRequestCode, this.pendingItemId);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Player bar buttons. Play hands the playlist to the service and starts at the playlist's
   * current index, or 0 without a playlist; pause and stop only send the matching actions to the
   * service.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int buttonId = view.getId();
      if (buttonId == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (buttonId == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (buttonId == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (buttonId == R.id.prev)
      {
        // Previous and next go to the service only while it plays this playlist; otherwise they
        // move the local selection and redraw the list, without starting playback.
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (buttonId == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (buttonId == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; without a playlist the current mode
        // comes from getPlaylistMode.
        if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (buttonId == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
        // starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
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
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set when the menu was built; -1 means the item did not come
    // from that menu.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the item is stored, and showing dialog 3 makes onPrepareDialog start the
    // matching info task.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if (selectedItem != null)
        {
          this.pendingTrackItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone, notification and alarm first need WRITE_SETTINGS on API 23 and later, then
    // storage; the request code 1, 2 or 3 travels with the row through both steps.
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    case 4: 
      if (this.shareEnabled)
      {
        Intent sendIntent = null;
        if (this.playlist != null)
        {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null)
          {
            String listeningTo = buildTitleText(selectedItem);
            // The station name is used only when the built text is empty.
            String text = listeningTo.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : listeningTo;
            sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", text);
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
        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
      break;
    // Download then play: a play PendingIntent names the track, playlist id, manager prefix and
    // title, plus a load PendingIntent that lets the player reload this screen's saved playlist.
    // It is handed to the bound cache service, or sent through a DOWNLOAD intent when the service
    // is not bound. Live streams and items that cannot be downloaded are skipped.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
        {
          // Every PendingIntent gets a fresh request code, because PendingIntents whose intents
          // differ only in extras would otherwise be treated as the same one.
          int requestCode = IdGenerator.next();
          Playlist current = this.playlist;
          String titleExtra = selectedItem.title;
          Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
          if (current != null) {
            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", current.id);
          }
          playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.getActionPrefix());
          if ((titleExtra != null) && (!titleExtra.isEmpty())) {
            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", titleExtra);
          }
          Intent loadIntent = Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594232103_a6274a94f2_playlist.json");
          playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingPlay != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(selectedItem.uri, false, true, pendingPlay);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download without playing; the bound service skips files that are already present, and the
    // unbound path sends a DOWNLOAD intent with autoplay off.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.audioCacheService.downloadIfAbsent(selectedItem.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it the choice is ignored.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if (selectedItem != null) {
          this.audioCacheService.cancelDownload(selectedItem.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the row is the current track of the playlist the service is
    // playing, so a menu on another row cannot stop unrelated playback.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from the beginning: for the current track of the playing playlist, playback is reset
    // and the cached progress set to 0; for any other row only the cached progress is reset. The
    // list is redrawn when something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean setCacheItemPosition = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoResume(false);
          this.audioService.resetPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          }
          setCacheItemPosition = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          setCacheItemPosition = true;
        }
        if (setCacheItemPosition)
        {
          RecyclerView.Adapter adapter = this.listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletion goes through the bound cache service, or otherwise through a DELETE intent to that
    // service.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if (selectedItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteItem(selectedItem.uri);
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
   * Sets up the screen in a fixed order: inflate the controls, wire the buttons, set up the list,
   * restore saved state, read the launch extras, then obtain the playlist. The playlist comes from
   * inline resources, from the manager service, or from a manager job already running, whose
   * result arrives through the receiver registered in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Shoutcastradio_1594232103_a6274a94f2_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The layout must contain the recycler view; it is used without a null check.
    this.listView = ((RecyclerView)findViewById(R.id.recycler));
    this.listView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.listView.setLayoutManager(this.layoutManager);
    if (this.stationId == -1) {
      this.stationId = StationNames.getDefaultId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      // A restored pending info item also counts as an info request in progress, which later
      // forces a fresh playlist load.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    boolean fromNotification;
    Intent startingIntent = getIntent();
    if (startingIntent != null)
    {
      // The autoplay extra is read only on a fresh start, so recreating the activity does not play
      // the track again.
      if (savedInstanceState == null) {
        this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // A launch from the notification returns to ongoing playback, so it never triggers autoplay.
    this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
    if (!Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594232103_a6274a94f2_track_types, R.array.Shoutcastradio_1594232103_a6274a94f2_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // Normally a saved playlist up to 86400000 ms (one day) old is accepted; with the info
        // dialog open or pending, 0 is passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // A playlist that needs no expansion is built here from the four resource arrays and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594232103_a6274a94f2/radio_playlist_24";
        expander = expander.fromResources(this, R.array.Shoutcastradio_1594232103_a6274a94f2_track_files, R.array.Shoutcastradio_1594232103_a6274a94f2_track_titles, R.array.Shoutcastradio_1594232103_a6274a94f2_track_descriptions, R.array.Shoutcastradio_1594232103_a6274a94f2_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        updateAdapter();
      }
    }
    else
    {
      // While the manager is busy, the flags are computed again only on a fresh start, because
      // otherwise they came from the saved state.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594232103_a6274a94f2_track_types, R.array.Shoutcastradio_1594232103_a6274a94f2_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      if (Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Hardware volume keys change media volume while this
    // screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The display rotation is recorded when the screen is created.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 selects the toolbar theme colors until a swatch arrives through onToolbarSwatchReady.
    applyToolbarColors(-1);
  }
  
  /**
   * Dialog 2 is built once with an empty info layout, and onPrepareDialog fills it each time it is
   * shown. Dialog 3 is an indeterminate progress dialog; cancelling it stops the running task,
   * forgets the item and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface di, int which)
        {
          // OK and cancel both end the shown state, so the scroll offset is no longer saved.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface di)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface di)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed entirely, and refresh
    // is kept only when the playlist needs it; a spinner requested earlier is applied once the
    // refresh item exists.
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * The running info task is cancelled and the references dropped, because the activity can no
   * longer show a result.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // No current-track lookup exists on this screen; the entry only shows a toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The scroll position is saved first, because the expanded playlist replaces the adapter
    // contents.
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Repeat menu entries need a playlist; without one they fall through to the base class.
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share prefers the service's now-playing text, unless it is the no_track placeholder,
    // followed by the current item's shareable uri. For example, "Song" and a shareable uri give
    // "listening to Song" plus a space and the uri. Without a current track it builds text from
    // the playlist's current item, and with nothing at all it names the station.
    case R.id.share: 
      String listeningTo = "";
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          listeningTo = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.hasShareableUri()))
        {
          if (listeningTo.length() > 0) {
            listeningTo = listeningTo + " ";
          }
          listeningTo += audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        listeningTo = buildTitleText(this.playlist.getCurrentItem());
      }
      String text = listeningTo.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : listeningTo;
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(sendIntent);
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
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.retainingConfig = false;
  }
  
  /**
   * Dialog 2 is filled from the trackInfo* fields: each of the artist, album, year, stream and
   * description sections shows its heading, rule and text only for non-empty text, and hides them
   * otherwise. Dialog 3 starts the fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView tiTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (tiTitle != null) {
          // An empty or missing title is replaced by the track_has_no_title string.
          tiTitle.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View tiHeader = this.trackInfoView.findViewById(R.id.artist_heading);
        View tiLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView tiText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.VISIBLE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.VISIBLE);
          }
          if (tiText != null)
          {
            tiText.setText(this.trackInfoArtist);
            tiText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.GONE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.GONE);
          }
          if (tiText != null) {
            tiText.setVisibility(View.GONE);
          }
        }
        tiHeader = this.trackInfoView.findViewById(R.id.album_heading);
        tiLine = this.trackInfoView.findViewById(R.id.album_line);
        tiText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.VISIBLE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.VISIBLE);
          }
          if (tiText != null)
          {
            tiText.setText(this.trackInfoAlbum);
            tiText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.GONE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.GONE);
          }
          if (tiText != null) {
            tiText.setVisibility(View.GONE);
          }
        }
        tiHeader = this.trackInfoView.findViewById(R.id.year_heading);
        tiLine = this.trackInfoView.findViewById(R.id.year_line);
        tiText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.VISIBLE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.VISIBLE);
          }
          if (tiText != null)
          {
            tiText.setText(this.trackInfoYear);
            tiText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.GONE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.GONE);
          }
          if (tiText != null) {
            tiText.setVisibility(View.GONE);
          }
        }
        tiHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        tiLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        tiText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.VISIBLE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.VISIBLE);
          }
          if (tiText != null)
          {
            tiText.setText(this.trackInfoShoutcast);
            tiText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.GONE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.GONE);
          }
          if (tiText != null) {
            tiText.setVisibility(View.GONE);
          }
        }
        tiHeader = this.trackInfoView.findViewById(R.id.description_heading);
        tiLine = this.trackInfoView.findViewById(R.id.description_line);
        tiText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.VISIBLE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.VISIBLE);
          }
          if (tiText != null)
          {
            tiText.setText(this.trackInfoDescription);
            tiText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the dialog has been laid out
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (tiHeader != null) {
            tiHeader.setVisibility(View.GONE);
          }
          if (tiLine != null) {
            tiLine.setVisibility(View.GONE);
          }
          if (tiText != null) {
            tiText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Live streams use StreamInfoTask unless their uri already failed, in which case the empty
      // metadata is shown at once. Assets use AssetInfoTask with a file descriptor, and everything
      // else uses UrlInfoTask. Each task reports back through showTrackInfo, either directly or
      // via the loaded callback.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingTrackItem = item;
            StreamInfoTask.ResolveListener liveCallback = new StreamInfoTask.ResolveListener()
            {
              @Override
              public final void onError(String errorMessage, int code)
              {
                // The failing uri is recorded so the next request for it skips the network query.
                lastBadHtml = item.uri;
                showTrackInfo(item, TrackMetadata.empty());
              }
              
              @Override
              public final void onResolved(TrackMetadata metadata)
              {
                showTrackInfo(item, metadata);
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(liveCallback);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoCallback callback = new Shoutcastradio_1594232103_a6274a94f2_TrackInfoLoadedCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
          this.trackInfoTask = assetInfoTask;
          try
          {
            String uri = item.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null or
            // empty folder leaves "a.mp3".
            String assetPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException io)
          {
            // Opening the asset failed: the request is dropped, and the progress dialog is removed
            // from a posted runnable, followed by a toast.
            io.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  Toast.makeText(Shoutcastradio_1594232103_a6274a94f2.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }
        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
        this.trackInfoTask = urlInfoTask;
        urlInfoTask.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item, as after a restore with no saved item, the progress dialog is
      // removed once the current call has returned.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // A grant result of 0 is PERMISSION_GRANTED; codes 1, 2 and 3 become ringtone types 1, 2 and 4
    // for the stored row. The pending choice is cleared on every path, including unrelated codes
    // passed to the base class.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemId, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemId, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemId, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Returning to a stopped screen refreshes an expandable playlist according to the manager's
    // last status: EXPANDED expands again, and SAVED reloads with the one-day age limit.
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves everything needed to rebuild the info dialogs and the refresh state; the scroll offset
   * is captured only while the info dialog is open, so the previous value is kept otherwise.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player with a START intent unless a bind exists or is outstanding, binds the cache
   * service, and registers the three local receivers only when they are not already registered,
   * then refreshes the controls. Everything here is undone in onStop.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.streamMode = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playerConnection, 1);
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Releasing the cached views makes the next updatePlaybackUi reload the title and resetSeekBar
    // look the bar up again; the time label is left visible after the blinking stops.
    this.titleView = null;
    this.seekBar = null;
    this.blinkHelper.stop();
    if (this.timeView != null)
    {
      this.timeView.setVisibility(View.VISIBLE);
    }
    hideRefreshAction();
  }
  
  /**
   * A swatch of -1 leaves the controls background unchanged; the title text color goes to
   * applyToolbarColors, where -1 means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
  {
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(titleTextColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the screen's playlist
   * with repeat OFF and the current shuffle mode, is synced to the player and shown. A missing
   * saved playlist triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service is updated only when it exists and holds no playlist or one equal to the old
        // one. For example, a service already playing another station's list keeps it.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          // The loaded playlist is saved back at once; the expanded one needs no save here because
          // the expand request already asks for one.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinkHelper();
          }
        }
        return;
      }
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expanded = Shoutcastradio_1594232103_a6274a94f2_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      // Only ERROR broadcasts reach this branch; the status name must match a PlaylistStatus
      // constant, or valueOf throws.
      if ((!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232103_a6274a94f2.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors the player on the controls, and ignores every broadcast unless the service is playing
   * this playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
        intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title, the pause button and a reset time. Stopped resets
        // progress, shows play and blanks the title unless it is the no_track text. Playing
        // restarts the progress loop. Paused shows play and starts blinking. Every state change
        // redraws the list so the row marks follow.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updateControls(true);
          showTimeView();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped: 
          resetSeekBar();
          updateControls(false);
          showTimeView();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updatePlaybackUi();
          updateControls(true);
          showTimeView();
          break;
        case Paused: 
          updateControls(false);
          startBlinkHelper();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek position from the broadcast updates the bar when it exists, and always the time
        // label.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes the no_track string. Text that arrives while the service is stopped
        // is blanked unless the title currently shows no_track.
        String newText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
        if ((newText != null) && (newText.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            newText = "";
          }
        }
        else
        {
          newText = getString(R.string.no_track);
        }
        setTrackTitle(newText);
        return;
      }
      // Only ERROR reaches this branch, and its message replaces the title.
      if ((!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache state of each playlist track in line with the files on disk and the player
  final class CacheSyncTask
    extends AsyncTask
  {
    Shoutcastradio_1594232103_a6274a94f2 outer;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist, cache service and player are read from the outer activity on a background
      // thread. The loop checks isCancelled on each track, so the cancel in onStop ends it early.
      // The result says whether any cache entry changed.
      Playlist currentPlaylist = outer.playlist;
      boolean didSomething = false;
      if ((currentPlaylist != null) && (outer.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (outer.audioService != null)
        {
          boolean playingCurrentPlaylist = outer.playlist.isSameAs(outer.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in as the current track
          // so no track matches it.
          AudioItem currentTrack = playingCurrentPlaylist ? outer.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = outer.playlist.size();
          didSomething = false;
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem track = outer.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrentTrack = track.matches(currentTrack);
              if (outer.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = outer.audioCacheService.getItem(uri);
                // A pinned entry whose file is gone, or whose cache is disabled, is unpinned. A
                // downloaded unpinned entry is pinned when its file exists and otherwise reset to
                // NONE.
                if (cacheItem.pinned)
                {
                  if (!((cacheEnabled) && (outer.isCachedFileExists(cacheItem.fileName))))
                  {
                    outer.audioCacheService.setItemPinned(uri, false);
                    didSomething = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (outer.isCachedFileExists(cacheItem.fileName))) {
                    outer.audioCacheService.setItemPinned(uri, true);
                  } else {
                    outer.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  didSomething = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable tracks are fetched if absent. A
                // PLAYING or STREAMING mark on any track other than the one being played is reset
                // to STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                    outer.audioCacheService.downloadIfAbsent(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingCurrentPlaylist) || (!isCurrentTrack)))
                {
                  outer.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  didSomething = true;
                }
              }
              // The track being played gets STREAMING, PLAYING or PAUSED from the service; when it
              // is neither playing nor paused, its entry is left as it is.
              if ((playingCurrentPlaylist) && (isCurrentTrack))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (outer.audioService.isPlaying())
                {
                  if (outer.audioService.isStreaming())
                  {
                    service = outer.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = outer.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!outer.audioService.isPaused()) {
                    continue;
                  }
                  service = outer.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newState);
                didSomething = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the pin and downloaded marks are reconciled, with the same rules
          // as above.
          int trackCount = outer.playlist.size();
          didSomething = false;
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem track = outer.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (outer.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = outer.audioCacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if ((cacheEnabled) && (outer.isCachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  outer.audioCacheService.setItemPinned(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (outer.isCachedFileExists(cacheItem.fileName))) {
                    outer.audioCacheService.setItemPinned(uri, true);
                  } else {
                    outer.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                didSomething = true;
              }
            }
          }
        }
      }
      else if (outer.playlist != null)
      {
        AudioCacheService service = outer.audioCacheService;
      }
      return didSomething;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The list is redrawn only when the pass changed something and was not cancelled.
      Boolean didSomething = (Boolean)result;
      if ((!isCancelled()) && (didSomething) && (outer.listView != null))
      {
        RecyclerView.Adapter adapter = outer.listView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
