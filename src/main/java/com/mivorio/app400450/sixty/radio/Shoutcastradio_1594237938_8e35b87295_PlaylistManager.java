/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in the status field and in private
 * SharedPreferences, so the static readStatus helpers can report progress to code outside the
 * service. Results go out as local broadcasts. Loaded or expanded playlists replace the static
 * currentPlaylist, which later EXPAND and SAVE intents read. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander, and the worker
 * checks those flags after its step returns.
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

public class Shoutcastradio_1594237938_8e35b87295_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance of the service and by outside callers through the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the current load or save and is replaced by each one. onStartCommand and
     * onDestroy read it on the main thread to cancel it, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class. It stays true for the rest of
     * this service instance, so a LOAD still in the queue ends as CANCELLED_LOADING and an EXPAND
     * skips building.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets the max age to 0, which turns off the age check in loadPlaylist, so a playlist of any
     * age loads. The one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1594237938_8e35b87295_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also counts in isSavingOrExpanding, so an expansion
     * reports true from both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field before committing the name synchronously, so a broadcast sent right after,
     * or a readStatus call, sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Shoutcastradio_1594237938_8e35b87295_PlaylistManager() {
        super("Shoutcastradio_1594237938_8e35b87295_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and it passed the
     * age check; every other path returns null. Most of those paths record why (STALE,
     * ERROR_LOADING, NOT_FOUND). A cancelled load leaves the status at LOADING, and onHandleIntent
     * then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // Taken before load runs, so elapsed is measured from the start of the load.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long elapsed = currentTime - this.loader.timestamp;
                    // Skipped when maxAgeMillis is 0 or less. Example with the one-day limit
                    // 86400000: a timestamp 3600000 ms old gives elapsed 3600000, which is FRESH.
                    // A timestamp 90000000 ms old is STALE, and so is a timestamp later than now,
                    // because it gives a negative elapsed.
                    if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        status = PlaylistStatus.FRESH;
                        playlist = this.loader.getPlaylist(this);
                        setStatus(status);
                        // AudioService hears only about fresh playlists, and it hears before
                        // onHandleIntent sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                    return playlist;
                }

                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the two catch blocks, since both try paths return.
            setStatus(status);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty name skips straight to ERROR_SAVING, and an IOException
     * from save also falls through to it. Success broadcasts PLAYLIST_SAVED. Failure broadcasts
     * ERROR with the file name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before the loader is swapped, because onDestroy does not cancel a
            // loader while the status is SAVING, so the write is left running.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Cancels a pending or running load (but not a save) and an active expansion before the base
     * class shuts down.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order. Each branch sets its
     * in-progress status first, so readStatus reports LOADING, EXPANDING or SAVING while the work
     * runs.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String fileName;
            long maxAge;
            Playlist playlist;
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, used only when the intent carries no max-age extra.
                maxAge = intent.getLongExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = this.loadPlaylist(fileName, maxAge);
                    // Checked after loading, so a CANCEL that arrives mid-load wins over any
                    // result, even a fresh playlist already passed to AudioService.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }

                        return;
                    }

                    // The STATUS extra tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                // A null or empty file name is rejected before any loader is created.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Works from the playlist left by an earlier LOAD or by setCurrentPlaylist.
                // Without one, the branch ends in ERROR_EXPANDING with neither a file name nor an
                // id.
                Playlist source = currentPlaylist;
                playlist = null;
                String playlistId;
                if (source != null) {
                    playlistId = source.id;
                    // A missing resource-id extra defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so all
                    // four ids must be supplied.
                    int filesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String expandedFileName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                    // Save-after-expand is on only when the extra is true and the name is not
                    // empty. A null name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(expandedFileName) && intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding)) {
                        saveAfterExpanding = true;
                    }

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL that arrives during
                            // addTracks or build can reach it.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // carry the source playlist's settings over to the expanded one
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.album = source.album;
                                expander.description = source.description;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander while it was building overrides any
                    // playlist it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist changes before the broadcast. The
                            // save that follows writes this expanded playlist, not the source.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, expandedFileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                fileName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlistToSave, fileName);
                return;
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }

    }

    /**
     * Uses the same preferences file that readStatus reads. The boolean result of commit is not
     * checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued. This is how a
     * CANCEL reaches work already running on the worker. After the flags are set and stopSelf is
     * called, the base call still queues the CANCEL intent, and onHandleIntent ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is whatever this.status holds now, so callers set the failure status before calling
     * this. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594237938_8e35b87295.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
}
