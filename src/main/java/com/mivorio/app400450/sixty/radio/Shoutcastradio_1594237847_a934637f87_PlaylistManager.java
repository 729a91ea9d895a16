/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks read from string-array resources, and saving a playlist, each
 * chosen by the intent's action. onHandleIntent dispatches on the action and records progress
 * through setStatus, which keeps an instance field and also writes the status name to shared
 * preferences, so the static getStatus helpers can read it from any ContextWrapper. Results go out
 * as local broadcasts, and a loaded or expanded playlist is published in a static field that
 * callers read with getCurrentPlaylist. A cancel intent is handled in onStartCommand, on the main
 * thread, so it can flag and cancel work already running on the worker thread.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594237847_a934637f87_PlaylistManager extends IntentService {

  /**
   * Shared preferences file that holds the last status under the key "STATUS"; putStatusPref
   * writes it and getStatus reads it, so both must use this same name.
   */
  public static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager";

  private static final Playlist NO_PLAYLIST = null;

  /**
   * Static, so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
   * setCurrentPlaylist write it, and the expand and save actions read it.
   */
  private static Playlist currentPlaylist = NO_PLAYLIST;

  static boolean isExpanding(final ContextWrapper ctxt) {
    // Reads the stored preference rather than the instance field, so it reports the last status
    // written, even by an earlier service instance.
    return PlaylistStatus.EXPANDING == getStatus(ctxt);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return PlaylistStatus.LOADING == status
        || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return PlaylistStatus.SAVING == status
        || PlaylistStatus.EXPANDING == status;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf needs an exact enum constant name,
   * which holds for values written by setStatus because it stores status.name().
   */
  static PlaylistStatus getStatus(final ContextWrapper ctxt) {
    PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences statusPrefs = ctxt.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (statusPrefs != null && statusPrefs.contains("STATUS")) {
      plStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return plStatus;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Ends with a dot so the action and broadcast names below read as prefix plus suffix; the EXTRA
   * keys use their own literal prefix instead.
   */
  public static String getPrefix() {
    return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237847_a934637f87.PlaylistManager.";
  }

  public static final String ACTION_LOAD = getPrefix()
            + "action.LOAD";
  public static final String ACTION_EXPAND = getPrefix()
            + "action.EXPAND";
  public static final String ACTION_SAVE = getPrefix()
            + "action.SAVE";
  public static final String ACTION_CANCEL = getPrefix()
            + "action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = getPrefix()
            + "broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";

  public static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
   */
  static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;
  /**
   * Applies only when a load intent has no max-age extra at all.
   */
  static final long DEFAULT_MAX_AGE_MILLISECS = MILLIS_PER_DAY;

  /**
   * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
   * nothing in this class sets it back to false, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onDestroy and onStartCommand cancel these from the main thread while the
   * worker thread may be using them; each new load, save or expansion replaces the object.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Mirrors the stored preference; the broadcast methods copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Shoutcastradio_1594237847_a934637f87_PlaylistManager() {
    super("Shoutcastradio_1594237847_a934637f87_PlaylistManager");
  }

  static Intent createLoadIntent(Context ctxt, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctxt,
        Shoutcastradio_1594237847_a934637f87_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);

    // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
    // maxAgeMillis > 0, so the file loads whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The broadcast methods depend on this field, which the framework sets up here before any
    // intent reaches onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // don't interrupt if file saving in progress
    if (status != PlaylistStatus.SAVING) {
      // cancel any playlist load
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        // Setting the state to CANCELLED is how this class cancels a loader; onHandleIntent later
        // sees it through loader.isCancelled().
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // cancel expansion
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Returns the playlist only when the file loaded and is fresh enough; in every other case it
   * returns null and leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlistToLoad = NO_PLAYLIST;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load so the time spent reading the file does not count toward the
        // file's age.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // On cancellation nothing is set here and null is returned. The status stays LOADING and
        // the caller picks the broadcast. A failure sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long fileAge = now - loader.timestamp;
          // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, fileAge
          // exceeds the limit, so the status becomes STALE and null goes back to the caller, which
          // broadcasts NOT_LOADED. A timestamp in the future gives a negative age and is also
          // treated as stale.
          if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlistToLoad = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlistToLoad);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlistToLoad;
  }

  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
   * broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean savedCorrectly = false;

    if (playlist != null && filename != null && !"".equals(filename)) {
      // Set before the new loader is stored, so onDestroy, which leaves the loader alone while the
      // status is SAVING, does not cancel the write.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        savedCorrectly = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (savedCorrectly) {
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Runs on the main thread for every start request before the intent is queued, so a cancel takes
   * effect while an earlier intent is still being handled. The cancel intent still goes to super
   * and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service also runs onDestroy, which repeats the cancellation of any loader
        // or expander still pending or running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Written before the filename check, so even a bad request leaves a stored status that is
        // then replaced by ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
          // through the error broadcast even if a playlist came back.
          if (cancelled || loader != null && loader.isCancelled() ||
              expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastLoaded(playlist, filename);
          } else {
            // Here loadPlaylist has already stored why nothing came back, and broadcastNotLoaded
            // copies that status into the intent.
            broadcastNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the shared current playlist, so a load or setCurrentPlaylist has to
        // come first; without one the request ends with ERROR_EXPANDING and no ids.
        Playlist playlist = getCurrentPlaylist();
        if (playlist != NO_PLAYLIST) {
          Playlist expandedPlaylist = NO_PLAYLIST;
          final String playlistId = playlist.id;
          Resources res = null;
          boolean doSave = false;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
              0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
              0);
          final int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this check, because "".equals(null) is false, and
          // savePlaylist later rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            doSave = intent
                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that arrived before this point stops the expansion before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else {
            res = this.getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id,
                  playlist.title);
              if (expander != null) {
                // Each id must name a string-array resource; all four arrays go to addTracks
                // together.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res
                    .getStringArray(descriptionsResId);
                String[] trackTypes = res
                    .getStringArray(trackTypesResId);

                Playlist.PlaylistExpander playlistExpander = expander;
                // Copies the source playlist's metadata so the built playlist keeps it.
                playlistExpander.description = playlist.description;
                playlistExpander.album = playlist.album;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;

                expandedPlaylist = playlistExpander.addTracks(files, titles,
                    descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during addTracks, from onDestroy or a cancel intent, takes precedence over a
          // playlist that was built anyway.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != NO_PLAYLIST) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            // broadcastExpanded makes the expanded playlist current before listeners are told.
            broadcastExpanded(expandedPlaylist);

            if (doSave) {
              // The save starts only after the EXPANDED broadcast, so listeners get that event
              // before the SAVED or error broadcast.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // For valid input savePlaylist sets SAVING again itself; this line also covers requests
        // with no current playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),
                intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }
  
  private void putStatusPref(String key, PlaylistStatus status) {
    SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME,
        MODE_PRIVATE);
    if (statusPrefs != null) {
      SharedPreferences.Editor prefEditor = statusPrefs.edit();
      if (prefEditor != null) {
        prefEditor.putString(key, status.name());
        // commit writes to disk before returning, on the worker thread, so a later getStatus call
        // reads the new value.
        prefEditor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPref("STATUS", status);
  }

  /**
   * Sends the status that is current when it is called, so setStatus has to come first, as every
   * caller does; the filename and playlist id are added only when they are not null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent errorStatusBroadcast = new Intent();
    errorStatusBroadcast.setAction(BROADCAST_ERROR);
    errorStatusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    errorStatusBroadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorStatusBroadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorStatusBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorStatusBroadcast);
  }

  private void broadcastLoaded(Playlist playlist, final String filename) {
    if (playlist != NO_PLAYLIST) {
      Intent loadedBroadcast = new Intent();
      loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is published as current before the broadcast goes out, because only its id
      // travels in the intent; receivers fetch the object with getCurrentPlaylist.
      currentPlaylist = playlist;
      loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
      loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(loadedBroadcast);
    }
  }

  private void broadcastNotLoaded(final String filename) {
    Intent notLoadedBroadcast = new Intent();
    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status explains why nothing was loaded, for example STALE or NOT_FOUND.
    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(notLoadedBroadcast);
  }

  private void broadcastExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != NO_PLAYLIST) {
      Intent expandedBroadcast = new Intent();
      expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, receivers get only the id and read the expanded playlist through
      // getCurrentPlaylist.
      currentPlaylist = expandedPlaylist;
      expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(expandedBroadcast);
    }
  }

  private void broadcastSaved(final String filename) {
    Intent savedBroadcast = new Intent();
    savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    savedBroadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedBroadcast);
  }
}
