/*
 * Runs as an Android service that keeps an in-memory map of cached audio items, keyed by the
 * serial that also serves as the download source URI, and drives separate worker services through
 * local broadcasts: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write cache files, and AudioCacheUpdater records a finished download into a cache file that is
 * no longer selected. Requests arrive as PlaylistLoader calls through the binder or as
 * onStartCommand actions, and each becomes a worker intent whose result broadcast one of four
 * inner receivers turns into map updates and AudioCache broadcasts. A static registry ties each
 * cache file name to its map, so switching files reuses maps already in memory. Running downloads
 * hold the service in the foreground through a counter, and the last one to finish triggers a save
 * when anything changed after the last confirmed save.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bound through ServiceBinder call the same download, delete and lookup operations that
 * onStartCommand reaches from intent actions.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Name of the cache file whose entries cacheMap holds. It stays empty until selectFile first
     * picks a file, and it is copied into every download and cancel intent so the downloader's
     * broadcasts can be matched back to the file that was current when they were requested.
     */
    private String currentFilename = "";

    /**
     * When non-empty after a save ends (saved, cancelled or error), the saver receiver starts the
     * loader for this file and clears it; startLoader also clears it when it starts that file
     * directly.
     */
    private String pendingFilename = "";
    /**
     * File whose load is in flight; startLoader refuses a second load of the same name, and the
     * loader receiver acts on cancel, not-found and error results only when they name this file.
     * onCreate sets it to empty, and equals on the initial null simply returns false.
     */
    private String loadingFilename;
    /**
     * Wall-clock millis of the last status change or completed load; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when the saver confirms that same
     * file, so a change stamped while the save runs still counts as unsaved.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose save is in flight; startSaver will not start a second save of this name until a
     * saver result clears it.
     */
    private String savingFilename;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads holding the service in the foreground; startForegroundNotification
     * raises it and finishForeground lowers it, clamping at zero.
     */
    private int foregroundCount;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Given to every AudioCacheMap the service uses, it turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose localized message names the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String serial, String file, boolean success) {
            if (success) {
                notifyDeleted(serial, file);
            } else {
                notifyErrorMessage(serial, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * Exists from construction so the accessors work at once; onCreate replaces it only if it is
     * null or AudioCacheMap.EMPTY, and onDestroy sets it to null, after which the accessors below
     * return their defaults.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * Registry of maps by cache file name, created on first registerMap. Being static, it outlives
     * one service instance, so a recreated service finds maps registered earlier in the same
     * process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Extra listener that statusListener forwards each status change to when it is non-null.
     */
    private PlaylistLoader.OnStatusChangeListener listener;
    /**
     * Installed on the current map. Stamping lastChangeTime here is what makes hasUnsavedChanges
     * true after any state change; the STATUS_CHANGE broadcast carries the state's enum name and
     * the serial.
     */
    private PlaylistLoader.OnStatusChangeListener statusListener = new PlaylistLoader.OnStatusChangeListener() {
        @Override
        public void onStatusChanged(String serial, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILE", serial);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null)
                listener.onStatusChanged(serial, status);
        }
    };
    /**
     * Serials queued or downloading through this service. The set is created on first add and
     * dropped again when it empties, and isPending treats a null set as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity passed to every AudioCacheMap created here: at construction, in onCreate and when
     * switchCache starts a fresh map.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each bind; because onUnbind
        // returns true, Android calls onRebind rather than onBind for clients that bind again
        // later.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * One builder on channel "audio_cache" is built lazily and reused, so the download start and
     * each progress update modify the same notification; setOnlyAlertOnce keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * Pairs with startForegroundNotification. Example: two downloads raise the count to 2; the
     * first result drops it to 1 and the notification stays; the second drops it to 0, starts a
     * save if anything changed and removes the notification. Clamping at zero absorbs extra calls,
     * such as a result for a serial tracked only from a DOWNLOADING broadcast.
     */
    private void finishForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * This and the lookup and setter wrappers that follow delegate to cacheMap and fall back to an
     * empty item, an empty string, false or no action once onDestroy has set the map to null.
     */
    @Override
    public CacheItem getItem(String serial) {
        if (cacheMap != null)
            return cacheMap.getItem(serial);
        return CacheItem.empty();
    }

    @Override
    public String getFilePath(String serial) {
        if (cacheMap != null)
            return cacheMap.getFilePath(serial);
        return "";
    }

    @Override
    public String getTempPath(String serial) {
        if (cacheMap != null)
            return cacheMap.getTempPath(serial);
        return "";
    }

    @Override
    public boolean isCached(String serial) {
        if (cacheMap != null)
            return cacheMap.isCached(serial);
        return false;
    }

    @Override
    public boolean hasItem(String serial) {
        if (cacheMap != null)
            return cacheMap.contains(serial);
        return false;
    }

    @Override
    public void setItemState(String serial, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(serial, state);
    }

    public void setItemProgress(String serial, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(serial, progress);
    }

    public void setItemProgressState(String serial, int progress, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgressAndState(serial, progress, state);
    }

    @Override
    public void setItemPinned(String serial, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setPinned(serial, pinned);
    }

    /**
     * Queue a download of the item without overwriting and without autoplay.
     */
    @Override
    public boolean downloadIfAbsent(String serial) {
        return download(serial, false, false, null);
    }

    /**
     * Queue a download of the item unless it is already pending or, when not overwriting, already cached.
     */
    @Override
    public boolean download(String serial, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Checked first, so repeating a request for a serial already tracked neither starts a
        // second FileDownloader nor raises foregroundCount again, and still reports success.
        if (isPending(serial))
            return true; // Already queued or in progress

        // A null or empty serial, or a map already cleared by onDestroy, falls through to return
        // false with nothing queued.
        if (cacheMap != null && serial != null && !serial.isEmpty()) {
            // The map's cached flag is trusted only when the file is still on disk; if the file is
            // gone, the request falls through and downloads it again even without overwrite.
            if (!overwrite && cacheMap.isCached(serial)) {
                String path = cacheMap.getFilePath(serial);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(serial, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(serial, path);
                    return true;
                }
            }

            // With storage unavailable the method returns false without touching the foreground
            // state.
            if (CacheSettings.isStorageAvailable()) {
                // Each successful request raises foregroundCount here and is tracked as pending
                // below, so the downloader's DOWNLOADED, CANCELLED or ERROR broadcast can lower it
                // again through finishForeground.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("") // Initially empty, will be filled in later after first progress received.
                        .build());
                // QUEUED fires statusListener, stamping lastChangeTime, and is one of the two
                // states in which cancelDownload will send a cancel.
                cacheMap.setState(serial, CacheItem.CacheState.QUEUED);
                // mkdirs makes sure the cache directory exists before the downloader writes into
                // it; the target path is stored in the map before being read back into TO_PATH.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String path = cacheMap.createFilePath(serial);
                cacheMap.setFilePath(serial, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", serial);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH", cacheMap.getFilePath(serial));
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", autoPlay);
                // Tags the request with the file that is current now; when the result arrives
                // after a switch to another file, FileDownloaderReceiver sees it as not current
                // and forwards it to AudioCacheUpdater for this file instead.
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);

                // Mime types the downloader must not accept
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.app400450.sixty.radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                if (autoPlayIntent != null)
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);

                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.OVERWRITE", overwrite);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TIMESTAMP", System.currentTimeMillis());
                // Tracked as pending once the downloader has been started; the result handlers
                // remove the serial again.
                startService(intent);
                trackPending(serial);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteItem(final String serial) {
        // Only items the map marks as cached are deleted; any failed check returns false with no
        // broadcast.
        if (cacheMap == null || serial == null || serial.isEmpty() || !CacheSettings.isStorageAvailable() || !cacheMap.isCached(serial))
            return false;

        // From here the method returns true even when the path is empty and nothing is done, and
        // deletion of an existing file finishes in the background, with its outcome reported later
        // as a DELETED or ERROR broadcast.
        final String path = cacheMap.getFilePath(serial);
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {

                // On success the pin is cleared and the state set to READY before DELETED is
                // broadcast; on failure the item keeps its pin and state.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setPinned(serial, false);
                            cacheMap.setState(serial, CacheItem.CacheState.READY);
                            notifyDeleted(serial, path);
                        } else {
                            notifyErrorMessage(serial, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                String[] params = new String[1];
                params[0] = path;
                task.execute(params);
            } else {
                // The file is already gone, so the map entry is reset the same way as after a
                // successful delete, without a broadcast.
                cacheMap.setPinned(serial, false);
                cacheMap.setState(serial, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public void cancelDownload(String serial) {
        // Cancel is sent only while the state is QUEUED or DOWNLOADING; the pending set is left
        // alone here because the downloader's CANCELLED broadcast sets the state, drops the serial
        // and releases the foreground.
        if (cacheMap != null && serial != null && !serial.isEmpty()) {
            CacheItem.CacheState state = cacheMap.getState(serial);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", serial);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    @Override
    public void selectFile(String filename) {
        // The name must be non-null; an empty name is ignored. Example: with "a" current,
        // selecting "b" registers the map under "a", starts a save of "a" and then switches to
        // "b", either reusing a map registered under "b" or starting an empty one and loading "b".
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;

                // Save pending changes to current file
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerMap(currentFilename, cacheMap);
                    saveToCache(currentFilename);
                } else {
                    // No current file yet, keep the entries of the current map
                    switchCache(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null after onDestroy, which makes switchCache start a
            // fresh map.
            switchCache(filename, false);
        }
    }

    /**
     * Asynchronously load another cache file and merge it into the current one,
     * unless it is the current file or was marked as not found before.
     *
     * @param filename
     */
    @Override
    public void loadInBackground(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // The "notfound_" flag is written by markNotFound, both when a merge load reports
                // the file missing and after mergeCache has deleted a merged file, so such a file
                // is not requested again while the flag is set.
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null)
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }

            // do not waste time or generate errors trying to load a previously not found file
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME", filename);
                // MERGE_AND_DELETE sends the result to mergeCache rather than switching files;
                // this load is not recorded in loadingFilename, so it can run alongside a normal
                // load.
                loaderIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the receivers are registered and before statusListener can fire, since both
        // use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A notification channel is required from Android O for the builder's "audio_cache"
        // channel id; low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);

        // Installed even on a map carried over from construction, so status changes made after
        // onCreate are broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once; its filter lists every result its worker can
        // broadcast, and all four handlers check the action themselves.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the in-flight name when the receiver is registered lets the first save
                // start.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so startLoader is not blocked by a name carried over from
                // earlier.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions map onto the same methods the binder exposes; START and SET_ITEM only start the
        // service and change nothing.
        String action = intent.getAction();

        if (action.equals("com.mivorio.app400450.sixty.radio.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.app400450.sixty.radio.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current file; when no file is current either,
            // startSaver ignores the empty name.
            String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless something changed after the start of
            // the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.mivorio.app400450.sixty.radio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
            // Same fallback to the current file; startLoader ignores an empty or null name and a
            // file already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.mivorio.app400450.sixty.radio.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT is optional; download accepts a null intent and only forwards a
            // non-null one.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");

            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY; // Do not restart the service after it is killed
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result arrives after this point; a save
        // started below runs in its own service, but its result is not seen here and does not
        // update lastSaveTime.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight save name before saveIfChanged keeps an unfinished save of
            // the same file from blocking the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save unsaved changes before terminating
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * A map already registered for the file is reused, and the current map is merged into it when
     * preferCurrent is set. Otherwise an empty map, or with preferCurrent the current one, is
     * registered and filled later by the loader.
     * currentFilename changes only after the map has been swapped.
     */
    private void switchCache(String filename, boolean preferCurrent) {
        // A registered map for the name wins over starting a new one and loading; only the first
        // branch starts the loader.
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // Switch to new empty map, unless the current one is preferred, and load cache file
            if (!preferCurrent)
                cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
            // Reinstalled in both cases, so a kept current map still broadcasts its changes.
            cacheMap.statusListener = statusListener;
            // Registered before the loader starts; when the loader reports LOADED for the current
            // file, switchCache runs again with preferCurrent and takes whatever map is registered
            // under the name then.
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Reuse the registered map, merging the current one into it if asked
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merges the current entries into the registered map; nothing is merged when both are
            // the same map.
            if (preferCurrent && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Null or empty names are ignored, and a null map removes the name's entry, so put and remove
     * on the ConcurrentHashMap never see a null key or value.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Handles a finished merge-and-delete load. Example: with "a" current holding X and "b" loaded
     * with Y, the current entries are merged into b's map, which becomes cacheMap under "a"; file
     * "b" is deleted, flagged not found and dropped from the registry. Returns false, changing
     * nothing, for an empty name, the current file or a name with no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
            return false;
        AudioCacheMap map = getMap(filename);
        if (map == null)
            return false;
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (map != cacheMap && cacheMap != null)
                map.merge(cacheMap);
            cacheMap = map;
            // The loaded map now holds the current file's entries, so it is registered under the
            // current name; registerMap ignores an empty current name.
            registerMap(currentFilename, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // cache file lives; the delete runs in the background and its result is ignored.
        File cacheFile = getFileStreamPath(filename);
        String path = cacheFile.getAbsolutePath();

        if (cacheFile.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                }
            });
            String[] params = new String[1];
            params[0] = path;
            task.execute(params);
        }
        // Flagging the merged file keeps loadInBackground from asking for it again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename);
        return true;
    }

    void startLoader(String filename) {
        // An empty name or the file already loading is skipped; loadingFilename is recorded before
        // the worker starts, so the result handlers can match it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    private void saveToCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips an empty name, a null map or the file already being saved. The intent carries only the
     * file name, so the map is registered under that name first, where getMap can find it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerMap(filename, cacheMap);
        saverIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service through ContextCompat, which from Android O requires the
        // started service to call startForeground soon after starting.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Static and given a Context so the loader receiver can call it with the outer service; apply
     * writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves only the current file; startSaver ignores the call when no file is selected or that
     * file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * True only if something changed after the start of the last confirmed save. For example, a
     * change at 1000 ms and a save started at 1200 ms give false once it is confirmed, and a
     * change at 1300 ms, made while it ran, gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * All notify methods send on the local broadcast manager with CATEGORY_DEFAULT; DELETED
     * carries the serial as FROM_URI and the deleted path as TO_PATH.
     */
    void notifyDeleted(String serial, String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", serial);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED follows both a normal load of the current file and a successful merge.
     */
    void notifyLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void notifyDownloaded(String serial, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", serial);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void notifyAlreadyInCache(String serial, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", serial);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void notifyCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE and no message, used when the worker reported no detail.
     */
    void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void notifyErrorMessage(String serial, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILE", serial);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns AudioCacheLoader results into map switches, merges and AudioCache broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A successful merge counts as a change, so the next saveIfChanged writes
                        // the merged entries into the current file.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Do not allow an unusually slow load of a non-current file from over-writing current file
                        switchCache(filename, true);
                        // The deferred load for this file is no longer needed once it has arrived.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                // Cancels for a file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so loadInBackground stops asking
                // for it; no error is broadcast for background merges.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only a failing load of the file in
                // flight is reported.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Turns AudioCacheSaver results into save bookkeeping; a result naming a file other than
     * savingFilename is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Track latest save so unchanged caches are not saved again
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoader clears pendingFilename itself only when it starts the load;
                        // the explicit clear covers the case where that file was already loading
                        // and startLoader skipped it.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so its changes still count
                    // as unsaved.
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged and still releases the
                    // deferred load.
                    notifyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every call raises the count and posts under the same id, so concurrent downloads share one
     * notification that progress updates overwrite.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    boolean isPending(String serial) {
        // False for a null serial or when no downloads are tracked.
        return pendingDownloads != null && serial != null && pendingDownloads.contains(serial);
    }

    private void removePendingDownload(String serial) {
        if (pendingDownloads != null) {
            // The set is dropped when empty, which trackPending and isPending both allow for.
            pendingDownloads.remove(serial);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Adding a serial that is already present leaves the set unchanged.
     */
    private void trackPending(String serial) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(serial);
    }

    /**
     * Last path segment after '/' or, if there is none, after '\\'. Example:
     * "/cache/audio/song.mp3" gives "song.mp3", "song.mp3" stays as is, and null gives "".
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null)
            return "";
        int pos = filePath.lastIndexOf('/');
        if (pos < 0)
            pos = filePath.lastIndexOf('\\');
        if (pos >= 0)
            filePath = filePath.substring(pos + 1);
        return filePath;
    }

    /**
     * Turns FileDownloader broadcasts into item states, pending and foreground bookkeeping and
     * AudioCache broadcasts; a result counts as belonging here when it was requested for the
     * current file or its serial is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the download was requested for the currently selected cache file
            String audioCacheFilename = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra, or one requested before a file switch, counts as not
            // current.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrent || cacheMap.contains(fromUri)))
                    return;
                String toPath = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH");
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Tracks the serial as pending without raising foregroundCount, so a later result
                // for it lowers a count it did not raise; finishForeground clamps that at zero.
                trackPending(fromUri);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if ("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrent || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH");
                    // A downloaded item is pinned when it is marked DOWNLOADED.
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the download is still
                                // recorded and broadcast.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before removePendingDownload, which would make isPending false.
                    boolean finish = isCurrent || isPending(fromUri);
                    removePendingDownload(fromUri);
                    notifyDownloaded(fromUri, toPath);
                    if (finish)
                        finishForeground();
                } else if (isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishForeground();
                }

                // Results requested for another file are forwarded to AudioCacheUpdater to be
                // recorded in that file, even when the serial also sits in the current map;
                // sendSetDownloaded does nothing when the filename, serial or path is missing.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH");
                    sendSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                }

            }

            if ("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrent || cacheMap.contains(fromUri)))
                    return;
                // With TOTAL_BYTES and PROGRESS_BYTES missing, both default to 0, and
                // setProgress(0, 0, false) shows no progress bar.
                long progressBytes = intent.getLongExtra("com.mivorio.app400450.sixty.radio.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.app400450.sixty.radio.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.TO_PATH");
                String filename = "";
                if (toPath != null)
                    filename = fileNameOf(toPath);

                // setProgress takes int values, so the byte counts are narrowed here.
                int progressInt = (int) progressBytes;
                int totalInt = (int) totalBytes;
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress(totalInt, progressInt, false)
                        .build();
                // Posting under the foreground notification's id updates that notification in
                // place, showing the target file name and progress.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // The state is set only for results belonging here; the foreground is released for
                // current results and for serials still tracked as pending.
                if (isCurrent || cacheMap.contains(fromUri))
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishForeground();
                }
            }

            if ("com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.contains(fromUri))
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                // A worker message is passed on with the serial; without one the generic error
                // broadcast is sent.
                String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.app400450.sixty.radio.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else
                    notifyError();
                if (isCurrent || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishForeground();
                }
            }

        }
    }

    /**
     * Copies every extra of the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT, then
     * sets the target cache file, KEY and PATH; started as a foreground service like the saver.
     */
    private void sendSetDownloaded(String audioCacheFilename, String fromUri, String toPath, Intent fileDownloaderBroadcastIntent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
            return;
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (fileDownloaderBroadcastIntent != null)
            intent.putExtras(fileDownloaderBroadcastIntent.getExtras());
        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.KEY", fromUri);
        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by sendSetDownloaded. The
     * DOWNLOADED handler has already removed the serials it forwards, so the pending branches here
     * apply only if a DOWNLOADING broadcast tracked the serial again in between.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String serial = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.KEY");
                if (serial == null || serial.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.PATH");
                // The autoplay extras are read from the updater's broadcast.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPending(serial)) {
                    removePendingDownload(serial);
                    notifyDownloaded(serial, path);
                    finishForeground();
                } else {
                    // DOWNLOADED is broadcast whether or not the serial is still pending; only the
                    // foreground bookkeeping differs.
                    notifyDownloaded(serial, path);
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String serial = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.KEY");
                // Cancelled or failed updates only release a serial still pending, with no
                // broadcast.
                if (serial != null && serial.length() > 0 && isPending(serial)) {
                    removePendingDownload(serial);
                    finishForeground();
                }
            } else if ("com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String serial = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.KEY");
                if (serial != null && serial.length() > 0 && isPending(serial)) {
                    removePendingDownload(serial);
                    finishForeground();
                }
            }
        }
    }

}
