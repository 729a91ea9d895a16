/*
 * Handles one request per worker-thread call. It takes the cache map registered for the named
 * file; failing that it reads the map from the file, or starts an empty one when the file does not
 * exist. It then marks the key's download and writes the map back. Using the registered map when
 * there is one means its listeners hear the changes, and the file receives what the live map
 * holds.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records a download that finished for a cache file that is no
 * longer current: marks KEY as downloaded at PATH in that file's map (the registered one, else the
 * one read from the file) and writes the file. Answers SAVED or ERROR carrying the request's
 * extras, so the autoplay extras travel back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SAVED = "com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_ERROR = "com.mivorio.app400450.sixty.radio.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.app400450.sixty.radio.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.app400450.sixty.radio.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.app400450.sixty.radio.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = ACTION_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = read(filename);
            // The three setters run in this order, so the last state a status listener hears is
            // DOWNLOADED, with the file name and pin already set. Each setter may create the entry
            // and evict the least recently used one.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            action = ACTION_SAVED;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, including key, path and file name, go back unchanged with the reply.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A file that does not exist yet gives an empty map.
     */
    private AudioCacheMap read(String filename) throws IOException, JSONException {
        try {
            return AudioCacheMap.read(this, filename, AudioCacheService.getCacheCapacity());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        }
    }
}
