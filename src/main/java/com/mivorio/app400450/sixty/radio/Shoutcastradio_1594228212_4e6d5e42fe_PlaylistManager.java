/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the job from
 * the intent's action and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so the static helpers can report
 * progress to other components without a service instance. The loaded or expanded playlist lives
 * in a static field that outlives the service, and expand and save both act on it, so a successful
 * load or a setCurrentPlaylist call must come first. Cancellation arrives through onStartCommand
 * on the main thread and sets flags that the worker checks between steps.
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

public class Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager extends IntentService {
  private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager";

  private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Extra keys use a shorter prefix than the action strings, so senders and receivers must use
   * these exact constants rather than building keys from the action prefix.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";

  private static final String PREF_STATUS = "STATUS";

  /**
   * These are volatile because onStartCommand and onDestroy read and change them on the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel request and never cleared, so it stays true for the rest of this
   * instance's life; a new instance starts at false.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist survives the service stopping and is shared by every instance and by
   * the static accessors at the end of the class.
   */
  private static Playlist currentPlaylist = null;

  public Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager() {
    super("Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager");

  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader field holds the playlist being written by savePlaylist, so
    // it is left alone; otherwise a pending or running load is marked cancelled through its state
    // field.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,
        null,
        context,
        Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when
    // maxAgeMillis is above 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        // With no extra the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancel wins even if a playlist came
          // back. An expander left cancelled by an earlier expand in this instance also counts.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || ((expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              // publish playlist loaded
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before the broadcast, so a receiver that calls
              // getCurrentPlaylist already sees the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            // publish playlist not loaded
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the reason here: STALE, NOT_FOUND or ERROR_LOADING (also when open
            // failed without throwing).
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else {
          // A null or empty filename is reported as ERROR_LOADING after status has already passed
          // through LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so the whole expansion works on one playlist even if
        // setCurrentPlaylist replaces the static field meanwhile.
        final Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          Playlist playlist = null;
          final String oldPlaylistId = oldPlaylist.id;
          // Missing resource-id extras read as 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent
              .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent
              .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent
              .getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so the flag can be true; savePlaylist
          // then rejects the null and reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename) && intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }
          else if (oldPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so a cancel request or onDestroy can reach it while tracks are
              // added. It starts from the old playlist's id and title, and the lines below copy
              // the remaining metadata so the built playlist keeps them.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                  oldPlaylist.title);
              if (expander != null) {
                final String[] fileList = resources.getStringArray(filesResId);
                final String[] titleList = resources
                    .getStringArray(titlesResId);
                final String[] descriptionList = resources
                    .getStringArray(descriptionsResId);
                final String[] trackTypeList = resources
                    .getStringArray(trackTypesResId);
                expander.author = oldPlaylist.author;
                expander.description = oldPlaylist.description;
                expander.album = oldPlaylist.album;
                expander.imageUrl = oldPlaylist.imageUrl;
                playlist = expander.addTracks(fileList, titleList,
                    descriptionList, trackTypeList).build();
              }
            }
          }
          // Checked after building, so a cancel during addTracks or build reports
          // CANCELLED_EXPANDING even when a playlist was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the playlist from before expansion, not the new one.
            AudioService.onPlaylistExpanded(oldPlaylist);
            // publish playlist expanded
            if (playlist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving happens after the expanded broadcast, so status moves on from EXPANDED to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            // broadcast error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        }
        else {
          // No playlist has been loaded or set, so the error carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds now; savePlaylist reports ERROR_SAVING if it is
        // null.
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
    // instead of waiting in the queue behind the work it should stop.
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
        // Asks the service to stop, which leads to onDestroy and its own cancellation of any
        // pending loader or expander.
        stopSelf();
      }
    }
    // The cancel intent is still queued by the superclass; onHandleIntent has an empty branch for
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one that wraps the playlist; onDestroy sees status SAVING
      // and leaves this loader untouched.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          // Any IOException from save, including a partial write, ends as ERROR_SAVING with the
          // filename in the error broadcast.
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn what failed from the status name, such as ERROR_SAVING or
    // CANCELLED_EXPANDING; filename and id are added only when known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Every status change is written straight to preferences so getStatus in other components sees
    // it.
    putStatus(PREF_STATUS, status);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before load, so reading the file does not add to the age. For example,
        // with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age exceeds the
        // limit and the result is STALE with a null return.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long loaderLastModifiedAge = now - loader.timestamp;
          if (maxAgeMillis > 0
              && (loaderLastModifiedAge < 0 || loaderLastModifiedAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // This is the only path that returns a playlist; a cancelled load that did not fail
            // leaves status at LOADING and returns null, and onHandleIntent then reports the
            // cancellation.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // This catch must come before IOException because FileNotFoundException is its subclass;
        // Java rejects the reverse order.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN only when no status was ever stored. Enum valueOf throws
   * IllegalArgumentException for a stored name that matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  private void putStatus(String key, PlaylistStatus status) {
    final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously, which blocks only the worker thread here, so the value is
        // on disk before the next step runs.
        prefsEditor.commit();
      }
    }
  }

  public static String getPrefsName() {
    // Returns the preferences name with a dot appended, not the exact name passed to
    // getSharedPreferences in this class.
    return PREFS_NAME + ".";
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving below.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    // Lets other code provide the playlist that EXPAND and SAVE act on without going through a
    // load.
    currentPlaylist = playlist;
  }
}
