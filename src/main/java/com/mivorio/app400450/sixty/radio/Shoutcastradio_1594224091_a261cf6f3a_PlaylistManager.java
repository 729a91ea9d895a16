/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can query progress through the
 * static helpers without the service. A static current playlist links the actions: a load sets it,
 * an expand reads it and replaces it with the expanded one, and a save writes it out. A cancel
 * intent is handled in onStartCommand, which flags the running loader or expander, and each action
 * checks those flags after its work finishes.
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

public class Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager
  extends IntentService {
  /**
   * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a stored
   * playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename){
Intent intent = new Intent(ACTION_LOAD,null,context,Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class);
intent.putExtra(EXTRA_FILENAME,filename);
intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
return intent;
  }
  /**
   * These four fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander builder;
private volatile boolean cancelled;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static, so it outlives the service instance; it is replaced after each successful load or
 * expand.
 */
private static Playlist currentPlaylist;
private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
 */
private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60*60*1000;
public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
private android.support.v4.content.LocalBroadcastManager broadcastManager;
/**
 * Returns null when the file is missing, loading fails, the load is cancelled or the data is
 * stale; the status set here records which case occurred. Example: with the default age limit, a
 * playlist whose timestamp is 90,000,000 ms old, or lies in the future, is marked STALE.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis){
Playlist playlist = null;

loader = new Playlist.PlaylistLoader();
if(loader == null){
  return playlist;
}
try{
  // The time is taken before loading, so the age is measured from when the load began.
  long currentTimeMillis = System.currentTimeMillis();

  loader.load(this,filename);
  if(!loader.isCancelled()&&!loader.isFailed()){

    long playlistAgeMillis = currentTimeMillis - loader.timestamp;

    if(maxAgeMillis > 0 &&
      (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)){
      setStatus(PlaylistStatus.STALE);
    }else{
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told about the playlist before onHandleIntent broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
    }
  }else if(loader.isFailed()){
    setStatus(PlaylistStatus.ERROR_LOADING);
  }
}catch(FileNotFoundException e){
  setStatus(PlaylistStatus.NOT_FOUND);
}catch(IOException e){
  e.printStackTrace();
  setStatus(PlaylistStatus.ERROR_LOADING);
}
return playlist;
  }
  public static String getActionPrefix(){
return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.";
  }
  /**
   * A null or empty filename, or no playlist, gives ERROR_SAVING. Otherwise the loader field is
   * replaced with one wrapping the playlist, so a cancel arriving during the save reaches this
   * loader.
   */
  private void savePlaylist(Playlist playlist, String filename){
if(playlist == null || filename == null || "".equals(filename)){
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename,null);
}else{
  setStatus(PlaylistStatus.SAVING);
  loader = new Playlist.PlaylistLoader(playlist);
  if(loader == null){
    return;
  }
  try{
    loader.save(this,filename);
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(filename);
  }catch(IOException e){
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }
}
  }
  /**
   * Keeps the field and the stored "STATUS" value in step; commit writes synchronously, so
   * getStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status){
this.status = status;
saveStatus("STATUS",status);
  }
  private void saveStatus(String key, PlaylistStatus status){
SharedPreferences sharedPreferences =
  getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager",Context.MODE_PRIVATE);
if(sharedPreferences == null){
  return;
}
SharedPreferences.Editor editor = sharedPreferences.edit();
if(editor == null){
  return;
}
editor.putString(key,status.name());
editor.commit();
  }
  private void broadcastPlaylistSaved(String filename){
Intent broadcast = new Intent();

broadcast.setAction(BROADCAST_PLAYLIST_SAVED); 
broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
broadcast.putExtra(EXTRA_FILENAME,filename);
broadcastManager.sendBroadcast(broadcast);
  }
  /**
   * The current status travels as the error reason; the filename and playlist id extras are added
   * only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId){
Intent broadcast = new Intent();

broadcast.setAction(BROADCAST_ERROR); 
broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
broadcast.putExtra(EXTRA_STATUS,status.name());
if(filename != null){
  broadcast.putExtra(EXTRA_FILENAME,filename);
}
if(playlistId != null){
  broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
}
broadcastManager.sendBroadcast(broadcast);
  }
  /**
   * Returns UNKNOWN when no status has been stored yet; a stored name that matches no enum
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context){
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences sharedPreferences =
  context.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager",Context.MODE_PRIVATE);
if(sharedPreferences == null || !sharedPreferences.contains("STATUS")){
  return status;
}
return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
  PlaylistStatus.UNKNOWN.name()));
  }
  static Playlist getCurrentPlaylist(){
return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist playlist){
currentPlaylist = playlist;
  }
  static boolean isExpanding(ContextWrapper context){
return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context){
PlaylistStatus status = getStatus(context);
return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context){
PlaylistStatus status = getStatus(context);
return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  @Override
  public void onCreate(){
super.onCreate();
broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  /**
   * A loader is not marked cancelled while the status is SAVING; a running or pending expander is
   * always cancelled.
   */
  @Override
  public void onDestroy(){
if(status != PlaylistStatus.SAVING){
  if(loader != null && (loader.isRunning() || loader.isPending())){
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
}
if(builder != null && (builder.isRunning() || builder.isPending())){
  builder.cancel();
}
super.onDestroy();
  }
  /**
   * The name passed to IntentService names its worker thread.
   */
  public Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager(){
    super("Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager");
  }
  @Override
  protected void onHandleIntent(Intent intent){
if(intent != null){
  String action = intent.getAction();
  Playlist playlist;
  if(ACTION_LOAD.equals(action)){
    // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
      DEFAULT_MAX_AGE_MILLISECS);
    if(filename == null || "".equals(filename)){
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename,null);
    }else{
      playlist = loadPlaylist(filename,maxAgeMillis);
      // Cancellation is checked after the load returns; any of the service flag, a cancelled
      // loader or a cancelled expander reports CANCELLED_LOADING instead of a result.
      if(cancelled || loader != null && loader.isCancelled() ||
        builder != null && builder.isCancelled()){
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename,null);
      }else{
        if(playlist != null){
          if(playlist != null){
            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_PLAYLIST_LOADED); 
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME,filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }else{
          // A null result that was not cancelled carries the status set by loadPlaylist, such as
          // STALE or NOT_FOUND, so receivers can tell why nothing loaded.
          Intent broadcast = new Intent();

          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
          broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS,status.name());
          broadcast.putExtra(EXTRA_FILENAME,filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
    }
  }else if(ACTION_EXPAND.equals(action)){
    setStatus(PlaylistStatus.EXPANDING);
    Playlist sourcePlaylist = getCurrentPlaylist();
    if(sourcePlaylist != null){
      String playlistId = sourcePlaylist.id;
      Resources resources;
      int filesResId;
      int titlesResId;
      int descriptionsResId;
      int trackTypesResId;
      String filename;
      boolean saveAfterExpanding;

      // Resource ids missing from the intent default to 0.
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns off saving after expansion; a null filename does not, and
      // savePlaylist then reports ERROR_SAVING.
      saveAfterExpanding = "".equals(filename) ? false :
        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
      if(cancelled){
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null,sourcePlaylist.id);
        playlist = null;
      }else if(sourcePlaylist != null){
        resources = getResources();
        if(resources != null){
          String[] files;
          String[] titles;
          String[] descriptions;
          String[] trackTypes;

          // Stored in the builder field so that a cancel arriving through onStartCommand can reach
          // it while tracks are being added.
          builder = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
          if(builder != null){
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = builder;
            // The expanded playlist keeps the source playlist's details.
            expander.description = sourcePlaylist.description;
            expander.author = sourcePlaylist.author;
            expander.imageUrl = sourcePlaylist.imageUrl;
            expander.album = sourcePlaylist.album;
            // The four string arrays are handed to addTracks in this order: files, titles,
            // descriptions, track types.
            playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
          }else{
            playlist = null;
          }
        }else{
          playlist = null;
        }
      }else{
        playlist = null;
      }
      // Cancellation of the expander takes precedence over a built playlist.
      if(builder != null && builder.isCancelled()){
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null,playlistId);
      }else if(playlist != null){
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the source playlist before the current playlist is replaced by the
        // expanded one.
        AudioService.onPlaylistExpanded(sourcePlaylist);
        if(playlist != null){
          Intent broadcast = new Intent();

          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED); 
          broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        if(saveAfterExpanding){
          // Saves the newly expanded playlist, which is also now the current one.
          savePlaylist(playlist,filename);
        }
      }else{
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,playlistId);
      }
    }else{
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null,null);
    }
  }else if(ACTION_SAVE.equals(action)){
    setStatus(PlaylistStatus.SAVING);
    // Saves whatever playlist is current; with none set, savePlaylist reports ERROR_SAVING.
    savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
  }else if(ACTION_CANCEL.equals(action)){
    // cancelling is handled in onStartCommand
  }
}
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
// onStartCommand runs on the main thread as soon as the intent arrives, while the worker thread
// may still be busy with an earlier intent, so the flags set here affect work already in progress.
// The cancel intent is still passed to super and queued, and onHandleIntent does nothing with it.
if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
  cancelled = true;
  if(loader != null){
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if(builder != null){
    builder.cancel();
  }
  stopSelf();
}
return super.onStartCommand(intent,flags,startId);
  }
}
