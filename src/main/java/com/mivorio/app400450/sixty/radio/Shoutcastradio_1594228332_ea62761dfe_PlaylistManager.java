/*
 * Runs in the background to load a saved playlist file, expand the loaded playlist into its full
 * track list from string-array resources, and save playlists, handling one queued request at a
 * time on the service's worker thread. Each step records a PlaylistStatus through setStatus, which
 * keeps it in a field and in private SharedPreferences so other components can poll it through the
 * static readStatus helpers. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name, and the latest loaded or expanded playlist is kept in a static
 * field that callers read back. Expanding and saving work on that shared playlist, so a load or
 * setSharedPlaylist call must come first. A cancel request is caught in onStartCommand, which sets
 * a flag and cancels whichever loader or expander the volatile fields hold.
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

public class Shoutcastradio_1594228332_ea62761dfe_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built by appending to this prefix, while the extra keys below
     * are written out in full instead.
     */
    public static String getPrefix() { return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228332_ea62761dfe.PlaylistManager."; }

    public Shoutcastradio_1594228332_ea62761dfe_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Shoutcastradio_1594228332_ea62761dfe_PlaylistManager");
    }

    // Actions this service can perform.
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcasts the service sends.
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Keys to extra information we pass with Intents.
    private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";

    // Static function for creating an Intent that asks the service to load
    // a playlist file.
    static Intent createLoadIntent(Context context, String playlistFile) {
        // The intent names this class explicitly, and it sets the max age to 0L, which turns off
        // the stale check in loadPlaylist because that check needs a positive age; without the
        // extra, onHandleIntent would use its 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Shoutcastradio_1594228332_ea62761dfe_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Current status of the service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // For sending local broadcasts about our status.
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is young enough; every other path returns null with STALE, NOT_FOUND or ERROR_LOADING
     * recorded. The loader is stored in the playlistFile field first so that onStartCommand and
     * onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Create an object that will load the playlist file.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return playlist;

        try {
            // The time is taken before the file is read, so the age is measured against when the
            // request started, not when reading ended.
            long nowMilliseconds = System.currentTimeMillis();

            // Read the header of the playlist file if it exists.
            playlistFile.load(this, filename);
            // When the loader is cancelled, this returns null without changing the status, so the
            // caller reports whatever status was last set. A failed loader sets ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                // If the saved file is older than the allowed maximum age,
                // report it as stale.
                long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;
                // With maxAge 86,400,000 (24 hours) and a file stamped 25 hours ago, age is
                // 90,000,000, which is greater than the limit, so the result is STALE; a timestamp
                // in the future gives a negative age and is also STALE. A maxAge of 0 skips the
                // test.
                if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Load the playlist items from the file.
                playlist = playlistFile.getPlaylist(this);

                // Report that the playlist is fresh and hand it to the AudioService.
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // ++++++++++++++++++++++++++++++++
    // IntentService implementation
    // ++++++++++++++++++++++++++++++++

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any work starts, so isLoadingOrExpanding reports true for
            // the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The 24-hour default only applies when the extra is missing; createLoadIntent always
            // sends 0.
            final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);   // 24 hours as default
            // A missing or empty filename fails at once; when it is null, the error broadcast
            // carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Try to load the playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // If loading was cancelled by a subsequent call to
            // onStartCommand(...), then report that the load was cancelled
            // and do no more.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                // A cancel takes precedence, so any playlist that loadPlaylist returned before the
                // cancel landed is thrown away.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast goes out, so receivers can fetch
                    // it with getSharedPlaylist when it arrives.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The status name tells receivers why nothing loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding builds on the playlist left by an earlier load or by setSharedPlaylist.
            final Playlist initialPlaylist = sharedPlaylist;
            if (initialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each id defaults to 0 when its extra is absent, yet all four are passed to
            // getStringArray below without a check, so callers need to supply valid string-array
            // ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveAfterExpanding = false;
            // Save-after-expanding is only read when the filename is not empty; a null filename
            // gets past this test, and savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlist = null;
            // The id is kept separately so that the error broadcasts below can still name the
            // playlist.
            final String playlistId = initialPlaylist.id;

            // A cancel that arrived before the build starts skips the resource reads altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylist.id);
            } else if (initialPlaylist == null) {
                playlist = null;
            } else {
                Resources resources = getResources();
                if (resources != null) {

                    // Create an expander that builds the full playlist from
                    // the resource arrays.
                    this.playlistBuilder = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                    if (playlistBuilder != null) {

                        // The four arrays are handed to addTracks in this order: files, titles,
                        // descriptions, track types.
                        String[] resFiles = resources.getStringArray(filesResId);
                        String[] resTitles = resources.getStringArray(titlesResId);
                        String[] resDescriptions = resources.getStringArray(descriptionsResId);
                        String[] resTrackTypes = resources.getStringArray(trackTypesResId);

                        // The expander is built from only the id and title, so the remaining
                        // metadata is copied over from the loaded playlist.
                        playlistBuilder.author = initialPlaylist.author;
                        playlistBuilder.imageUrl = initialPlaylist.imageUrl;
                        playlistBuilder.album = initialPlaylist.album;
                        playlistBuilder.description = initialPlaylist.description;

                        playlist = playlistBuilder.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                    }
                }
            }

            // If expanding was cancelled by a subsequent call to
            // onStartCommand(...), then report that the expansion was cancelled
            // and do no more.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // AudioService is notified with the playlist as it was loaded, while the broadcast
                // and sharedPlaylist carry the expanded result.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the AudioService that the playlist has been expanded.
                AudioService.onPlaylistExpanded(initialPlaylist);

                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the shared playlist means a later SAVE request writes the expanded
                    // version.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // savePlaylist records its own statuses and sends its own broadcast, so after
                    // expanding and saving the stored status ends as SAVED or ERROR_SAVING, not
                    // EXPANDED.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever the shared playlist holds at this moment; if it is null,
            // savePlaylist reports ERROR_SAVING.
            final Playlist initialPlaylist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(initialPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand(...).
        }
    }

    /**
     * Wraps the playlist in a loader and writes it out. On success the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast; a bad argument or an IOException gives ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The writer is kept in playlistFile, but onDestroy leaves it alone while the status is
        // SAVING, so stopping the service does not cut off a save in progress.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
            return;

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;

    // Objects for doing the work of loading the items from the playlist file
    // or building the playlist from the resources.
    // Keeping them as fields lets onStartCommand(...) and onDestroy()
    // cancel their work.
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper depends on this manager, so it has to be set here before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request. The CANCEL intent is
        // still passed to super and later reaches onHandleIntent, where it does nothing.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // Cancel any loader or expander regardless of its current state.
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            // Asks the service to stop, which leads to onDestroy and its own cancellation of work
            // still in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is running or pending is cancelled, and not while the status is
        // SAVING, so a save in progress finishes.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    // ++++++++++++++++++++++++++++++++
    // Static helper methods
    // ++++++++++++++++++++++++++++++++

    private static Playlist sharedPlaylist;

    /**
     * The shared playlist is static, so it outlives each instance of the service and can be read
     * without binding to it.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets a caller supply the playlist for an expand or save without loading a file first.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * These checks read the stored status, not the instance field, so they work from any component
     * given a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus activityStatus = readStatus(context);
        return activityStatus == PlaylistStatus.LOADING ||
                activityStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus activityStatus = readStatus(context);
        return activityStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus activityStatus = readStatus(context);
        return activityStatus == PlaylistStatus.SAVING ||
                activityStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException for a stored name that PlaylistStatus does not define.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus activityStatus =  PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228332_ea62761dfe.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            activityStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return activityStatus;
    }

    /**
     * The field and the stored copy are changed together. broadcastError reads the field, so
     * setStatus has to come before each error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus item) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228332_ea62761dfe.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(key, item.name());
        // commit writes synchronously, so readStatus sees the new value before the next step or
        // broadcast happens.
        editor.commit();
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
