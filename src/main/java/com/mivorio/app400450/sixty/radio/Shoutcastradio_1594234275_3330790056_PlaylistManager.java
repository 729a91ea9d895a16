/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each
 * step calls setStatus, which stores the status in a volatile field and in SharedPreferences, so
 * the static getStatus, isLoading, isExpanding and isSaving can read it from any context. The
 * static loadedPlaylist is shared state. LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it, so a LOAD or a setLoadedPlaylist call must come first. CANCEL is acted on in onStartCommand
 * on the main thread, which marks the current loader and expander as cancelled while the worker
 * checks those flags after its work.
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

public class Shoutcastradio_1594234275_3330790056_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix returns it to
     * outside code.
     */
    private static final String ACTION_PREFIX
        = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus writes the status and getStatus reads
     * it.
     */
    private static final String PREFS_NAME
        = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234275_3330790056.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Extra keys use this shorter prefix, not ACTION_PREFIX, so senders and receivers must use
     * these constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * This field is static, so it belongs to the class rather than one service instance. The
     * static accessors and later intents handled by this service all see the same playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand. Nothing in this class clears it, so later LOAD and
     * EXPAND intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Each load and save creates a new loader here, so onDestroy and onStartCommand can reach the
     * current one.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Shoutcastradio_1594234275_3330790056_PlaylistManager()
    {
        // The name passed to super is the name of the IntentService worker thread.
        super("Shoutcastradio_1594234275_3330790056_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcasts always find the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't kill the saving
        if (status != PlaylistStatus.SAVING)
        {
            if (storage != null && (storage.isPending() || storage.isRunning()))
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled even during SAVING.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent
        (
            ACTION_LOAD,
            null, context,
            Shoutcastradio_1594234275_3330790056_PlaylistManager.class
        );
        intent.putExtra(PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
        // maxAgeMilliSecs > 0. A saved copy of any age is accepted.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PLAYLIST_FILENAME);
            // Only intents without this extra get the one-day limit. Under it, a copy saved
            // 90,000,000 ms ago is STALE.
            long maxAgeMilliSecs = intent.getLongExtra
            (
                MAX_AGE_MILLISECS,
                86400000L // one day
            );
            // A null or empty filename fails before any loader is made, and the error broadcast
            // carries ERROR_LOADING.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null); 
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

            // Cancellation is checked after loading finishes, so a playlist that came back is
            // dropped and CANCELLED_LOADING is reported. loadPlaylist may already have notified
            // AudioService by then.
            if (cancelled
                || (storage != null && storage.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null); 
            }
            else if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that sends EXPAND or SAVE finds
                    // this playlist.
                    loadedPlaylist = playlist;
                    responseIntent.putExtra(PLAYLIST_FILENAME, filename);
                    responseIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            }
            else
            {
                // Receivers tell the cause apart by the STATUS extra: STALE, NOT_FOUND or
                // ERROR_LOADING, also when the loader failed without throwing.
                Intent responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(STATUS, status.name());
                responseIntent.putExtra(PLAYLIST_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static playlist from an earlier LOAD or setLoadedPlaylist.
            // Without one it reports ERROR_EXPANDING with neither filename nor id.
            Playlist parentPlaylist = loadedPlaylist;
            if (parentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The parent id is kept because loadedPlaylist is replaced once expansion succeeds,
            // and error broadcasts still need the id.
            String playlistId = parentPlaylist.id;

            // All four resource IDs must be supplied. A missing extra gives 0, and getStringArray
            // throws Resources.NotFoundException for 0.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PLAYLIST_FILENAME);
            // An empty filename turns saving off. A null filename passes this test because
            // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            
            Playlist playlist;
            // The service has been cancelled, so CANCELLED_EXPANDING is broadcast here. playlist
            // stays null, so the outcome checks below send a second error broadcast.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentPlaylist.id);
                playlist = null;
            }
            else if (parentPlaylist != null)
            {
                Resources res = getResources();
                if (res == null)
                {
                    playlist = null;
                }
                else
                {
                    // A new expander is made for each EXPAND and stored in the field, so CANCEL
                    // and onDestroy can reach it while addTracks runs.
                    expander = new Playlist.PlaylistExpander
                    (
                        parentPlaylist.id,
                        parentPlaylist.title
                    );
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander expandedPlaylist = expander;
                        // The parent's metadata is copied onto the expander before build(), so the
                        // expanded playlist keeps the parent's id, title, description, image,
                        // author and album.
                        expandedPlaylist.description = parentPlaylist.description;
                        expandedPlaylist.imageUrl = parentPlaylist.imageUrl;
                        expandedPlaylist.author = parentPlaylist.author;
                        expandedPlaylist.album = parentPlaylist.album;
                        playlist = expandedPlaylist.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else
                    {
                        playlist = null;
                    }
                }
            }
            else
            {
                playlist = null;
            }

            // The expander's cancel flag is checked before the result, so a cancel during
            // addTracks or build discards a playlist that was built.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId); 
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the parent playlist, not the expanded one.
                AudioService.onPlaylistExpanded(parentPlaylist);

                if (playlist != null)
                {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the parent, so a later SAVE writes the
                    // expanded tracks.
                    loadedPlaylist = playlist;
                    responseIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                if (saveAfterExpanding)
                {
                    // The save runs on this worker thread before the next queued intent, and its
                    // status (SAVED or ERROR_SAVING) replaces EXPANDED.
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId); 
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PLAYLIST_FILENAME);
            // SAVE writes whatever loadedPlaylist holds at this point. If it is null, the result
            // is ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // no action currently. If CANCEL is used then the service will
            // already be cancelled in onStartCommand.
        }
    }

    /**
     * Handles CANCEL right away, since onHandleIntent() only runs once the
     * current work is done.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives. The CANCEL is still passed
        // to super, so it is also queued and later reaches the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (storage != null)
            {
                // Unlike onDestroy, this marks the loader CANCELLED even while it is saving.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when stale, not found, failed, cancelled or on I/O error, with the status set
     * to match. After a silent cancel, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        PlaylistStatus loadError;

        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                // The time is read before load(), so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                // Skip it if loading was cancelled or failed
                if (!storage.isCancelled()
                    && !storage.isFailed())
                {
                    // A negative age means the saved timestamp is later than now, and that also
                    // counts as stale. Example: with a max of 86,400,000 and a timestamp
                    // 100,000,000 ms ago, the age exceeds the max, so the status is STALE and null
                    // is returned.
                    long loadedPlaylistAgeMilliSecs = now - storage.timestamp;
                    if (maxAgeMilliSecs > 0
                        && (loadedPlaylistAgeMilliSecs < 0
                            || loadedPlaylistAgeMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (storage.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                loadError = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(loadError);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, null filename or empty filename skips the loader and goes straight to
        // ERROR_SAVING.
        boolean fileError = playlist == null
            || filename == null || "".equals(filename);

        if (!fileError)
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist and replaces storage. With the status at
            // SAVING, onDestroy leaves it running.
            storage = new Playlist.PlaylistLoader(playlist);
            try
            {
                if (storage != null)
                {
                    storage.save(this, filename);
                    
                    // SAVED is set only after save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                fileError = true;
            }
        }
        if (fileError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); 
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the preferences, so broadcasts sent right after read the new
        // status. commit() writes synchronously, so getStatus in another component sees the new
        // value as soon as this returns.
        this.status = status;
        saveStatusToPrefs(PREFS_STATUS_KEY, status);
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Lets other code supply the playlist for EXPAND or SAVE without a LOAD.
        Shoutcastradio_1594234275_3330790056_PlaylistManager.loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored. setStatus stores only enum names, so
        // valueOf finds a matching constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
        (
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        if (prefs != null && (prefs.contains(PREFS_STATUS_KEY)))
        {
            status = PlaylistStatus.valueOf
            (
                prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING also counts as loading here, so isLoading is true for the whole of an expand.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // True only while EXPANDING. After an expand that saves, the status moves to SAVING, SAVED
        // or ERROR_SAVING.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING; // expanding may save.
    }

    /**
     * Every call in this class passes PREFS_STATUS_KEY as the key.
     */
    private void saveStatusToPrefs(String statusKey, PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(statusKey, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the only way receivers tell the kind of error apart, such as
        // ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING. Filename and id are added only when
        // they are non-null.
        intent.putExtra(STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, with no playlist id or status.
        intent.putExtra(PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
