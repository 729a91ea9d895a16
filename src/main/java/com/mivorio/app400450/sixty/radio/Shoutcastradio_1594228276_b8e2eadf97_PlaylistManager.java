/*
 * Runs playlist work on the IntentService worker thread. Load intents read a locally cached
 * playlist and check its age, expand intents build a larger playlist from the current one plus
 * string-array resources, and save intents write the current playlist to a file. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * getStatus and isExpanding-style helpers can report progress from any context. Results go out as
 * local broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist that
 * later expand and save intents read. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the service and cancels the active loader or expander.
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

public class Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager extends IntentService
{
  // Intent Extra keys use a shorter prefix than actions and broadcasts.
  private static final String EXTRA_PREFIX                  =
    "com.mivorio.app400450.sixty.radio.PlaylistManager.";

  // Intent Extra keys.
  private static final String EXTRA_KEY_FILES_RES_ID        =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_KEY_TITLES_RES_ID       =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_KEY_TRACK_TYPES_RES_ID  =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_KEY_FILENAME            =
    EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_KEY_PLAYLIST_ID         =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_KEY_MAX_AGE_MILLISECS   =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Carries the status name in error and not-loaded broadcasts, so receivers can tell why the work
   * did not succeed.
   */
  public static final String EXTRA_KEY_STATUS               =
    EXTRA_PREFIX + "extra.STATUS";
  
  // Intent Actions.
  private static final String ACTION_LOAD                   =
    getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND                 =
    getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE                   =
    getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL                 =
    getActionPrefix() + "action.CANCEL";
  
  // Broadcasts.
  public static final String BROADCAST_PLAYLIST_LOADED      =
    getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  =
    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED    =
    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED      =
    getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR               =
    getActionPrefix() + "broadcast.ERROR";
  
  private static final String TAG                 = "Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager";
  
  /**
   * Strips the trailing dot from the action prefix: lastIndexOf('.') finds its final character, so
   * the name ends in "PlaylistManager" rather than "PlaylistManager."; the static getStatus and
   * the instance saveStatus both use this name, which is how they see the same value.
   */
  private static final String PREFERENCES_NAME    = getActionPrefix().
                                                    substring(0,
                                                    getActionPrefix().
                                                    lastIndexOf('.'));
  
  private static final String PREF_KEY_STATUS     = "STATUS";
  
  // One day.
  private static final long   DEFAULT_MAX_AGE     = 86400000L;

  /**
   * Static, so it is shared across service instances and with static callers; it is set after a
   * successful load or expand, and expand and save intents read it, reporting an error while it is
   * null.
   */
  private static Playlist currentPlaylist         = null;
  
  // Status.
  private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
   * onHandleIntent uses it on the worker thread; savePlaylist also replaces it with a loader that
   * wraps the playlist to save.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Volatile for the same reason as loader: a cancel intent or onDestroy cancels it from the main
   * thread while an expand runs.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel intent in onStartCommand and never cleared in this class; load checks it
   * after its work, expand before building.
   */
  private volatile boolean cancelled;
  
  /**
   * Obtained in onCreate, which the service lifecycle runs before any onHandleIntent call that
   * sends a broadcast.
   */
  private LocalBroadcastManager broadcaster;
  
  
  public Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(TAG);
  }

  /**
   * @param fileName
   *          Plain text filename of locallly cached playlist.
   * @return Intent with Action load.
   */
  static Intent createLoadIntent(
    Context context,
    String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.class);
    
    intent.putExtra(EXTRA_KEY_FILENAME, fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
    // accepted.
    intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }

  /**
   * @param fileName
   *          Filename of locally cached playlist.
   */
  private Playlist loadPlaylist(
    String fileName,
    long maxAgeMillis)
  {
    Playlist newPlaylist = null;
    
    // Each call gets a new loader; onStartCommand or onDestroy can mark it cancelled while load()
    // runs.
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      try
      {
        // Load local cached copy.
        long loadTime = System.currentTimeMillis();
        loader.load(this, fileName);
        
        // On cancel, the status is left as the caller set it; on loader error it becomes
        // ERROR_LOADING. Either way null is returned.
        if (!(loader.isCancelled() || loader.isFailed()))
        {
          // Make sure the local cache is not too old.
          long age = loadTime - loader.timestamp;
          // A maxAgeMillis of 0 or less skips the check. With the one-day default of 86400000 and
          // a timestamp 90000000 ms before loadTime, age exceeds the limit and the copy is STALE.
          // A timestamp later than loadTime gives a negative age and is also STALE. STALE returns
          // null, so the caller sends PLAYLIST_NOT_LOADED carrying that status.
          if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only a copy that passes the age check is handed to AudioService and returned.
            newPlaylist = loader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
      
            AudioService.onPlaylistLoaded(newPlaylist);
          }
        }
        else if (!loader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // No local copy of the playlist.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // Other I/O failures become ERROR_LOADING; the null result makes the caller report it
        // through PLAYLIST_NOT_LOADED.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
      
    return newPlaylist;
  }

  /**
   * @return Last status stored in the shared preferences.
   */
  static PlaylistStatus getStatus(
    ContextWrapper context)
  {
    // Defaults to UNKNOWN when nothing has been stored yet; saveStatus stores status.name(), which
    // valueOf turns back into the enum.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    
    if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.
        getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  /**
   * All action and broadcast names and, through PREFERENCES_NAME, the preferences file name derive
   * from this string, so changing it renames all of them.
   */
  public static String getActionPrefix() {
      return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(
    Playlist playlistToUse,
    String fileName)
  {
    // Null or empty inputs fail without touching any file. broadcastError reads the status field,
    // so the status must be set before the broadcast.
    if ((playlistToUse == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field while status is SAVING keeps onDestroy from cancelling this
      // loader.
      loader = new Playlist.PlaylistLoader(playlistToUse);
      if (loader != null)
      {
        try
        {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }
  
  /**
   * Each status change goes both to the volatile field and to preferences; commit() writes
   * synchronously, so a static getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    saveStatus(PREF_KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent broadcastIntent = new Intent();
    
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
    
    // Local broadcasts reach only receivers registered with LocalBroadcastManager in this process.
    broadcaster.sendBroadcast(broadcastIntent);
  }


  private void saveStatus(
    String key,
    PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(
    String fileName,
    String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status names the reason, for example ERROR_SAVING or CANCELLED_LOADING.
    broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
    
    // Extras are added only when known: an expand error sends at most the playlist id, and a load
    // or save error only the filename.
    if (fileName != null)
    {
      broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
    }
    
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
    }
    
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  
  /**
   * This helper and the two below read the persisted status rather than the field, so they work
   * from any context, with or without a running service instance.
   */
  static boolean isExpanding(
    ContextWrapper context)
  {
    boolean isExpanding = false;
    
    PlaylistStatus currentStatus = getStatus(context);
    if (currentStatus == PlaylistStatus.EXPANDING)
    {
      isExpanding = true;
    }
    
    return isExpanding;
  }  


  static boolean isLoadingOrExpanding(
    ContextWrapper context)
  {
    boolean isLoadingOrExpanding = false;
    
    PlaylistStatus currentStatus = getStatus(context);
    if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING)
    {
      isLoadingOrExpanding = true;
    }
    
    return isLoadingOrExpanding;
  }


  static boolean isSavingOrExpanding(
    ContextWrapper context)
  {
    boolean isSavingOrExpanding = false;
    
    PlaylistStatus currentStatus = getStatus(context);
    if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING)
    {
      isSavingOrExpanding = true;
    }
    
    return isSavingOrExpanding;
  }


  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  
  @Override
  public void onDestroy()
  {
    // Stop the loader, but not while it is saving.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      // Marks the loader's state CANCELLED, the same step a cancel intent takes in onStartCommand.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread one intent at a time in arrival order, so within one
    // service instance load, expand and save never overlap.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before any check, so isLoadingOrExpanding reports true for the whole
        // time this intent runs.
        setStatus(PlaylistStatus.LOADING);
        
        String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
        // A missing extra falls back to one day; createLoadIntent sets 0.
        long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE);
        
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist newPlaylist = loadPlaylist(fileName, maxAge);
            
          // Cancellation wins over a result: even if a playlist came back, a cancel that arrived
          // during the load sends the error broadcast and the playlist is not made current.
          if (cancelled || (loader != null && loader.isCancelled()) || 
                           (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (newPlaylist != null)
          {
            // Notify completion.
            if (newPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast is sent, so receivers that call
              // getCurrentPlaylist see the new playlist.
              setCurrentPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, newPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Holds whatever status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // The base for expansion is the playlist kept by the last successful load or expand.
        Playlist playlistToUse = currentPlaylist;
        String id = null;
        
        int fileArrayId = 0;
        int titleArrayId = 0;
        int descriptionArrayId = 0;
        int typeArrayId = 0;
        String fileName = null;
        boolean saveAfterExpanding = false;
        
        Playlist newPlaylist = null;
        
        if (playlistToUse == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          id = playlistToUse.id;
          
          // Each resource id defaults to 0 when its extra is missing.
          fileArrayId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
          titleArrayId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
          descriptionArrayId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
          typeArrayId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
          fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
          // Needs the extra set to true and a filename other than "". A null filename passes this
          // test and savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpanding = !("".equals(fileName)) &&
            intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false); 
          
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToUse.id);
          }
          else if (playlistToUse != null)
          {
            Resources resources = getResources();
            
            if (resources != null)
            {
              // Id and title come from the current playlist, and the four metadata fields below
              // are copied over, so the expanded playlist keeps them.
              expander = new Playlist.PlaylistExpander(playlistToUse.id, playlistToUse.title);
              
              if (expander != null)
              {
                // The four arrays are passed to addTracks in the order files, titles, descriptions
                // and types.
                String[] files = resources.getStringArray(fileArrayId);
                String[] titles = resources.getStringArray(titleArrayId);
                String[] descriptions = resources.getStringArray(descriptionArrayId);
                String[] types = resources.getStringArray(typeArrayId);
                expander.album = playlistToUse.album;
                expander.description = playlistToUse.description;
                expander.author = playlistToUse.author;
                expander.imageUrl = playlistToUse.imageUrl;
              
                newPlaylist = expander
                  .addTracks(files, titles, descriptions, types)
                  .build();
              }
            }
          }
          
          // Checked before the result, so a cancel during building reports CANCELLED_EXPANDING
          // even when build() returned a playlist.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(playlistToUse);
            
            // Notify completion.
            if (newPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, newPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            // Saving follows the expanded broadcast and uses the new playlist, so the status moves
            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(newPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Save always writes the playlist kept by the last load or expand; the intent supplies
        // only the filename.
        Playlist playlistToUse = currentPlaylist;
        String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
        savePlaylist(playlistToUse, fileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand().
      }
    }
  }

  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, before IntentService queues it. Handling
    // cancel here lets it reach a load or expand that is still running, instead of waiting behind
    // it in the queue.
    if ((intent != null)  && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
    
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null)
      {
        expander.cancel();
      }
      
      // Stop the service.
      stopSelf();
    }
    
    // The cancel intent is still passed on to IntentService, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
