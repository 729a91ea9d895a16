/*
 * Runs playlist load, expand and save jobs as an IntentService, reports each outcome through
 * LocalBroadcastManager, and records a PlaylistStatus both in a field and in SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age, EXPAND builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. A resulting Playlist
 * never travels inside an intent; it is kept in the static currentPlaylist, which EXPAND and SAVE
 * also read, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is caught in
 * onStartCommand on the main thread and stops the working loader or expander through volatile
 * fields.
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
import java.util.concurrent.TimeUnit;

/**
 * IntentService runs intents one at a time on a worker thread. Progress is also stored in
 * SharedPreferences, so the static helpers can read it from any ContextWrapper.
 */
public class Shoutcastradio_1594226973_d335e792e8_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the status; getPrefix appends a dot to it.
     */
    public static final String PREFS_FILENAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager";

    /**
     * Request actions. LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
     * on in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.action.SAVE";

    /**
     * Local broadcast actions sent when a job ends; every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226973_d335e792e8.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by requests and broadcasts; EXTRA_STATUS and EXTRA_PLAYLIST_ID appear only
     * on outgoing broadcasts.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Key under which putStatus stores the status name.
     */
    static final String PREF_STATUS = "STATUS";

    /**
     * This is static so receivers of the LOADED and EXPANDED broadcasts can fetch the playlist.
     * The intents carry only the filename and id.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel whichever one
     * is working. Each load and each save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each service instance, while the stored pref can still hold the value
     * left by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds an explicit intent for this service class that carries the LOAD action and the
     * filename.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594226973_d335e792e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any saved copy is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(0));

        return intent;
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returned without an IOException, with the status already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist left by the last successful LOAD or EXPAND, or by setCurrentPlaylist.
     * It stays null until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name is no longer a PlaylistStatus constant, so renaming constants breaks reading
     * earlier prefs.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        // contains() guards against a missing key, so the getString default is never what valueOf
        // receives.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(status);
        }

        return returnStatus;
    }

    /**
     * These helpers read the stored pref rather than the field, so they work without a reference
     * to the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
    	/*
    	 * Note that here we return true for EXPANDING as well as LOADING.
    	 */
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is included because an EXPAND request with EXTRA_SAVE_AFTER_EXPANDING goes on to
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFS_FILENAME + '.';
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made right afterwards sees
                // the new value. Every caller runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load finished, was neither cancelled nor failed, and passed
     * the age check; in every other case it returns null and the status records why. A successful
     * load also notifies AudioService through onPlaylistLoaded before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // The new loader is stored in the volatile field before load starts, so a CANCEL that
        // arrives during load can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here and returns null, so the LOADING status set
                // by the caller stays; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must lie in [0,
                    // maxAge], and a timestamp later than now counts as STALE. For example, with
                    // maxAge 86400000 (one day), a file written 25 hours earlier gives age
                    // 90000000, so the status is STALE and null is returned.
                    if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
                        // getPlaylist is called only after the age check has passed, so a STALE
                        // file is never turned into a playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
     * that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            // SAVING is set again here, so after an expansion the status moves from EXPANDED to
            // SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader, which also replaces the loader that a CANCEL or
            // onDestroy would look at.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            }
        }

        // Invalid input and a failed write both end here, so each failure sends exactly one error
        // broadcast with status ERROR_SAVING.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts and onDestroy. The pref copy serves getStatus for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first and then the pref, so a broadcast built right after uses the
        // same value that getStatus returns.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    public Shoutcastradio_1594226973_d335e792e8_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Shoutcastradio_1594226973_d335e792e8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, and every broadcast goes
        // through this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Otherwise a running load or save is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the status unchanged.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, saved playlists up to one day old are accepted.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                // A missing or empty filename skips loading and reports ERROR_LOADING. The error
                // broadcast then carries no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // cancelled is never reset in this instance, so after a cancel every later
                    // load here is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //set the playlist statically; receivers can get it with getCurrentPlaylist()
                            currentPlaylist = playlist;
                            //broadcast only filename and playlistId
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            // The id lets a receiver confirm that getCurrentPlaylist returns the
                            // playlist this broadcast is about.
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why the load failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the current playlist is checked, so a missing playlist
                // still moves from EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Shoutcastradio_1594226973_d335e792e8_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Kept aside so that the cancel and error broadcasts below can name the
                    // playlist even when expansion produced nothing.
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    Resources res = null;

                    // A missing id stays 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras are required.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received earlier in this instance skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays are read here and passed to addTracks in this
                                // order: files, titles, descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // The source playlist's description, image URL, author and album
                                // are copied onto the expander before any tracks are added.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                // While expand runs, onStartCommand can cancel this expander
                                // through the volatile field.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast, so receivers that call
                        // getStatus see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //set the playlist statically; receivers can get it with getCurrentPlaylist()
                            currentPlaylist = expandedPlaylist;
                            //broadcast only the playlistId
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(outIntent);
                        }

                        // Status moves on to SAVING, then to SAVED or ERROR_SAVING, only after the
                        // EXPANDED intent has been handed over.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // A null result with no cancel is reported as ERROR_EXPANDING together
                        // with the playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist, the error broadcast carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // On invalid input, savePlaylist goes straight from this SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist returns at this moment, which is the result of
                // the last LOAD or EXPAND or of setCurrentPlaylist.
                savePlaylist(Shoutcastradio_1594226973_d335e792e8_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is acted on here, on the main thread, because onHandleIntent takes intents
            // one at a time and would only see this one after the current work. stopSelf() then
            // ends the service, and onDestroy cancels whatever is still running.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is set before the workers are stopped, so a LOAD that finishes right
                // afterwards still reports CANCELLED_LOADING.
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by setting its state directly, the same way onDestroy
                    // does.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
