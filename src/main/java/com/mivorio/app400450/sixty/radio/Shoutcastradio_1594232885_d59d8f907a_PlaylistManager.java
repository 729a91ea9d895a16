/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a new playlist from the cached one plus four string-array
 * resources, and SAVE writes the cached playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can read
 * progress from any context, and reports the outcome through local broadcasts. The static
 * cachedPlaylist links the steps: successful loads and expansions set it, and EXPAND and SAVE read
 * it, so they need an earlier LOAD or setCachedPlaylist. CANCEL is acted on in onStartCommand on
 * the main thread, by flagging the loader and expander that the worker checks.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594232885_d59d8f907a_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers through getCachedPlaylist and setCachedPlaylist; the
   * broadcast helpers set it before sending, and the intents carry only the playlist id.
   */
  private static Playlist cachedPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Volatile because onHandleIntent writes these fields on the worker thread while onStartCommand
   * and onDestroy read or change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Set only by CANCEL and never reset, so for the rest of this instance's life every LOAD reports
   * CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled = false;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the age
   * limit is above zero; an intent without this extra gets 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1594232885_d59d8f907a_PlaylistManager.class);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Writes both the field and the preferences, so getStatus in another component sees the new
   * value; commit is synchronous, so it is stored once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // The enum name is stored so getStatus can turn it back with valueOf.
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    // The cache is set before sending, so a receiver that calls getCachedPlaylist on this
    // broadcast gets the playlist whose id it carries.
    cachedPlaylist = playlist;
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING, so
    // receivers can tell why nothing was loaded.
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intent.addCategory("android.intent.category.DEFAULT");
    cachedPlaylist = playlist;
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * A null file name or playlist id leaves that extra out; the status extra tells which operation
   * failed.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static Playlist getCachedPlaylist()
  {
    return cachedPlaylist;
  }

  static void setCachedPlaylist(Playlist playlist)
  {
    cachedPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  public Shoutcastradio_1594232885_d59d8f907a_PlaylistManager()
  {
    super("Shoutcastradio_1594232885_d59d8f907a_PlaylistManager");
  }

  /**
   * The action and broadcast strings all start with this prefix, so a receiver can append, for
   * example, broadcast.PLAYLIST_LOADED to get a full action.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers use this manager, so it must be set here before the first
    // onHandleIntent call.
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the file name is checked, so a rejected request still moves the
        // status from its earlier value.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after loading whether or not a playlist came back; a cancelled
          // expander from an earlier EXPAND on this instance also counts.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            // loadPlaylist has already set the reason; a loader failure comes here too, so it is
            // reported as not loaded rather than as an error.
            broadcastPlaylistNotLoaded(fileName);
          }
          else if (playlist != null)
          {
            broadcastPlaylistLoaded(fileName, playlist);
          }
        }
      }
      else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read into a local once, so a concurrent setCachedPlaylist cannot swap the playlist
        // partway through the expansion.
        Playlist sourcePlaylist = cachedPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = sourcePlaylist.id;
          // All four ids must be supplied: 0 is not a valid resource id, and getStringArray throws
          // Resources.NotFoundException for it, outside any catch here.
          int filesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
          // Saving happens only when the extra is true and the file name is not empty; a missing
          // file name still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          int saveAfterExpanding = "".equals(fileName) ? 0 : intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field so CANCEL and onDestroy can reach the running expander.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander == null)
              {
                expandedPlaylist = null;
              }
              else
              {
                String[] fileNames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                // The expander takes the source playlist's details before the resource arrays
                // are applied.
                currentExpander.author = sourcePlaylist.author;
                currentExpander.imageUrl = sourcePlaylist.imageUrl;
                currentExpander.description = sourcePlaylist.description;
                currentExpander.album = sourcePlaylist.album;
                expandedPlaylist = currentExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel that arrives during the build wins over a finished result, which is then
          // dropped.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the source playlist, not the expanded one, and before the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // The save runs in this same call, so the status goes EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING, and receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED.
            if (saveAfterExpanding != 0)
            {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the cache holds now; if it is null, savePlaylist stores ERROR_SAVING.
        savePlaylist(cachedPlaylist, intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns null on stale, not found, I/O error, cancel or loader error; the status set here tells
   * which, except that a cancel leaves it at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field so a CANCEL arriving on the main thread can mark this loader as
    // cancelled.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so the time spent reading is not counted in the age.
        // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age 90000000
        // exceeds the limit and the result is STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A timestamp in the future counts as stale as well.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            // A stale file returns null without calling getPlaylist, so no playlist object is
            // built.
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field and replaces any earlier loader, so later cancel checks look at
      // this saving loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null)
      {
        try
        {
          this.loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioException)
        {
          ioException.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // While a save is in progress, the loader is not cancelled on destroy.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // The expander is cancelled whatever the status is.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // This runs on the main thread, so a CANCEL takes effect while the worker is still busy; the
      // intent still goes to super, is queued, and onHandleIntent ignores it.
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232885_d59d8f907a.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
