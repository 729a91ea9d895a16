/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a named playlist file,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each job records its progress through setStatus, which
 * updates the instance field and persists the status name to private shared preferences, so the
 * static query methods can read it without a service instance. Results go out as local broadcasts,
 * and a successful load or expansion also replaces the static current playlist. A CANCEL intent is
 * acted on at once in onStartCommand, flagging the running loader and expander.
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

public class Shoutcastradio_1594231301_e769c3ef23_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate; every broadcast method uses it, so they rely on onCreate having run first.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance; the load and expand broadcast methods
   * replace it, while SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Written on the main thread by a CANCEL intent and read by the worker thread during a job.
   */
  private volatile boolean cancelled;
  
  public Shoutcastradio_1594231301_e769c3ef23_PlaylistManager()
  {
    super("Shoutcastradio_1594231301_e769c3ef23_PlaylistManager");
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.";
  }
  
  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
   * limit is above zero, so the file is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String playlistName)
  {
    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1594231301_e769c3ef23_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", playlistName);
    
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the same preference file and key that saveStatus writes; before any status has been
   * saved it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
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
    // A running load is stopped, but a save in progress is left to finish
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService hands intents to onHandleIntent one by one on a single worker thread, so a
    // queued CANCEL would only run after the current job; handling it here reaches the job already
    // in progress.
    if ((intent != null) && 
      ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      long maxAgeMilliseconds;
      if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the filename is checked; each failure path below overwrites it.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
        
        // The default of 86400000 ms is 24 hours and applies only when the extra is absent;
        // createLoadIntent always supplies 0.
        maxAgeMilliseconds = intent.getLongExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // The status is set before broadcasting because broadcastError copies the current status
          // into the intent.
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Checked after loadPlaylist returns: a cancelled load leaves the playlist null and the
          // status LOADING, and this turns it into CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null) {
              showPlaylistLoadedBroadcast(filename, playlist);
            } else {
              // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              // It is ERROR_LOADING too when the loader reported an error without throwing.
              showPlaylistNotLoadedBroadcast(filename, this.status);
            }
          }
        }
      }
      else
      {
        int resId;
        if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // Kept in a local so the whole expansion works from one playlist even if the static
          // field is replaced meanwhile.
          Playlist sourcePlaylist = currentPlaylist;
          if (sourcePlaylist != null)
          {
            Playlist resultsPlaylist = null;
            String originalPlaylistId = sourcePlaylist.id;
            
            resId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            
            int titlesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            
            int descriptionsResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            
            int trackTypesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            
            String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
            
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveExpanded = (!"".equals(filename)) && 
              (intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (this.cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, sourcePlaylist.id);
            }
            else if (sourcePlaylist != null)
            {
              Resources resources = getResources();
              if (resources != null) {
                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                if (this.expander != null)
                {
                  String[] fileUrls = resources.getStringArray(resId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander activeExpander = this.expander;
                  // The expanded playlist takes its id, title, description, image, author and
                  // album from the source; only the tracks come from the four resource arrays.
                  activeExpander.description = sourcePlaylist.description;
                  activeExpander.imageUrl = sourcePlaylist.imageUrl;
                  activeExpander.author = sourcePlaylist.author;
                  activeExpander.album = sourcePlaylist.album;
                  resultsPlaylist = activeExpander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                }
              }
            }
            // Cancellation is tested first, so a cancelled expander is reported as cancelled even
            // when a result playlist was built.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, originalPlaylistId);
            }
            else if (resultsPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              
              // AudioService is told about the source playlist, not the expanded result.
              AudioService.onPlaylistExpanded(sourcePlaylist);
              
              showPlaylistExpandedBroadcast(resultsPlaylist);
              // Saving happens after the broadcast, so listeners hear of the expansion first; the
              // status then moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              if (saveExpanded) {
                savePlaylist(resultsPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, originalPlaylistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          
          String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
          // If there is no current playlist or the filename is null or empty, savePlaylist reports
          // ERROR_SAVING.
          savePlaylist(currentPlaylist, filename);
        }
        else
        {
          "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.action.CANCEL".equals(action);
        }
      }
    }
  }
  
  /**
   * Returns the loaded playlist only when the file loaded and is fresh enough; every other outcome
   * returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist playlist = null;
    // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
    // cancelled while load runs.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        long start = System.currentTimeMillis();
        this.loader.load(this, filename);
        
        // When cancelled or errored, playlist stays null. A cancelled load leaves the status as
        // LOADING, and a failed one sets ERROR_LOADING.
        boolean interrupted = (this.loader.isCancelled()) || (this.loader.isFailed());
        if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!interrupted)
        {
          // Age is measured from the time loading began. For example, start 10,000,000 and
          // timestamp 9,000,000 give an age of 1,000,000 ms, fresh under a 86,400,000 ms limit; a
          // timestamp later than start gives a negative age, which also counts as stale.
          long fileAge = start - this.loader.timestamp;
          if ((maxAgeMilliseconds > 0L) && (
            (fileAge < 0L) || (fileAge > maxAgeMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only this fresh path builds the playlist and notifies AudioService; a stale file is
            // reported without being handed on.
            playlist = this.loader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to be
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reports a failure through ERROR_SAVING and an error broadcast carrying the filename; success
   * sets SAVED and sends the saved broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean error = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field; onDestroy leaves a loader alone while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try
        {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
          error = true;
          e.printStackTrace();
        }
      }
    }
    else
    {
      error = true;
    }
    if (error)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Field and preference are updated together, so readStatus from other components agrees with
   * this instance.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(name, status.name());
        // commit writes synchronously, so the new status is in the preference file before the
        // caller moves on.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.ERROR");
    
    // LocalBroadcastManager matches intents against IntentFilters, and a filter matches only if it
    // lists every category on the intent, so receivers must include DEFAULT in their filters.
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void showPlaylistLoadedBroadcast(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      // The static playlist is replaced before the broadcast is sent, so receivers that call
      // getCurrentPlaylist see the new one.
      currentPlaylist = playlist;
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_SAVED");
    
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void showPlaylistExpandedBroadcast(Playlist expandedPlaylist)
  {
    if (expandedPlaylist != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      intent.addCategory("android.intent.category.DEFAULT");
      
      // As with loading, the current playlist becomes the expanded one before receivers are told.
      currentPlaylist = expandedPlaylist;
      intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void showPlaylistNotLoadedBroadcast(String filename, PlaylistStatus status)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231301_e769c3ef23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    
    intent.addCategory("android.intent.category.DEFAULT");
    
    // The status comes from the caller, which passes the one loadPlaylist left, such as STALE or
    // NOT_FOUND.
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
}
