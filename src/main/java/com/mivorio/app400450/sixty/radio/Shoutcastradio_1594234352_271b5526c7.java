/*
 * Runs a radio screen that shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. onCreate either builds the playlist
 * from resource arrays or asks the playlist manager service to load or expand it. Those results
 * come back as local broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver copies
 * playback state into the title, time text, seek bar and play/pause buttons. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so each receiver field is non-null only between those two calls. Context menu actions
 * cover track info dialogs filled by background fetch tasks, ringtone setting behind two
 * permission steps, sharing and cache operations.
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
 * Displays a radio playlist with playback controls.
 */
public class Shoutcastradio_1594234352_271b5526c7 extends MivorioActivity
       implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                  PlaylistAdapter.ContextMenuListener
{
   private static boolean defaultEnabled = true;
   // parentChecker will be shared across all child activities within this app.
   private static MivorioActivity.ParentActivityChecker parentChecker =
              new MivorioActivity.ParentActivityChecker();
   /**
    * Written only by onToolbarSwatchReady, and only when the swatch color is not -1; it is then
    * applied as the background of the music controls layout.
    */
   private   int           toolbarColor;         // Background color for media controls - match to toolbar if enabled
   private   String        statusText;           // The track title to display on screen
   private   AudioService  audioService;         // Talks to the background playback service
   private AudioServiceReceiver audioServiceReceiver; // Receives playback updates from background service
   private   boolean       cacheBound;           // Indicate whether the caching service is bound
   private   AudioCacheService audioCacheService; // Downloads and stores tracks for later playback
   private   SetRingtoneReceiver ringtoneReceiver; // Receives ringtone messages from background service
   private   PlaylistManagerReceiver playlistReceiver; // Receives playlist loading messages from background service
   /**
    * Obtained in onCreate. All three receivers register with it, so they only hear broadcasts sent
    * through LocalBroadcastManager inside this process.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and cleared in onStop, so a sync run never outlives the visible screen.
    */
   private CacheSyncTask syncTask;

   // For showing created dialogs via async processes
   private View         trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog. It is read from the live dialog in
    * onSaveInstanceState, reapplied through a posted scrollTo in onPrepareDialog, and reset to 0
    * whenever showTrackInfo opens a fresh dialog.
    */
   int          trackInfoScrollY;
   /**
    * Texts for the track info dialog (id 2). setShoutcastTrackInfo fills them and the instance
    * state saves them, so a recreated activity can show the same dialog. A null or empty value
    * hides that section of the dialog.
    */
   String       trackInfoTitle;
   String       trackInfoAlbum;
   String       trackInfoArtist;
   String       trackInfoYear;
   String       trackInfoShoutcast;  // Shoutcast stream metadata
   String       trackInfoDescription;
   /**
    * Item whose metadata is being fetched while the progress dialog (id 3) is up. It is saved as a
    * Parcelable under "GettingTrackInfo" and cleared when the fetch ends, fails or is cancelled.
    */
   AudioItem    pendingItem;
   /**
    * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
    * and showTrackInfo clears it when the result arrives.
    */
   TrackInfoTask currentTask;
   /**
    * URI that hasNewBadHtml compares against. A live stream with this exact URI gets basic info
    * without a new stream query. The value is kept in the instance state under "LastBad7Html".
    */
   volatile String lastBadHtml;
   private       boolean playlistExpandable; // Set to true if playlist needs expanding
   private       boolean autoPlayFirst;      // Indicates that the first track should be autoplayed
   /**
    * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingConfig; // True while the configuration is being retained
   protected RecyclerView  recyclerView;         // A list view that displays all tracks in a list
   protected LinearLayoutManager layoutManager;  // Keeps track of the current list position and scroll location
   private   MenuItem      refreshMenuItem;      // An icon for playlist expansion progress
   /**
    * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
    * replays it once refreshMenuItem has been found.
    */
   private boolean progressWhenReady; // Restore progress indicator when menu available
   /**
    * Saved and restored with the instance state. It decides whether onCreateOptionsMenu keeps the
    * refresh item or removes it.
    */
   private boolean needRefresh;       // False for apps that don't show a refresh button
   boolean       showingTrackInfo;   // Used with onSaveInstanceState() to help restore UI
   private   Playlist      playlist;             // The current playlist
   /**
    * Dropped when the cache service disconnects.
    */
   private   PlaylistLoader trackLoader;
   private   SeekBar       seekBar;              // The playback progress indicator
   private   TextView      currentTimeView;      // A text view that displays the current playback time
   private   TextView      trackTitleView;       // A text view that displays the title of the current track
   private   ImageButton   playButton;
   private   ImageButton   pauseButton;
   private   ImageButton   stopButton;
   /**
    * Starts at -1 until onCreate replaces it with StationNames.getDefaultId. It names the station
    * in share text when a track gives no description.
    */
   int shareIconRes = -1;
   /**
    * -1 means no request is pending. Otherwise it holds 1, 2 or 3, the context menu groups for
    * ringtone, notification and alarm; the same value is used as the runtime permission request
    * code.
    */
   private   int           pendingRingtoneType = -1;// The pending request type (for setting permission)
   private   int           pendingTrackIndex = -1;  // The currently selected track (for setting permission)
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast, created lazily by showToast. Later messages replace its text instead of
    * stacking new toasts.
    */
   private   Toast         toast = null;
   private   int           themeColor = -536870913;          // Theme color - used for tinting text
   private   int           toolbarTextColor = -536870913;     // Theme text color blended with base theme
   private   boolean       serviceBound = false;         // True if the service is bound to this activity
   private   boolean       bindRequested = false; // True if binding to the service was already requested
   private   boolean       ringtoneAllowed = false;      // Allow setting track as ringtone
   private   boolean       notificationAllowed = false;  // Allow setting track as notification sound
   private   boolean       alarmAllowed = false;         // Allow setting track as alarm sound
   private   boolean       shareAllowed = true;         // Allow track metadata sharing
   boolean showShareItem = true;
   private   boolean       timeVisible = false;   // Blink state of the current time text
   /**
    * A Handler created with the activity. Fetch callbacks post their dialog changes through it, so
    * those changes run on the activity's thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate; it stays -1 when no display is returned.
    */
   private       int     rotation = -1;
   /**
    * -1 means no request. The value comes from the "AutoPlayTrack" launch extra and is consumed by
    * whichever of onServiceConnected or refreshPlaylistView first sees both a service and a
    * playlist.
    */
   private   int           autoPlayTrack = -1;   // Overrides the playlist index to play

