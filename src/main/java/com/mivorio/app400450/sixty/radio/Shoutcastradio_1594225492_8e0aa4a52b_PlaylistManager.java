/*
 * Loads, expands and saves a playlist on a background worker thread. It reports progress as a
 * PlaylistStatus that is kept in SharedPreferences, and reports results as local broadcasts. LOAD
 * reads a file through a PlaylistLoader, EXPAND builds a larger playlist from string-array
 * resources on top of the loaded one, and SAVE writes the loaded playlist to a file. The loaded
 * playlist is a static field, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or
 * setLoadedPlaylist. CANCEL is caught in onStartCommand on the main thread, where it sets flags
 * that the worker checks between steps.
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

public class Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager extends IntentService
{

    /**
     * Stays null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so callers can ask from any component without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        // Reads the status once so that both comparisons test the same value.
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * the value is above 0. An intent without this extra gets the nonzero default read in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.LOAD", null, context, com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. Stored values come from saveStatus
     * writing name(), so valueOf gets them back as the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return playliststatus;
    }

    /**
     * Carries the current status so that receivers can tell which operation failed. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String s, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", s);
        if(playlistId != null)
            intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relies on broadcastManager having been set in onCreate.
     */
    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for stale, missing or unreadable files, after setting the matching status. It
     * also returns null when the loader is cancelled (status unchanged) or failed (ERROR_LOADING)
     * after load.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
        // while load is running on the worker thread.
        storage = new Playlist.PlaylistLoader();
        if(storage != null)
        {
            try
            {
                // The time is taken before load, so age becomes the file's age, e.g. now 10,000
                // and timestamp 4,000 gives 6,000, which is rejected when l is 5,000.
                long age = System.currentTimeMillis();
                storage.load(this, s);
                // A cancelled loader sets no status here, so the status stays LOADING and null is
                // returned.
                if(!storage.isCancelled() && !storage.isFailed())
                {
                    age -= storage.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(l > 0L && (age < 0L || age > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                if(storage.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        // Uses the same preferences file as getStatus, so what is written here is what the static
        // helpers read.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(s, playliststatus.name());
                // commit writes synchronously, so a getStatus call that starts after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING with an error broadcast.
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving also goes through the storage field, and onDestroy leaves it alone while the
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if(storage == null)
                return;
            try
            {
                if(false)
                {
                    throw (IOException) null;
                }
                storage.save(this, s);
                // On success the method returns here, so the error handling below runs only for
                // rejected input or an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(s);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // Keeps the in-memory status, which the broadcasts read, in step with the persisted copy,
        // which other components read.
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name in this class starts with this prefix, while the extra
        // keys use a different one.
        return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.";
    }

    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast helper has a
        // manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A running or pending load is cancelled when the service is destroyed, but a save is
        // allowed to finish.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and handles one queued intent at a time, in arrival
     * order.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
            // The default is used only when the extra is missing. Intents from createLoadIntent
            // always carry 0.
            long l = intent.getLongExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A null or empty filename ends as ERROR_LOADING with an error broadcast, and nothing
            // is read.
            if(filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, l);
                // Cancellation is checked only after loadPlaylist returns. A cancelled load
                // therefore becomes CANCELLED_LOADING, even if a playlist was read.
                if(!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is set before the broadcast goes out, so a receiver
                            // that calls getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else
                    {
                        // A null result is reported here with its status: STALE, NOT_FOUND,
                        // or ERROR_LOADING (also when the loader failed without throwing).
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else
        if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is loaded at this moment. Without one, the
            // result is ERROR_EXPANDING with no id in the broadcast.
            Playlist currentPlaylist = loadedPlaylist;
            if(currentPlaylist != null)
            {
                String playlistId = currentPlaylist.id;
                // The four resource ids default to 0, which is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException if an extra were missing.
                int filesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                boolean flag;
                Playlist expandedPlaylist;
                // A null filename passes this test, so the save flag is still read. savePlaylist
                // then rejects the null name with ERROR_SAVING.
                if(!"".equals(filename))
                    flag = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                else
                    flag = false;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                } else
                if(currentPlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander is kept in a field so that CANCEL and onDestroy can stop it
                        // while addTracks is running.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        Playlist builtPlaylist = null;
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's author, image URL, description and album so
                            // the expanded playlist keeps them.
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.description = currentPlaylist.description;
                            expander.album = currentPlaylist.album;
                            // The four arrays are passed in the same order they were read: files,
                            // titles, descriptions, track types.
                            builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        expandedPlaylist = builtPlaylist;
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // Cancellation is checked before the null result, so a cancelled expansion is
                // reported as CANCELLED_EXPANDING and not as an error.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);
                if(expandedPlaylist != null)
                {
                    intent = new Intent();
                    intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the loaded one, so a later SAVE or
                    // getLoadedPlaylist uses it.
                    loadedPlaylist = expandedPlaylist;
                    intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // Saving starts only after the expansion has succeeded and PLAYLIST_EXPANDED has
                // been sent.
                if(flag)
                {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else
        if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again once its input passes the checks. Setting it here
            // also covers the case where it fails at once with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    /**
     * Runs on the main thread, so a CANCEL can arrive while onHandleIntent is busy with an earlier
     * intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String s;
        if(intent != null)
        {
            s = intent.getAction();
            // Cancelling is handled here so it takes effect while another intent is being processed
            if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.CANCEL".equals(s))
            {
                // This flag is never reset, so every later intent handled by this instance takes
                // its cancelled path.
                cancelled = true;
                if(storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels again whatever is still running or
                // pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super. onHandleIntent has no branch for it, so
        // there it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of the
     * static accessors.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy. The same holds for expander, cancelled and status.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast, so it must hold the outcome of
     * the step that just ran.
     */
    private volatile PlaylistStatus status;

    public Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager()
    {
        // The name is passed to super, and status starts at UNKNOWN so that status.name() never
        // meets a null before the first setStatus.
        super("Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
}
