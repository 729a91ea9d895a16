/*
 * Loads, expands and saves one playlist on the IntentService worker thread and keeps the latest
 * result in a static field that outlives each service instance. Every step goes through setStatus,
 * which writes the state both to a volatile field and to a private SharedPreferences file under
 * key "STATUS", so the static readers (isLoading, isExpanding, isSavingOrExpanding) can poll
 * progress from other components. Results leave as local broadcasts carrying the filename, the
 * playlist id or the status name. LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds
 * a larger playlist from four string-array resources through Playlist.PlaylistExpander, and SAVE
 * writes currentPlaylist. Cancellation arrives through onStartCommand and is checked by the worker
 * after each long step.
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

public class Shoutcastradio_1594229441_cc85328d38_PlaylistManager
    extends IntentService
{

    /**
     * Each broadcast also adds the DEFAULT category, and IntentFilter matching needs every
     * category of an intent to be in the filter, so receivers must list that category as well as
     * one of these actions.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts; callers building intents by
     * hand must use these exact strings.
     */
    private static final String PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    private static final String STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
    /**
     * Static so it survives the service stopping once its queue is empty; EXPAND starts from it,
     * SAVE writes it, and LOAD and EXPAND replace it before broadcasting.
     */
    private static Playlist currentPlaylist;
    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread and polls them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy read by broadcastError and the NOT_LOADED broadcast; setStatus keeps it equal
     * to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand for CANCEL; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Shoutcastradio_1594229441_cc85328d38_PlaylistManager()
    {
        super("Shoutcastradio_1594229441_cc85328d38_PlaylistManager");
    }

    /**
     * MAX_AGE of 0 switches off the age check in loadPlaylist, which needs maxAgeMS above zero, so
     * any saved file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.LOAD",
                null, context, Shoutcastradio_1594229441_cc85328d38_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when loading fails, is cancelled or the cache is stale. A cancelled load leaves
     * the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
            try
            {
                // Taken before load runs, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: maxAgeMS 86400000 and a timestamp 90000000 ms before now give age
                    // 90000000, which is above the limit, so the status is STALE and null is
                    // returned.
                    long age = now - loader.timestamp;
                    // a positive maxAgeMS rejects cached playlists that are older (or dated in the future)
                    if(maxAgeMS > 0L && (age < 0L || age > maxAgeMS))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // cancellation and before it sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else
                if(loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the file that saveStatusToPrefs writes; with no stored key it returns UNKNOWN, and a
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefsName()
    {
        return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that a later SAVE writes or an EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader stored in the field, and onDestroy leaves that loader
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(IOException io)
                {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is current before the caller goes on
     * to broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusToPrefs("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so readers see isLoading true during both LOAD and EXPAND.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    /**
     * The broadcaster must exist before onHandleIntent sends anything; IntentService delivers
     * intents only after onCreate returns.
     */
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs after the queue is empty or after stopSelf; any loader or expander still running or
     * pending is marked cancelled so the worker's checks stop reporting success, except a loader
     * doing a save.
     */
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = com.mivorio.app400450.sixty.radio.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so readers briefly see loading
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMS = intent.getLongExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation wins over a result: a playlist loaded just before CANCEL
                    // arrived is discarded and reported as CANCELLED_LOADING, although
                    // AudioService may already have been told of it.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before sending, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME, filename);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else
                    {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells
                        // the receiver which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else
            if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                if(current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String playlistId = current.id;
                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // after a successful expansion.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist playlist = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Carries the playlist's details over to the expanded playlist.
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.album = current.album;
                                // The resource arrays and the copied details feed the builder, and
                                // build() returns the new playlist that replaces current.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, since CANCEL can mark the expander while addTracks is
                    // running.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives current, the playlist as it was before expansion,
                        // while currentPlaylist and the broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(current);
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else
            if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else
            if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.CANCEL".equals(action))
                ; // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so a
     * CANCEL takes effect while a LOAD or EXPAND is still running instead of waiting behind it.
     * super still queues the CANCEL intent, and onHandleIntent ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229441_cc85328d38.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = com.mivorio.app400450.sixty.radio.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
