/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A LOAD reads a named file through
 * Playlist.PlaylistLoader, may reject it as too old, and stores the result in the static
 * loadedPlaylist. An EXPAND builds a larger playlist from four string-array resources on top of
 * that loaded playlist and may then save it, while a SAVE writes loadedPlaylist to a file. Each
 * status change is kept both in a volatile field and in private shared preferences, which the
 * static query helpers read back. A CANCEL intent is caught in onStartCommand on the main thread
 * and flags the worker's current loader and expander.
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

public class Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager
  extends IntentService
{
  private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.";
  private static final String ACTION_CANCEL;
  private static final String ACTION_EXPAND;
  private static final String ACTION_LOAD;
  private static final String ACTION_SAVE;
  private static final String EXTRA_DESCRIPTIONS_RES_ID;
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID;
  private static final String EXTRA_MAX_AGE_MILLISECS;
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING;
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_TITLES_RES_ID;
  private static final String EXTRA_TRACK_TYPES_RES_ID;
  private static final String SETTINGS_STATUS_KEY;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read by the worker in onHandleIntent, hence
   * volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled = false;
  /**
   * The expander and loader in use are held in fields so onStartCommand and onDestroy can cancel
   * them from another thread; the loader is replaced by every load and every save.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  static
  {
    ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    SETTINGS_STATUS_KEY = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager";
    ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  }
  /**
   * Static, so it outlives a service instance: it is the only input for EXPAND and SAVE, and each
   * successful LOAD or EXPAND replaces it.
   */
  private static Playlist loadedPlaylist = null;

  public Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager()
  {
    super("Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager");
  }

  /**
   * The maximum age of 0 turns the staleness check in loadPlaylist off; an intent without that
   * extra falls back to 86400000 ms in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Shoutcastradio_1594226135_4c88b1ee2f_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancellation (status left as the caller set it) or an error (ERROR_LOADING).
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.loader.load(this, playlistFilename);
        if (!this.loader.isCancelled() && !this.loader.isFailed())
        {
          // Age is measured from just before reading against the timestamp the loader recorded.
          // Example: maxAgeMillis 60000 and a timestamp 100000 ms before startTime give age 100000
          // > 60000, so STALE and null. A timestamp after startTime gives a negative age, which
          // also counts as stale whenever maxAgeMillis is positive.
          long age = startTime - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads preferences instead of a service instance, so any component with a context can call it;
   * it returns UNKNOWN when no status was ever written. The stored text is an enum name from
   * putStatusPref, turned back with valueOf.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    SharedPreferences prefs = null;
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    prefs = context.getSharedPreferences(SETTINGS_STATUS_KEY, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getPackagePrefix()
  {
    return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226135_4c88b1ee2f.PlaylistManager.";
  }

  /**
   * Replaces the playlist that EXPAND and SAVE work on.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING, as does an
   * IOException from save(); either failure sends an error broadcast that carries the filename
   * when it is not null. Success sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * All status changes go through here so the field and the persisted copy stay equal.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatusPref("STATUS", status);
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    // broadcastManager is set in onCreate, so the broadcast helpers depend on onCreate having run.
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void putStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences prefs = getSharedPreferences(SETTINGS_STATUS_KEY, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(paramString, paramPlaylistStatus.name());
        // commit() writes to storage before returning, which happens on the calling worker thread.
        editor.commit();
      }
    }
  }

  /**
   * The status name lets receivers tell which failure occurred; filename and playlist id are added
   * only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These checks read the persisted status, so they report the last value any service instance
   * stored, even when no instance is running.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left alone; otherwise a running or pending loader is marked
    // CANCELLED. A pending or running expander is cancelled in either case.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService calls this on its worker thread with one intent at a time, so LOAD, EXPAND and
    // SAVE never overlap within one service instance.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The load counts as cancelled if the CANCEL flag is set or the loader or expander
          // reports cancellation; that overrides any result and ends in CANCELLED_LOADING.
          if (!(this.cancelled)
              && ((this.loader == null) || (!(this.loader.isCancelled())))
              && ((this.expander == null) || (!(this.expander.isCancelled()))))
          {
            if (playlist == null)
            {
              // The status sent here is STALE, NOT_FOUND or ERROR_LOADING (also when the loader
              // reported an error).
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              this.broadcastManager.sendBroadcast(broadcastIntent);
              return;
            }
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Set before sending so receivers that call getLoadedPlaylist get the new playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else
        {
          // A null or empty filename fails at once without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Without a loaded playlist nothing can be expanded, which ends in ERROR_EXPANDING with
        // neither filename nor id in the broadcast.
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          // The four array resource ids default to 0 when absent and go unchecked to
          // getStringArray, so a caller must supply all of them.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs the extra set to true and a filename other than the empty
          // string.
          if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
            saveAfterExpanding = true;

          // If CANCEL was already received, nothing is built and CANCELLED_EXPANDING is broadcast
          // with the playlist id.
          if (this.cancelled == true)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          }
          else if (currentPlaylist != null)
          {
            Resources localResouces = getResources();
            if (localResouces != null)
            {
              this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (this.expander != null)
              {
                String[] files = localResouces.getStringArray(filesResId);
                String[] titles = localResouces.getStringArray(titlesResId);
                String[] desc = localResouces.getStringArray(descriptionsResId);
                String[] types = localResouces.getStringArray(typesResId);
                // The expander is given the loaded playlist's id, title and metadata, then gains
                // the tracks from the four arrays.
                this.expander.description = currentPlaylist.description;
                this.expander.album = currentPlaylist.album;
                this.expander.author = currentPlaylist.author;
                this.expander.imageUrl = currentPlaylist.imageUrl;
                expandedPlaylist = this.expander.addTracks(files, titles, desc, types).build();
              }
            }
          }

          // Checked after building, since onStartCommand may cancel the expander while addTracks
          // runs; a cancelled expander overrides any built playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; loadedPlaylist is
            // replaced by the expanded one just below, before the broadcast.
            AudioService.onPlaylistExpanded(currentPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving follows the expanded broadcast and moves the status on to SAVING, then SAVED
            // or ERROR_SAVING, each with its own broadcast.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // SAVE works on whatever loadedPlaylist holds; if it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here because IntentService queues intents for the worker, so a CANCEL handled in
    // onHandleIntent would only run after the work it is meant to stop.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf() leads to onDestroy, which again cancels a pending or running expander and,
      // unless saving, the loader.
      stopSelf();
    }
    // The intent is still handed to super, which queues it, so it also reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
