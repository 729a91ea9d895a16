/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread. It
 * reports each outcome through local broadcasts and records a status both in a field and in
 * private shared preferences. onHandleIntent dispatches by action: load reads a file through
 * Playlist.PlaylistLoader and checks its age; expand builds a playlist from four string-array
 * resources plus the static current playlist; save writes the current playlist to a file. A
 * successful load or expand replaces the static currentPlaylist, and expand and save read it. A
 * cancel intent is handled in onStartCommand, on the main thread, so it can flag work that is
 * already running.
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

public class Shoutcastradio_1594234352_271b5526c7_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it and set its state on the main thread,
     * while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance; the static getter and setter let other
     * classes supply the playlist that a later expand or save works on.
     */
    private static Playlist currentPlaylist;
    /**
     * Once a cancel intent sets this, nothing shown clears it. Every later load or expand handled
     * by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelled;
    private static final String PREFS_PACKAGE_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234352_271b5526c7.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String EMPTY_STRING = "";
    /**
     * Mirrors the value last written by setStatus. broadcastError reads it, so callers must set
     * the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive
     * ages. An intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594234352_271b5526c7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. On success it sets FRESH and hands the playlist to AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the loader was cancelled, the status is left unchanged; if it failed, it becomes
                // ERROR_LOADING. Null is returned and onHandleIntent decides what to report.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative age, which also counts as stale.
                    long age = now - playlistFile.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only reached when loading succeeded and the age passed, so FRESH always
                    // accompanies a non-null result here.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status. This catch must come before the
                // IOException one because FileNotFoundException is a subclass of it.
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;

            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, returning UNKNOWN when none is stored. It
     * works from any ContextWrapper, without a service instance.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                stat = PlaylistStatus.valueOf(statusName);
            }
        }
        return stat;
    }

    public static String getPrefix()
    {
        return PREFS_PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it sets ERROR_SAVING and sends
     * an error broadcast whose filename may be null. On success the status moves from SAVING to
     * SAVED before the saved broadcast goes out.
     */
    private void savePlaylist(Playlist plist, String filename)
    {
        if ((plist != null) && (filename != null) && (! EMPTY_STRING.equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(plist);
            if (playlistFile != null)
            {
                try{
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together, so the static is* helpers agree with
     * broadcasts sent after this call.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;
        putStoredStatus(PREFS_STATUS, stat);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStoredStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored by the time setStatus
                // returns; on the worker thread this blocking is acceptable.
                editor.commit();
            }
        }
    }

    /**
     * The three helpers below judge only the stored status, so they see whatever state the service
     * left behind, even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = readStoredStatus(context);
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = readStoredStatus(context);
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Always carries the current status. The filename and playlist id extras are added only when
     * non-null, so receivers must expect either one to be absent.
     */
    private void broadcastError(String filename, String trId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (trId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, trId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Shoutcastradio_1594234352_271b5526c7_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Shoutcastradio_1594234352_271b5526c7_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast method uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone so a file write is not interrupted. Pending or running
        // loads and expansions are cancelled.
        PlaylistStatus currentStatus = status;
        if (currentStatus != PlaylistStatus.SAVING)
        {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so an empty or missing filename
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day
                final long defaultMaxAge = 86400000L;
                // The one-day default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
                if ((filename != null) && (! "".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel takes precedence even
                    // when a playlist was loaded.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent bcintent = new Intent();
                            bcintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on success, giving later expand and save intents the
                            // playlist they read.
                            currentPlaylist = playlist;
                            bcintent.putExtra(EXTRA_FILENAME, filename);
                            bcintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcintent);
                        }
                    }
                    else
                    {
                        Intent bcintent = new Intent();
                        bcintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING (also when the loader
                        // failed on its own).
                        bcintent.putExtra(EXTRA_STATUS, status.name());
                        bcintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcintent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set before checking for a current playlist, so a missing playlist
                // still passes through EXPANDING before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = Shoutcastradio_1594234352_271b5526c7_PlaylistManager.currentPlaylist;
                if (pl != null)
                {
                    Playlist playlist = null;
                    String trId = pl.id;
                    // Each of these four extras must name a string-array resource; the default 0
                    // names none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it, and the status ends as ERROR_SAVING.
                    boolean saveAfterExpanding = (! EMPTY_STRING.equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if (pl != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // The new playlist keeps the current playlist's id, title,
                            // description, image, author and album. Its tracks come from the four
                            // parallel resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (playlistExpander != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = pl.description;
                                playlistExpander.imageUrl = pl.imageUrl;
                                playlistExpander.author = pl.author;
                                playlistExpander.album = pl.album;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during building is noticed only here, after
                    // build returns, so the built playlist is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, trId);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives pl, the playlist as it was before expansion, while
                        // the expanded one becomes current just below.
                        AudioService.onPlaylistExpanded(pl);
                        if (playlist != null)
                        {
                            Intent bcintent = new Intent();
                            bcintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1594234352_271b5526c7_PlaylistManager.currentPlaylist = playlist;
                            bcintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcintent);
                        }

                        // The save runs only after the expanded broadcast. Its result, SAVED or
                        // ERROR_SAVING, overwrites EXPANDED in the stored status.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, trId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = Shoutcastradio_1594234352_271b5526c7_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }

    }
}
