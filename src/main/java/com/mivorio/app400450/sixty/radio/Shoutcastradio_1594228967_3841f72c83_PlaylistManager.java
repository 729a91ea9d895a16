/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to a private SharedPreferences file, so static helpers such as getStatus and
 * isLoading can read progress without a service instance. The playlist that was loaded or expanded
 * last is held in a static field, which expand and save requests work from. This means a load must
 * succeed before an expand or a save has anything to act on. Cancel requests are caught in
 * onStartCommand on the main thread and reach the running work through volatile flags and the
 * current loader or expander.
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

/**
 * IntentService to load a local playlist on a background thread.
 * <p>
 * Context methods {@link #isLoading(android.content.ContextWrapper)} and {@link #getStatus(android.content.ContextWrapper)}
 * can be used to assess the current status of the manager. Its progress/state is cached in a private
 * SharedPreferences file.
 */
public class Shoutcastradio_1594228967_3841f72c83_PlaylistManager extends IntentService {

    // Public broadcast intent actions
    public static final String ACTION_PLAYLIST_LOADED       = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Each action string is the shared prefix plus a suffix, and receivers match on the full
     * string; so changing getPrefix renames every action at once.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED   = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED     = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED        = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR                 = getPrefix() + "broadcast.ERROR";

    // Public intents
    public static final String ACTION_LOAD      = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND    = getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL    = getPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE      = getPrefix() + "action.SAVE";

    // Extras
    public static final String EXTRA_FILENAME                   = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID               = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                     = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Names the private preferences file that holds the single "STATUS" key written by setStatus
     * and read by getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; it is set only by the two success
     * broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last persisted status; it is read by onDestroy and copied into the EXTRA_STATUS
     * of outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, which is why it is
     * volatile; the shown code never sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * All action constants are built from this string at class initialisation.
     */
    static public String getPrefix() {
        return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228967_3841f72c83.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any load that does not fail
     * or get cancelled is accepted, however old the file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594228967_3841f72c83_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Constructor
     */
    public Shoutcastradio_1594228967_3841f72c83_PlaylistManager() {
        super("Shoutcastradio_1594228967_3841f72c83_PlaylistManager");
    }

    /**
     * Return the status stored in the local SharedPreferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored key, or no preferences object, the answer is UNKNOWN. If a stored name
        // matches no enum constant, valueOf throws IllegalArgumentException, so renaming a
        // constant affects values written earlier.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String myStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(myStatus);
        }
        return status;
    }

    /**
     * Returns true if the PlaylistManager is currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the PlaylistManager is currently saving a playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        // EXPANDING also counts as saving here, so this returns true both while an expand runs and
        // while a save runs.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whatever playlist was most recently loaded or expanded, if any.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a load that is pending or running is marked
        // cancelled. The expander below is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, so a null one does nothing.
        if (intent == null) return;

        final String action = intent.getAction();

        Resources res;
        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {

            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

            // A missing or empty filename is reported as ERROR_LOADING without touching the
            // loader. The error broadcast then has no filename extra when it was null.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over any result. A cancel request, a cancelled loader or a
                // cancelled leftover expander all turn the outcome into CANCELLED_LOADING, even if
                // a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {

                    if (playlist != null) {

                        // Broadcast playlist_loaded
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {

                        // Broadcast playlist_not_loaded
                        Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status was left by loadPlaylist: STALE for an old file, NOT_FOUND
                        // for a missing one, or ERROR_LOADING for a failed read. Receivers tell
                        // these apart through this extra.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean shouldSave = false;
            String savedPlaylistFilename = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load or expand. Without one, the request
            // ends at once with ERROR_EXPANDING and an error that carries no filename or id.
            if (currentPlaylist != null) {

                playlistId = currentPlaylist.id;
                // Each of the four resource ids defaults to 0. Resources.getStringArray throws for
                // an id that names no array, so callers must supply all four.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one passes this check, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                shouldSave = !("".equals(savedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;

                // Part One -- expand the playlist
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (currentPlaylist != null) {

                    res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.album = currentPlaylist.album;
                            // The expander copies the playlist's id, title and metadata and
                            // appends the four parallel arrays as tracks. build() then produces
                            // the new playlist, and a null result is handled below as an expansion
                            // error.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander is checked again because it can be cancelled from onStartCommand or
                // onDestroy while addTracks runs.
                if (expander != null && expander.isCancelled()) {

                    // Expansion was canceled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {

                    if (playlist != null) {

                        // Expansion was successful
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(playlist);

                        // Optional Step -- save the expanded playlist
                        if (shouldSave) {
                            // Saving runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            savePlaylist(playlist, savedPlaylistFilename);
                        }

                    } else {

                        // General expansion error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else {

                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {

            String filename = null;

            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. With none, or with no filename, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // IntentService queues intents and runs them one after another, so a cancel handled in
        // onHandleIntent would wait until the current job ends. Handling it here, before queuing,
        // lets it reach the running loader or expander. The intent is still queued afterwards and
        // does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // The new loader is stored in the field before load() starts, so onStartCommand and
        // onDestroy can cancel this particular load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load() runs, so the age measures from when the request
                // started, not from when the file was read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves playlist null and the status unchanged; one with an error
                // but no exception sets ERROR_LOADING.
                if (!loader.isCancelled() && ! loader.isFailed()) {
                    long lastModifiedAge = now - loader.timestamp;
                    // maxAge <= 0 disables the check; otherwise a timestamp in the future gives
                    // a negative age and counts as stale.
                    if (maxAge <= 0 || lastModifiedAge >= 0 && lastModifiedAge <= maxAge) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about each fresh playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later onDestroy checks this save loader; the
            // SAVING status set just above keeps that check from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // One exit handles all failures: a null playlist, a null or empty filename, and an
        // IOException from save all end in ERROR_SAVING with an error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences are updated together, so getStatus from another component
     * agrees with the status placed in broadcasts.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        String key = "STATUS";
        saveStatus(key, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit() writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            Intent result = new Intent();

            result.setAction(ACTION_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before the broadcast is sent, so a receiver that
            // calls getCurrentPlaylist sees the new playlist.
            setCurrentPlaylist(playlist);

            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            Intent result = new Intent();

            result.setAction(ACTION_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);

            // After expansion, the expanded playlist replaces the loaded one as the current
            // playlist, which a later ACTION_SAVE then writes.
            setCurrentPlaylist(playlist);

            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent result = new Intent();

        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(result);
    }

    private void broadcastError(String filename, String plid) {

        Intent error = new Intent();

        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read from the field, so every caller calls setStatus first; the extra then
        // names the specific failure, such as CANCELLED_EXPANDING or ERROR_SAVING.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (plid != null) error.putExtra(EXTRA_PLAYLIST_ID, plid);

        broadcaster.sendBroadcast(error);
    }
}