   /**
    * Receives the AudioService from its binder and syncs the controls to it. It then settles which
    * playlist object both sides use and finally carries out any pending autoplay request.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         // Unwraps the service from the binder's serviceRef; the later steps still check
         // audioService for null before using it.
         audioService =
            (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // Set/update controls' playback state
         updatePlaybackUi();
         // A service paused on this playlist restarts the blinking time text, the same reaction
         // AudioServiceReceiver has to a Paused broadcast.
         if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
               if(blinker != null)
                  blinker.start();
            }
         }

         // If playlist exists but the service has none then force the
         // service to use this playlist. If the service already has the
         // same playlist then use that one.
         if(playlist != null && audioService != null) {
            // If the service already holds a non-empty playlist equal to ours, the service's
            // instance is adopted, so the activity, the adapter and the service share one current
            // index and state. A non-empty but different service playlist is left untouched.
            Playlist newPlaylist = audioService.getPlaylist();
            if(newPlaylist != null && newPlaylist.size() != 0) {
               if(playlist.isSameAs(newPlaylist)) {
                  playlist = newPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null) adapter.setPlaylist(newPlaylist);
               }
            } else {
               // The service has no playlist or an empty one, so it is given this activity's
               // playlist, with player type 3 and autoresume off.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoResume(false);
            }
            // Evaluated after the branch above. When the service has just been given our playlist
            // this is true, so a paused service is only restarted when it still holds a different
            // list.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // An explicit track request wins over autoPlayFirst and clears both flags. Example:
            // launched with AutoPlayTrack 2 while the service is stopped, track 2 starts. If the
            // service is playing instead, nothing starts, but the request is still dropped.
            if(autoPlayTrack >= 0) {
               if(audioService.isStopped() ||
                  (audioService.isPaused() && !samePlaylist))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
               return;
            }
            // On a fresh launch with no track request, playback starts at index 0 under the same
            // stopped-or-paused-elsewhere rule, and only once.
            if(autoPlayFirst) {
               if(audioService.isStopped() ||
                  (audioService.isPaused() && !samePlaylist))
               {
                  playTrack(0);
               }
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared. audioService keeps its last reference, so the code that reads
         // it relies on its own null checks.
         serviceBound = false;
      }
   };

   /**
    * Takes the AudioCacheService from the binder. It then selects the service's data file and
    * starts a background load of this screen's own cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         audioCacheService =
            (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;

         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadInBackground(
               "Shoutcastradio_1594234352_271b5526c7_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         trackLoader = null;
      }
   };

   // Toggles the current time text while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            if(timeVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            // The flag flips after every tick, so the text alternates between visible and hidden.
            // When the flag is false, that tick hides the text.
            timeVisible = !timeVisible;
         }
      }
   });

   // Periodically updates the seekbar or textview
   private Runnable progressUpdater = new Runnable() {
       @Override
       public final void run() {
           if (audioService == null)
               return;
           // With no service there is nothing to read, and the loop ends without rescheduling.
           int position;
           // With a seek bar, both the bar and the time text are updated; without one, only the
           // text. In both branches the runnable reposts itself after 1000 ms only while the
           // service reports playing, so a pause or stop ends the loop.
           if (seekBar != null) {
               position = audioService.getPosition();
               // getPosition returns -1 when no position is available, and the text then falls
               // back to 0:00.
               if (position != -1) {
                   seekBar.setProgress(position);
                   setTimeText(TimeFormatter.format(position));
               } else {
                   seekBar.setProgress(position);
                   setTimeText("0:00");
               }
               if (audioService.isPlaying())
                   seekBar.postDelayed(progressUpdater, 1000L);
               return;
           }
           position = audioService.getPosition();
           if (position != -1) {
               setTimeText(TimeFormatter.format(position));
           } else {
               setTimeText("0:00");
           }
           if (audioService.isPlaying())
               currentTimeView.postDelayed(progressUpdater, 1000L);
       }
   };

   public Shoutcastradio_1594234352_271b5526c7()
   {
      super();
   }

   /**
    * Lower-cases the type name and appends a suffix, which gives "radio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Logic for setting button enabled states and providing track metadata
    * details.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Every broadcast kind is ignored unless the service's playlist is the one shown here, so
         // playback started from another screen never changes these controls.
         String action = intent.getAction();
         if(!isPlayingCurrentPlaylist()) return;   // Only change UI if we're playing the selected playlist

         if("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {   // Player state has changed
            String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
            intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException when the extra names no constant, and
            // NullPointerException when the extra is missing.
            switch(AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing counts as playing for the buttons. It stops any pause blinking, keeps the
            // time visible and resets progress to zero before real positions arrive.
            case Preparing:
               if(audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);
               if(blinker != null  && currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               // Set progress to initial values
               if (seekBar != null) seekBar.setProgress(0);
               setTimeText("0:00");
               break;
            // The seek bar is looked up again because onStop clears the field.
            case Stopped:
               // Set progress to initial values
               if (seekBar == null)
                   seekBar = ((SeekBar)findViewById(R.id.seekbar));
               if (seekBar != null) seekBar.setProgress(0);
               setTimeText("0:00");
               updatePlayPauseButtons(false);
               if(blinker != null && currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               // Clear the status text unless it says "No Track"
               if(statusText != null &&
                  !statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle("");
               }
               break;
            case Playing:
               updatePlaybackUi();
               updatePlayPauseButtons(true);
               if(blinker != null && currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               break;
            // Paused shows the play button and starts the blinking time text. The blinking
            // continues until a Preparing, Playing or Stopped broadcast, or onStop, stops it.
            case Paused:
               updatePlayPauseButtons(false);
               if(blinker != null)
                  blinker.start();
               break;
            default:
               // Ignored
            }
            // Rows are rebound after every state change so that each row reflects the new playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         // Position updates carry the value in SEEK_POSITION, which defaults to 0 when absent. The
         // time text is updated whether or not a seek bar exists.
         if("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION",
                                                  0);
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            } else {
                int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION",
                                                  0);
                setTimeText(TimeFormatter.format(position));
            }
            return;
         }
         if("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
            // Example: the status shows "Song A", the service is Stopped and "Song B" arrives, so
            // the title becomes "". If the incoming text is null or empty, the no_track string is
            // shown instead.
            if(text != null && text.length() != 0) {
               // Keep the status text cleared while the service is stopped
               if(audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            } else {
               text = getString(R.string.no_track);
            }
            setTrackTitle(text);
            return;
         }
         // The TRACK_CHANGED test makes the whole condition equal to matching ERROR alone. Only
         // errors that carry a message replace the title.
         if(!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action) &&
            "com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
            if(msg != null)
               setTrackTitle(msg);
         }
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
    * Applies newly loaded or expanded playlists and stops the refresh
    * animation when expansion ends.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // autoPlay is computed before the playlist field is replaced. It is true when the service
         // has no playlist or already holds the one this screen showed, meaning the service should
         // follow the new list.
         if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
               boolean autoPlay = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               Playlist.ShuffleMode shuffleMode = getShuffleMode();

               // The manager service hands its result over through its static current playlist,
               // not through the intent extras.
               Playlist newPlaylist =
                  Shoutcastradio_1594234352_271b5526c7_PlaylistManager.getCurrentPlaylist();
               if(newPlaylist != null) {
                  playlist = newPlaylist;
                  // Repeat resets to OFF and shuffle to getShuffleMode() on every load, whatever
                  // the loaded list carried.
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  applyPlaylistToService(playlist);
                  refreshPlaylistView();

                  // The adopted list is written back through the manager right after loading.
                  savePlaylist();
                  if(autoPlay) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                  }

                  // Set/update controls' playback state
                  updatePlaybackUi();
                  if(audioService != null && isPlayingCurrentPlaylist()) {
                     if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null)
                           blinker.start();
                     }
                  }
               }
            return;
         }
         // A failed load falls back to rebuilding the list by expansion, which also starts the
         // refresh spinner.
         if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         // Works like PLAYLIST_LOADED but does not save here, because expandPlaylist already asked
         // the manager to save after expanding. The refresh spinner stops even when no playlist
         // came back.
         if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean autoPlay = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist =
               Shoutcastradio_1594234352_271b5526c7_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyPlaylistToService(playlist);  // Apply the updated track list
               refreshPlaylistView();

               // Replace current service playlist with updated info
               if(autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshAnimation();
            return;
         }
         // Only ERROR is handled here, and its STATUS extra ends the spinner only for
         // ERROR_EXPANDING. An unknown status name makes valueOf throw IllegalArgumentException.
         if(!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
            "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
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

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if(!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
       return getString(R.string.Shoutcastradio_1594234352_271b5526c7_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
       return "Radio";
   }

   @Override
   protected boolean isParentReachable() {
       // Reachability is decided by the static checker shared by all child activities, using the
       // "material" key.
       return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
       return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
       return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
       return false;
   }

   // Retries the pending ringtone action after returning from the write settings screen.
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent )
   {
      // Request code 50 is the one requestWriteSettings uses for the system write settings screen.
      // If the user granted that right, the stored request continues into handleWritePermission,
      // which still has to check the storage permission.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Retry the requested action
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
            {
               handleWritePermission(pendingRingtoneType, pendingTrackIndex);
            }
         } else {
            // Clear any pending actions. Do not show another dialog for this action.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if(view == null) return;
      int id = view.getId();
      if(id == R.id.play) {
         // Playlist may have been changed since playback was last started
         // so always reset it when the play button is pressed
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            // Without a playlist, index 0 is sent. Otherwise the playlist's current index is sent,
            // which list clicks and local prev/next moves keep up to date.
            int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            // The service receives both the track index and player type 3, matching the player
            // type set on it just above.
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
         return;
      }
      if(id == R.id.pause) {
         if(audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            startService(intent);
         }
         return;
      }
      if(id == R.id.stop) {
         if(audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            startService(intent);
         }
         return;
      }
      if(id == R.id.prev) {
         // If this playlist is not playing then move back in the list
         if(isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            startService(intent);
         } else if(playlist != null) {
            // This moves only the local selection. notifyDataSetChanged lets the rows show the new
            // current index.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
         return;
      }
      if(id == R.id.next) {
         // If this playlist is not playing then move forward in the list
         if(isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            startService(intent);
         } else if(playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
         return;
      }
      if(id == R.id.indicator_shuffle) {
         // Toggles between the two modes. It reads the playlist's mode, or getShuffleMode() when
         // there is no playlist, and shows a toast with the new state.
         if(((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
         return;
      }
      if(id == R.id.indicator_repeat) {
         // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist the
         // current mode counts as OFF, so the first press selects ONE_TRACK.
         Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch(mode) {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

         default:
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // onCreateContextMenu stores the track position as each entry's item id, so the id is read
      // back as a playlist index while the group id picks the action. An id of -1 carries no
      // position and goes to the superclass.
      int position = item.getItemId();
      if(position == -1)
         return super.onContextItemSelected(item);
      switch(item.getGroupId()) {
      // Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
      // pendingItem.
      case 6:   // Track info
         if(playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if(selected != null) {
               pendingItem = selected;
               showDialog(3);
            }
         }
         break;
      // Ringtone, notification and alarm follow one path. With the system write-settings right,
      // handleWritePermission goes on to the storage permission. Without it, requestWriteSettings
      // explains why and opens the settings screen, storing the type and position for
      // onActivityResult.
      case 1:   // Ringtone
         if(ringtoneAllowed) {
            if(canWriteSettings()) {
               handleWritePermission(1, position);
            } else {
               requestWriteSettings(1, position);
            }
         }
         break;
      case 2:   // Notification sound
         if(notificationAllowed) {
            if(canWriteSettings()) {
               handleWritePermission(2, position);
            } else {
               requestWriteSettings(2, position);
            }
         }
         break;
      case 3:   // Alarm sound
         if(alarmAllowed) {
            if(canWriteSettings()) {
               handleWritePermission(3, position);
            } else {
               requestWriteSettings(3, position);
            }
         }
         break;
      // Builds a plain-text share for the chosen row. If the description comes out empty, it falls
      // back to listening_to with the station name.
      case 4:   // Share
         if(shareAllowed) {
            Intent sendIntent = null;
            if(playlist != null) {
               AudioItem selected = playlist.getItem(position);
               if(selected != null) {
                  // Create text message to send
                  String message = describeNowPlaying(selected);
                  if(message.length() == 0)
                     message = getString(R.string.listening_to,
                                         StationNames.getName(this,
                                                             shareIconRes));

                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, message);
               } else {
                  Toast.makeText(this,
                                 R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this,
                              R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
            }
            if(sendIntent != null)
               startActivity(sendIntent);
         }
         break;
      // Download and play: the cache service downloads the item and then fires playPending, a
      // PendingIntent that starts AudioService on this track. The play intent also carries a
      // second PendingIntent that reloads the playlist JSON file. Live streams and items that are
      // not downloadable are skipped.
      case 11:   // Download and play
         if(playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
               // Each PendingIntent gets its own request code from IdGenerator.next().
               // PendingIntent.getService with an equal intent and the same code would otherwise
               // hand back the existing PendingIntent with its old extras.
               int requestCode = IdGenerator.next();
               Playlist current = playlist;
               String title = selected.title;
               Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                                              null,
                                              this,
                                              AudioService.class);
               playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
               playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
               if(current != null)
                  playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", current.id);
               playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                   Shoutcastradio_1594234352_271b5526c7_PlaylistManager.getPrefix());
               if(title != null && !title.isEmpty())
                  playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
               Intent loadIntent = Shoutcastradio_1594234352_271b5526c7_PlaylistManager.createLoadIntent(this,
                     "Shoutcastradio_1594234352_271b5526c7_playlist.json");
               playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                   PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(playPending != null) {
                  // With a bound cache service the call is direct. Otherwise a DOWNLOAD intent
                  // carrying the AUTOPLAY flag and the pending play intent starts the cache
                  // service.
                  if(audioCacheService != null) {
                     audioCacheService.download(selected.uri, false, true, playPending);
                  } else {
                     Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selected.uri);
                     intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", playPending);
                     startService(intent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this,
                                 R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // A plain download takes the same route, without autoplay or any pending play intent.
      case 12:   // Download
         if(playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
               if(audioCacheService != null)
                  audioCacheService.downloadIfAbsent(selected.uri);
               else {
                  Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                             null,
                                             getApplicationContext(),
                                             AudioCacheService.class);
                  intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selected.uri);
                  intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
         }
         break;
      // Cancelling needs a bound cache service; without one the entry does nothing.
      case 13:   // Cancel download
         if(playlist != null && audioCacheService != null) {
            AudioItem selected = playlist.getItem(position);
            if(selected != null)
               audioCacheService.cancelDownload(selected.uri);
         }
         break;
      // Groups 14 and 15 both play the chosen track.
      case 14:
      case 15:   // Select
         playTrack(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         break;
      // Pause and stop act only when the service is playing this playlist and the chosen row is
      // its current track. Autoresume is switched off before the intent is sent.
      case 16:   // Pause
         if(audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position))
         {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            startService(intent);
         }
         break;
      case 17:   // Stop
         if(audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position))
         {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       Shoutcastradio_1594234352_271b5526c7.this,
                                       audioService.getClass());
            startService(intent);
         }
         break;
      // Restarting the current track resets the service's playback and the cached progress. For
      // any other track only the cached progress goes to 0. Without a cache service, a track that
      // is not current changes nothing and the list is not redrawn.
      case 18:   // Restart
         if(audioService != null && playlist != null)
         {
            boolean changed = false;
            if(playlist.isSameAs(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoResume(false);
               audioService.resetPlayback();
               if(audioCacheService != null)
                  audioCacheService.setItemProgress(playlist.getUri(position), 0);
               changed = true;
            } else if(audioCacheService != null) {
               audioCacheService.setItemProgress(playlist.getUri(position), 0);
               changed = true;
            }
            if(changed) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                   adapter.notifyDataSetChanged();
            }
         }
         break;
      // Deletes the cached file directly, or through a DELETE intent when the cache service is not
      // bound.
      case 19:   // Delete file
         if(playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if(selected != null) {
               if(audioCacheService != null)
                  audioCacheService.deleteItem(selected.uri);
               else {
                  Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                             null,
                                             getApplicationContext(),
                                             AudioCacheService.class);
                  intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selected.uri);
                  startService(intent);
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
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Shoutcastradio_1594234352_271b5526c7_activity_title);

      // The control bar comes from a ViewStub. setInflatedId(View.NO_ID) keeps the id declared in
      // the inflated layout instead of giving it the stub's id, and a null inflation hides the
      // stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null) {
          stub.setLayoutResource(R.layout.radio_controls);
          stub.setInflatedId(View.NO_ID);
          View inflated = stub.inflate();
          if(inflated == null) stub.setVisibility(View.GONE);
      }

      // Each button is looked up only if its field is still empty, and all of them send clicks to
      // onClick.
      if(playButton == null)
         playButton = ((ImageButton)findViewById(R.id.play));
      if(playButton != null)
         playButton.setOnClickListener(this);
      if(pauseButton == null)
         pauseButton = ((ImageButton)findViewById(R.id.pause));
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);
      if(stopButton == null)
               stopButton = ((ImageButton)findViewById(R.id.stop));
      if(stopButton != null)
         stopButton.setOnClickListener(this);

      recyclerView = ((RecyclerView)findViewById(R.id.recycler));
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // shareIconRes starts at -1, so the default station id is read on the first create.
      if (shareIconRes == -1)
         shareIconRes = StationNames.getDefaultId(this);

      // Restore dialog and status state
      boolean gettingTrackInfo = false;
      // A recreated activity restores the dialog texts, the status text and the menu flags. A
      // saved pendingItem means a fetch was running, which also counts as getting track info.
      if (savedInstanceState != null) {
          this.showingTrackInfo = savedInstanceState
              .getBoolean("ShowingTrackInfo");
          gettingTrackInfo = this.showingTrackInfo;
          lastBadHtml = savedInstanceState.getString("LastBad7Html");
          this.pendingItem = (AudioItem)savedInstanceState
                  .getParcelable("GettingTrackInfo");
          if (this.pendingItem != null) {
              gettingTrackInfo = true;
          }
          this.trackInfoTitle = savedInstanceState.getString(
                  "TrackInfoTitle");
          this.trackInfoAlbum = savedInstanceState.getString(
                  "TrackInfoAlbum");
          this.trackInfoArtist = savedInstanceState.getString(
                  "TrackInfoArtist");
          this.trackInfoYear = savedInstanceState.getString(
                  "TrackInfoYear");
          this.trackInfoShoutcast = savedInstanceState.getString(
                  "TrackInfoShoutcast");
          this.trackInfoDescription = savedInstanceState.getString(
                  "TrackInfoDescription");

          this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                  0);
          this.statusText = savedInstanceState.getString("StatusText");
          if(this.statusText != null)
             setTrackTitle(this.statusText);
          progressWhenReady = savedInstanceState
             .getBoolean("StartProgressWhenActionReady");
          needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState
                  .getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotify = false;
      Intent startIntent = getIntent();
      if(startIntent != null) {
          // AutoPlayTrack comes from the launch intent. autoPlayFirst is set only on a fresh
          // launch that did not come from a notification, so a recreation or a notification tap
          // never starts the first track.
          this.autoPlayTrack = startIntent
                  .getIntExtra("AutoPlayTrack", -1);
          fromNotify = startIntent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayFirst = savedInstanceState == null && !fromNotify;

      // When the playlist manager is idle, the list is either loaded through it (expandable) or
      // built synchronously from resource arrays. When it is busy, the pending result will arrive
      // later as a broadcast.
      if(!Shoutcastradio_1594234352_271b5526c7_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                 R.array.Shoutcastradio_1594234352_271b5526c7_track_types,
                 R.array.Shoutcastradio_1594234352_271b5526c7_track_files);

         if(playlistExpandable) {
            // Start loading playlist
            needRefresh = true;
            // 86400000 ms is 24 hours. 0 is passed instead while a track info dialog is showing or
            // being fetched.
            startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
         } else {
            // Create the playlist directly from the resources
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Shoutcastradio_1594234352_271b5526c7/radio_playlist_35";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                  R.array.Shoutcastradio_1594234352_271b5526c7_track_files,
                  R.array.Shoutcastradio_1594234352_271b5526c7_track_titles,
                  R.array.Shoutcastradio_1594234352_271b5526c7_track_descriptions,
                  R.array.Shoutcastradio_1594234352_271b5526c7_track_types);
            // The resource-built list uses the same path, source, shuffle mode and owner as
            // expandPlaylist, with repeat always OFF.
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // Playlist loading or expanding (possibly activity recreated)
         if(savedInstanceState == null) {
             this.playlistExpandable = Playlist.isExpandable(
                     this,
                     R.array.Shoutcastradio_1594234352_271b5526c7_track_types,
                     R.array.Shoutcastradio_1594234352_271b5526c7_track_files);
             this.needRefresh = playlistExpandable;
         }
         // While expansion runs, the spinner is requested now; startRefreshAnimation defers it
         // until the menu exists.
         if(Shoutcastradio_1594234352_271b5526c7_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The current display rotation is stored in the rotation field.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
         rotation = display.getRotation();

      // -1 tells applyThemeColors to take the text color from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When showShareItem is set, the share action is pinned to the toolbar with its icon;
      // otherwise the item is removed.
      if(showShareItem) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when needRefresh is set. A spinner requested before the menu
      // existed (progressWhenReady) starts now.
      if(needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressWhenReady)
            startRefreshAnimation();
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this,
               (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // Cancels the running metadata fetch before the activity goes away. The pending item and the
      // service reference are dropped.
      if(currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch(id) {
      // Dialog 2 shows track info. Its view is kept in trackInfoView so that onPrepareDialog can
      // fill it and onSaveInstanceState can read its scroll offset. OK or cancel clear
      // showingTrackInfo, so a recreated activity does not reopen it.
      case 2:
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog,
                                   int whichButton)
               {
                  showingTrackInfo = false;
               }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).
            create();
         break;
       // Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it cancels the
       // task and removes the dialog, so the next showDialog(3) builds and prepares a new one.
       case 3:
           ProgressDialog progress = new ProgressDialog(this);
           dialog = progress;
           progress.setMessage(getString(R.string.getting_track_info));
           progress.setIndeterminate(true);
           progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface di) {
                   if (currentTask != null) {
                       currentTask.cancel(true);
                       currentTask = null;
                       pendingItem = null;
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
   public boolean onOptionsItemSelected(MenuItem item)
   {
       boolean handled = false;
       Intent intent = null;

       switch(item.getItemId()) {
       case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
             .show();
          handled = true;
          break;
       case R.id.refresh:
          // Refresh saves the scroll position and selection before asking the manager to expand
          // the playlist again.
          savePlaylistState();
          expandPlaylist();
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
       case R.id.repeat_mode_all:
          if(playlist != null) {
             setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
             handled = true;
          }
          break;
       case R.id.repeat_mode_off:
          if(playlist != null) {
             setRepeatMode(Playlist.RepeatMode.OFF, null);
             handled = true;
          }
          break;
       case R.id.repeat_mode_single:
          if(playlist != null) {
             setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
             handled = true;
          }
          break;
       case R.id.share: {
          String message = "";
          // Share prefers the service's current track: its now-playing text unless that is the
          // no_track string, plus its URI when shareable. Otherwise the selected track's
          // description is used, and with neither, the station name. Example: text "Hit" with
          // shareable URI u gives listening_to("Hit"), a space, then u.
          if(audioService != null && audioService.hasCurrentTrack()) {   // Currently playing track
             String title = audioService.getNowPlayingText();
             if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                message = getString(R.string.listening_to, title);
             AudioItem current = audioService.getCurrentItem();
             if(current != null && current.hasShareableUri()) {
                if(message.length() > 0) message = message + " ";
                message = message + current.uri;
             }
          } else if(playlist != null && playlist.getCurrentIndex() != -1) {   // Selected track
             message = describeNowPlaying(playlist.getCurrentItem());
          }
          if(message.length() == 0)
             message = getString(R.string.listening_to,
                                 StationNames.getName(this, shareIconRes));

          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(intent);
          handled = true;
          break;
       }
       // The shuffle items set the mode with no toast (null message) and leave handled false, so
       // the superclass also receives the item.
       case R.id.shuffle_mode_off:
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;
       case R.id.shuffle_mode_on:
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          break;
       case R.id.stop:
          if(audioService != null) {
             intent = new Intent(audioService.getStopAction(),
                                     null,
                                     Shoutcastradio_1594234352_271b5526c7.this,
                                     audioService.getClass());
             startService(intent);
          }
          handled = true;
          break;
       default:
       }
       return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Scroll position, player state and selection are saved on every pause.
      savePlaylistState();

      retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is true. Artist,
      // album, year, shoutcast and description each hide their heading, divider and text when
      // empty.
      if(id == 2) {
         if(showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title shows the track_has_no_title string.
            if(titleText != null)
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                 : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if(artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) artistHeading.setVisibility(View.GONE);
               if(artistLine != null) artistLine.setVisibility(View.GONE);
               if(artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if(albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) albumHeading.setVisibility(View.GONE);
               if(albumLine != null) albumLine.setVisibility(View.GONE);
               if(albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
               if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if(yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) yearHeading.setVisibility(View.GONE);
               if(yearLine != null) yearLine.setVisibility(View.GONE);
               if(yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if(shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if(descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Restore the previous scroll position
                  final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scroll != null) {
                     // Posting delays scrollTo until the dialog has laid out its text, when the
                     // offset can take effect.
                     scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroll.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if(descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
            return;
         }
      } else if(id == 3) {
         // Dialog 3 starts the fetch that later ends in showTrackInfo or one of the posted
         // runnables.
         AudioItem item = this.pendingItem;
         if(item != null) {
            // A live stream is queried for stream metadata only when its URI differs from
            // lastBadHtml. A matching URI shows the item's own text with TrackMetadata.empty() and
            // skips the request.
            if(item.type.isLiveStream()) {
               if(hasNewBadHtml(item.uri)) {
                  this.pendingItem = item;
                  ShoutcastInfoCallback listener = new ShoutcastInfoCallback(this, item);
                  StreamInfoTask task = new StreamInfoTask(listener);
                  currentTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, TrackMetadata.empty());
               return;
            }
            this.pendingItem = item;
            Shoutcastradio_1594234352_271b5526c7_TrackInfoLoadedCallback listener = new Shoutcastradio_1594234352_271b5526c7_TrackInfoLoadedCallback(this, item);
            // Bundled assets are opened relative to the playlist folder. Example: folder "music"
            // and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
            if(item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(listener);
               currentTask = task;
               try {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch(IOException e) {
                  e.printStackTrace();
                  currentTask = null;
                  this.pendingItem = null;
                  if(handler != null)
                     handler.post(new BasicTrackInfoRunnable(this, item));
                  return;
               }
            }
            // Any other item is fetched from its URI by a UrlInfoTask.
            UrlInfoTask task = new UrlInfoTask(listener);
            currentTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         // With no pending item, the error runnable is posted instead.
         if(handler != null)
            handler.post(new Shoutcastradio_1594234352_271b5526c7_TrackInfoErrorRunnable(this));
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // pendingItem is saved only while a fetch is running. Its presence makes onCreate treat the
      // dialog as still in progress.
      if(pendingItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog, because trackInfoScrollY is otherwise only
      // set on restore or reset.
      if(showingTrackInfo && trackInfoView != null) {
         View scroll = trackInfoView.findViewById(R.id.scrollview);
         if(scroll != null) {
            trackInfoScrollY = scroll.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the playback service
      if(!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);
         intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
         bindService(intent,
                     playbackConnection,
                     Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
          bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to receive status notifications from the audio service
      if(audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      // Register to receive status notifications from the ringtone service
      if(ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver,
                                                    filter);
      }

      // Register to receive status notifications from the playlist manager
      if(playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(
                 "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Brings the controls in line with a service that is already bound.
      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The playlist is saved only for loaded playlists, and only when the manager is not already
      // saving or expanding one.
      if(playlistExpandable && !Shoutcastradio_1594234352_271b5526c7_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      if(syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Disconnect from services
      if(serviceBound) {
         // Both playback flags are reset so the next onStart binds again.
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
          unbindService(cacheConnection);
          cacheBound = false;
      }

      // Unregister listeners
      if(audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if(ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The cached views are dropped so setTrackTitle and the STATE_CHANGED handler look them up
      // again. The blinker stops and the time text is left visible.
      trackTitleView = null;
      seekBar = null;
      blinker.stop();
      if(currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
      stopRefreshAnimation();
   }

   /**
    * Applies a background color for the media controls based on the toolbar
    * swatch and tints the controls with the text color.
    * @param color The background color extracted from the toolbar swatch.
    * @param textColor The foreground (text) color extracted from the toolbar swatch.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // -1 means the swatch has no background color, so only the tint is refreshed.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if(layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(textColor);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
       // onPause resets this flag to false.
       retainingConfig = true;
       return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
      // Request codes are the context menu types that handleWritePermission passed along. Type 3
      // (alarm) is translated to sound type 4 for setAsRingtone. Pending data is cleared
      // afterwards, whether or not the permission was granted.
      switch (requestCode) {
      case 1: // Ringtone save
         if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsRingtone(pendingTrackIndex, 1);
         }
         break;
      case 2: // Notification save
         if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsRingtone(pendingTrackIndex, 2);
         }
         break;
      case 3: // Alarm save
         if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsRingtone(pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode,
                                          permissions,
                                          grantResults);
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Check if playlist needs updating
      if(playlistExpandable) {
         AdHelper.reset();

         PlaylistStatus status = Shoutcastradio_1594234352_271b5526c7_PlaylistManager.readStoredStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if(status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   // Shows either the play or the pause button
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Playing counts only when the service plays this screen's playlist, so playback of another
      // list shows the play button here.
      if(isPlaying && isPlayingCurrentPlaylist())
         isPlaying = true;
      else
         isPlaying = false;

      if(playButton == null)
         playButton = ((ImageButton)findViewById(R.id.play));
      if(playButton != null) {
         if(isPlaying) playButton.setVisibility(View.GONE);
         else          playButton.setVisibility(View.VISIBLE);
      }
      if(pauseButton == null)
         pauseButton = ((ImageButton)findViewById(R.id.pause));
      if(pauseButton != null) {
         if(isPlaying) pauseButton.setVisibility(View.VISIBLE);
         else          pauseButton.setVisibility(View.GONE);
      }
   }

   // Plays a track and binds to the service if it is not bound yet.
   private void playTrack(int position)
   {
      if(playlist != null)
         playlist.setCurrentIndex(position);

      // The item is taken from the adapter, so nothing is sent before the adapter exists or when
      // the position has no item.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position)
                                       : null;
      if(item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    Shoutcastradio_1594234352_271b5526c7.this,
                                    audioService.getClass());
         intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the title view reference lets updatePlaybackUi rewrite the title, because it
         // only sets the title when that reference is null.
         trackTitleView = null;

         // If the service is not bound yet, the play intent is reused for binding, and the UI
         // update waits for onServiceConnected.
         if (!serviceBound) {
             // Connect to the service and wait for connection
             bindRequested = true;
             bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
             return;
         }
         updatePlaybackUi();
      }
   }

   /**
    * Updates the adapter and restores the scroll position. Starts playing the
    * requested track or the first track if needed.
    */
   private void refreshPlaylistView()
   {
      if(recyclerView == null) return;

      // The first call creates the adapter with this activity as its click and context menu
      // listener. Later calls swap the new playlist into the existing adapter.
      if(recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this,
                                                     this,
                                                     this,
                                                     playlist,
                                                     R.layout.audio_list_row_shoutcastradio_1594234352_271b5526c7));
      } else {
         PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(plAdapter != null)
            plAdapter.setPlaylist(playlist);
      }
      // Scrolls to the list index saved in the activity preferences by savePlaylistState.
      restoreScrollPosition();

      if(playlist != null && audioService != null) {
         // A requested track starts only if the service is stopped, or paused on a different
         // playlist. The request is consumed either way.
         if(autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() ||
               (audioService.isPaused() && !samePlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Without a track request, the first track plays only while autoPlayFirst is still
            // set. Either way the flag is cleared below.
            if(!autoPlayFirst) return;
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() ||
               (audioService.isPaused() && !samePlaylist))
            {
               playTrack(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   private void savePlaylistState() {
      if(layoutManager == null) return;

      // Save list index
      int firstIndex =
         layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstIndex == RecyclerView.NO_POSITION)
         firstIndex = 0;

      // Activity preferences from getPreferences hold the list position and selection, separate
      // from the named file used by getPrefs.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if(editor != null) {
              editor.putInt("listIndex", firstIndex);
              if(playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
              }
              editor.commit();
          }
      }
   }

   private void restoreScrollPosition() {
      // Restore list index
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
          int index = prefs.getInt("listIndex", 0);
          if(layoutManager != null)
              layoutManager.scrollToPosition(index);
      }
   }

   private void startPlaylistLoad(long maxAge) {
      // Asks the manager service to load the saved JSON file, passing maxAge in milliseconds. The
      // outcome arrives through PlaylistManagerReceiver.
      Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Shoutcastradio_1594234352_271b5526c7_PlaylistManager.class);
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                      "Shoutcastradio_1594234352_271b5526c7_playlist.json");
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1594234352_271b5526c7_PlaylistManager.class);
        // A template playlist with path, source, modes and owner becomes the manager's current
        // playlist before the service starts. The intent passes the resource array ids and asks
        // the manager to save after expanding.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Shoutcastradio_1594234352_271b5526c7/radio_playlist_35";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1594234352_271b5526c7_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594234352_271b5526c7_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594234352_271b5526c7_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594234352_271b5526c7_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594234352_271b5526c7_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594234352_271b5526c7_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is started at once, or deferred until the menu exists.
        startRefreshAnimation();
    }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Shoutcastradio_1594234352_271b5526c7_PlaylistManager.class);
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                      "Shoutcastradio_1594234352_271b5526c7_playlist.json");
      // The playlist is handed over through the manager's static setter before startService, so
      // the service finds this list when it handles SAVE.
      Shoutcastradio_1594234352_271b5526c7_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Hands the playlist to the service, keeping the service's current track when it plays the same list.
   private void applyPlaylistToService(Playlist newPlaylist)
   {
      if(audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service's list does not match the activity's playlist field but is the same
            // list as newPlaylist, the service's position is carried over. Its index is kept if
            // the item there is still the service's current item; otherwise the current item is
            // found in newPlaylist by equality, then by URI. Example: the service plays X, which
            // is at index 6 in the new list, so index 6 is selected.
            if(!servicePlaylist.matches((Object)playlist)) {
               // A different list stays in the service; newPlaylist is not applied and no state is
               // copied.
               if(!servicePlaylist.isSameAs(newPlaylist))
                  return;
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                         audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1)
                        index = newPlaylist.indexOfUri(current.uri);
                  } else {
                     index = -1;
                  }
               }
               if(newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The player state is copied even when no index was carried over.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   public void onItemClick(int position)
   {
      if(position < 0) return;

      // Play the selected track
      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   // Creates a context menu for the selected track
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      if(playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem selected = playlist.getItem(position);
      if(selected != null) {
         menu.setHeaderTitle(selected.title);
         // Every entry stores the track position as its item id, which onContextItemSelected reads
         // back; the group id encodes the action.
         menu.add(6,
                  position,
                  Menu.NONE,
                  R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone entries appear only on devices with a phone radio.
      if(ringtoneAllowed && hasCellularRadio())
         menu.add(1,
                  position,
                  Menu.NONE,
                  R.string.audio_context_menu_ringtone);
      if(notificationAllowed)
         menu.add(2,
                  position,
                  Menu.NONE,
                  R.string.audio_context_menu_notification_sound);
      if(alarmAllowed)
         menu.add(3,
                  position,
                  Menu.NONE,
                  R.string.audio_context_menu_alarm_sound);
      if(shareAllowed)
         menu.add(4,
                  position,
                  Menu.NONE,
                  R.string.audio_context_menu_share);
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

      if(shuffleMode == null) {
         if(playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Updates both the shown playlist and the service's playlist object, then stores the mode name
    * under PLAYLIST_MODE in the shared preferences file.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
      if(playlist != null)
         playlist.shuffleMode = shuffleMode;
      Playlist storedPlaylist;
      if(audioService != null)
         storedPlaylist = audioService.getPlaylist();
      else
         storedPlaylist = null;
      if(storedPlaylist != null)
         storedPlaylist.shuffleMode = shuffleMode;
      SharedPreferences prefs = getPrefs();
      if(prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if(editor != null) {
              editor.putString("PLAYLIST_MODE", shuffleMode.name());
              editor.commit();
          }
      }

      // Callers from the options menu pass null, so those changes show no toast.
      if(msg != null && msg.length() > 0)
         showToast(msg);
   }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Repeat goes through the service's setter rather than its playlist field. It then goes
        // onto the local playlist and into the REPEAT_MODE preference.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

   // Sets the selected item as the ringtone for the specified sound type.
   private void setAsRingtone(int position, int ringtoneType)
   {
      // Checks run in this order: storage, playlist, index, stream type, then radio. The first
      // failure shows a toast, naming the sound type where relevant, and stops.
      if(!isExternalStorageMounted()) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
         return;
      }

      if(playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
         return;
      }
      AudioItem item = null;
      if(playlist.isValidIndex(position))
         item = playlist.getItem(position);
      if(item == null) {
         Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
         return;
      }
      if(item.type.isLiveStream()) {   // Live streams cannot be used
         Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                  ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
         return;
      }
      if(!hasCellularRadio() && ringtoneType == 1) {   // Cannot set ringtone on non-cellular devices
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
         return;
      }

      // SetRingtoneService receives the item, its playlist folder and the sound type, which is 1,
      // 2 or 4.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   protected void handleWritePermission(int type, int position)
   {
      // Remember the request so that the permission callback can finish it
      pendingRingtoneType = type;
      pendingTrackIndex = position;
      // Without storage permission, the request goes to the system with the type as its request
      // code, after a rationale dialog when the system asks for one. The pending data stays set so
      // onRequestPermissionsResult can finish the job.
      if(ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED)
      {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this,
            "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            // Ask user to approve save file permission
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     switch(which) {
                     // Retrying keeps pendingRingtoneType and pendingTrackIndex, while declining
                     // or cancelling clears them.
                     case Dialog.BUTTON_POSITIVE:   // Ask for permission again
                        ActivityCompat.requestPermissions(Shoutcastradio_1594234352_271b5526c7.this,
                              new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                              pendingRingtoneType);
                        return;
                     case Dialog.BUTTON_NEGATIVE:
                     default:   // Clean up any pending data
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                     }
                  }},
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                  }
               });
            return;
         }
         ActivityCompat.requestPermissions(this,
               new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
               type);
         return;
      }

      // Permission has already been granted
      switch(type) {
      case 1:
         setAsRingtone(position, 1);
         break;
      case 2:
         setAsRingtone(position, 2);
         break;
      case 3:
         setAsRingtone(position, 4);
         break;
      default:
         break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   private String describeNowPlaying(AudioItem item)
   {
      String message = "";
      // Example: title "Song", album "Best", an empty artist and year "1999" give "Song (Best,
      // 1999)". With a shareable URI u this becomes "Song (Best, 1999) u". A missing title uses
      // the URI alone.
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            message = title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
               message = message + " (";

               if(hasAlbum) {
                  message = message + album;
                  if(hasArtist)
                     message = message + ", " + artist;
                  if(hasYear)
                     message = message + ", " + year;
               } else if(hasArtist) {
                  message = message + artist;
                  if(hasYear)
                     message = message + ", " + year;
               } else if(hasYear) {
                  message = message + year;
               }

               message = message + ")";
            }

            // Append the URL when the item provides now playing text
            if(item.hasShareableUri()) {
               if(message.length() > 0) message = message + " ";
               message = message + item.uri;
            }
         } else {   // Use the URL as the message
            String url = item.uri;
            if(url != null && url.length() > 0)
               message = item.uri;
         }
      }
      // The result is always passed through the listening_to format string.
      return getString(R.string.listening_to, message);
   }

   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener
                                        listener,
                                     DialogInterface.OnCancelListener
                                        cancelListener) {
      // One click listener serves both buttons, so listeners switch on the which argument. Back or
      // an outside touch goes to cancelListener.
      new AlertDialog.Builder(this).
          setMessage(message).
          setPositiveButton(android.R.string.ok, listener).
          setNegativeButton(android.R.string.cancel, listener).
          setOnCancelListener(cancelListener).
          create().show();
   }

   private void requestWriteSettings(int type, int position)
   {
      // Stores the request so onActivityResult can resume it under code 50 once the user returns
      // from the settings screen, which is opened for this app's package.
      pendingRingtoneType = type;
      pendingTrackIndex = position;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch(which) {
               case Dialog.BUTTON_POSITIVE:   // Open the write settings screen
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                  startActivityForResult(intent, 50);
                  return;
               case Dialog.BUTTON_NEGATIVE:
               default:   // Clean up any pending data
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            }},
         new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   // Shows the track info dialog once the metadata request has finished.
   void showTrackInfo(final AudioItem item, final TrackMetadata info)
   {
      // The fetch state is cleared at once. The dialog swap is posted through the handler: the
      // progress dialog is removed, the texts are filled, and dialog 2 is shown scrolled to the
      // top.
      currentTask = null;
      pendingItem = null;
      if(handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               setShoutcastTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasNewBadHtml(item.uri);
            }
         });
      }
   }

   private void setShoutcastTrackInfo(AudioItem item, TrackMetadata info)
   {
      String shoutcast;
      // TrackMetadata.empty() is compared by reference, so only that instance counts as no info.
      // Example: title "Radio" and song "Hit" give "Radio", a blank line, then "Hit".
      if(info != null && info != TrackMetadata.empty()) {
         String newline = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0
                          ? item.title + newline + newline + info.getSongTitle()
                          : item.title;
         // A nonzero status shows online. The following lines list current and unique listeners,
         // peak, maximum and bitrate, separated by the platform line separator.
         shoutcast = new StringBuilder()
               .append(getString(info.status != 0
                                 ? R.string.metadata_status_online
                                 : R.string.metadata_status_offline)).append(newline)
               .append(getString(R.string.metadata_current_listeners,
                                 Integer.valueOf(info.currentListeners),
                                 Integer.valueOf(info.uniqueListeners))).append(newline)
               .append(getString(R.string.metadata_peak_listeners,
                                 Integer.valueOf(info.peakListeners))).append(newline)
               .append(getString(R.string.metadata_max_listeners,
                                 Integer.valueOf(info.maxListeners))).append(newline)
               .append(getString(R.string.metadata_bitrate,
                                 Integer.valueOf(info.bitrate))).toString();
      } else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
      // description is the item's own.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   // Updates the track title, current time and play/pause buttons.
   private void updatePlaybackUi()
   {
      // Acts only when the service plays this screen's playlist. The title is written only when
      // trackTitleView is null, after onStop or playTrack. progressUpdater starts while playing so
      // the time keeps moving.
      if(audioService != null && isPlayingCurrentPlaylist()) {
         if(audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if(audioService.isPlaying() && currentTimeView != null) {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         } else {
             setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void setTimeText(String timeText) {
      // The view is looked up lazily because onCreate never stores it and the field is only filled
      // here.
      if(currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(currentTimeView != null)
         currentTimeView.setText(timeText);
   }

   private void setTrackTitle(String title) {
      // statusText is kept even when the view is missing, so the text survives in the saved
      // instance state.
      statusText = title;
      if(trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if(trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void startRefreshAnimation()
   {
      // Before the menu exists, only progressWhenReady is set and onCreateOptionsMenu starts the
      // spinner later. Otherwise the refresh item gets the refresh_progress layout as its action
      // view.
      if(refreshMenuItem == null)
         progressWhenReady = true;
      else {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressWhenReady = false;
      }
   }

   private void stopRefreshAnimation()
   {
      // Clearing the action view brings back the plain refresh item, and any deferred request is
      // dropped too.
      if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      progressWhenReady = false;
   }

   private SharedPreferences getPrefs() {
      // A named preference file that holds the shuffle and repeat mode settings.
      return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
   }

   private boolean isPlayingCurrentPlaylist()
   {
      // True only when a service exists and the shown playlist isSameAs the service's playlist.
      return audioService != null && playlist != null &&
             playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23, so older versions always report true here.
      return(Build.VERSION.SDK_INT >= 23)
         ? Settings.System.canWrite(this)
         : true;   // Not needed before M
   }

   /**
    * Returns a friendly name for the requested type of ringtone/sound.
    * @throws IllegalArgumentException if the type is invalid
    */
   private String ringtoneTypeName(int ringtoneType)
   {
      int resId;
      // Example: 2 gives notification_sound. 3, the context menu alarm type, throws, so callers
      // convert it to 4 first.
      switch(ringtoneType) {
      case 1:         resId = R.string.ringtone; break;
      case 2:         resId = R.string.notification_sound; break;
      case 4:         resId = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
      return getString(resId);
   }

   private boolean hasCellularRadio() {
      TelephonyManager tm =
         (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      // Matches the storage state for media mounted with read and write access.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   boolean hasNewBadHtml(String html) {
      // Null never counts as new. Example: with lastBadHtml null, uri u gives true; with
      // lastBadHtml equal to u, it gives false.
      return html != null && !html.equals(lastBadHtml);
   }

   // True if the cache service has a file for the given name on disk
   private boolean cacheFileExists(String filename) {
      // Resolves the name through the cache service's file path. It returns false without a bound
      // service or with an empty name.
      return audioCacheService != null && filename != null && filename.length() > 0
             && new File(audioCacheService.getFilePath(filename)).exists();
   }

   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         // Reusing one Toast means a new message replaces the text already on screen instead of
         // queueing behind it.
         if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   private void applyThemeColors(int color) {
      // -1 takes the toolbar theme's text color; when the theme id is 0, the previous themeColor
      // stays. toolbarTextColor becomes the theme's tint of themeColor. Play, pause, stop, title
      // and time use themeColor, and SRC_IN makes only the icon shapes take the color.
      if(color == -1) {
         // Use the color specified in the toolbar theme
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            themeColor = color;
         }
      } else {
         themeColor = color;
      }
      toolbarTextColor = themeColor;
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         // Blend the requested color with the background
         toolbarTextColor = ThemeUtils.getTintColor(
            ThemeUtils.getThemedContext(this, themeId), themeColor);
      }

      // Update play button colors
      ImageView view = (ImageView)findViewById(R.id.play);
      if(view != null)
         view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

      // Update pause button colors
      view = (ImageView)findViewById(R.id.pause);
      if(view != null)
         view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

      // Update title text color
      TextView viewText = (TextView)findViewById(R.id.track_title);
      if(viewText != null)
         viewText.setTextColor(themeColor);

      // Update time text color
      viewText = (TextView)findViewById(R.id.time_current);
      if(viewText != null)
         viewText.setTextColor(themeColor);

      // Update stop button colors
      view = (ImageView)findViewById(R.id.stop);
      if(view != null)
         view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Synchronizes the cache states of the playlist items with the files on
    * disk and the playback state.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Read in doInBackground and onPostExecute, so it has to be set before the task is executed.
       */
      Shoutcastradio_1594234352_271b5526c7 activity;

      @Override
      protected final Object doInBackground(Object[] p)
      {
         // Becomes true when any cache entry changed, which makes onPostExecute redraw the rows.
         boolean modified = false;
         if(activity.playlist != null && activity.audioCacheService != null) {
            // keepExt comes from CacheSettings.isCacheEnabled() and deleteOnReboot from
            // isAutoDownloadEnabled(); both are read once per run.
            boolean keepExt = CacheSettings.isCacheEnabled();
            boolean deleteOnReboot = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null) {
               boolean hasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another list, items are compared against
               // AudioItem.empty(), so no item of this list counts as current.
               AudioItem current = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = activity.playlist.size();
               // The loop stops early once the task is cancelled.
               for(int index = 0; index < itemCount && !isCancelled(); ++index) {
                  AudioItem item = activity.playlist.getItem(index);
                  if(item == null) continue;
                  String uri = item.uri;
                  boolean isCurrent = item.matches(current);
                  if(activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                     // A pinned entry stays pinned only while keepExt is true and its file exists.
                     // A downloaded, unpinned entry becomes pinned under the same test, or else
                     // its state resets to NONE. Example: keepExt false and a DOWNLOADED entry
                     // give state NONE.
                     if(cacheItem.pinned) {
                        if(!(keepExt && activity.cacheFileExists(cacheItem.fileName))) {
                           activity.audioCacheService.setItemPinned(uri, false);
                           modified = true;
                        }
                     } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if(keepExt && activity.cacheFileExists(cacheItem.fileName)) {
                           activity.audioCacheService.setItemPinned(uri, true);
                        } else {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                        modified = true;
                     }
                     // state is read from the CacheItem fetched before the updates above.
                     CacheItem.CacheState state = cacheItem.state;
                     // With deleteOnReboot true, QUEUED entries that are downloadable and not live
                     // streams are requested again. PLAYING or STREAMING marks on items that are
                     // not the service's current one become STOPPED.
                     if(deleteOnReboot && state == CacheItem.CacheState.QUEUED) {
                        if(item.isDownloadable() && !item.type.isLiveStream()) {
                           activity.audioCacheService.downloadIfAbsent(item.uri);
                        }
                     } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                               (!hasPlaylist || !isCurrent))
                     {
                        // Playing item is no longer marked as playing
                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                        modified = true;
                     }
                  }
                  // The service's current item gets STREAMING, PLAYING or PAUSED from the live
                  // service; a stopped service leaves that item's state unchanged.
                  if(hasPlaylist && isCurrent) {
                     if(activity.audioService.isPlaying()) {
                        if(activity.audioService.isStreaming()) {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                        }
                        modified = true;
                     } else if(activity.audioService.isPaused()) {
                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                        modified = true;
                     }
                  }
               }
            } else {
               // Without a service only the pin and downloaded checks run, and every entry that
               // reaches the end of the loop body counts as modified.
               int itemCount = activity.playlist.size();
               for(int index = 0; index < itemCount && !isCancelled(); ++index) {
                  AudioItem item = activity.playlist.getItem(index);
                  if(item == null) continue;
                  String uri = item.uri;
                  if(activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                     if(cacheItem.pinned) {
                        if(keepExt && activity.cacheFileExists(cacheItem.fileName))
                           continue;
                        activity.audioCacheService.setItemPinned(uri, false);
                     } else {
                        if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if(keepExt && activity.cacheFileExists(cacheItem.fileName)) {
                           activity.audioCacheService.setItemPinned(uri, true);
                        } else {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     modified = true;
                  }
               }
            }
         } else if(activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return modified;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // A cancelled task or an unchanged cache leaves the list as it is.
         Boolean modified = (Boolean)result;
         if(!isCancelled() && modified && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
