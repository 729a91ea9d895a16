/*
 * Runs on the IntentService's worker thread, one request at a time. It reads the named cache file
 * into a map sized by AudioCacheService's capacity, registers that map, and sends a local
 * broadcast telling which of three outcomes occurred. A missing file is told apart from a damaged
 * one, so the receiver can treat a file that was never written differently from a read error. The
 * request's merge flag is copied into the reply unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a map, publishes the map with
 * AudioCacheService.registerMap and answers LOADED, FILE_NOT_FOUND or ERROR with the file's name.
 */
public class AudioCacheLoader extends IntentService {
    static final String ACTION_LOADED = "com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_FILE_NOT_FOUND = "com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_ERROR = "com.mivorio.app400450.sixty.radio.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.app400450.sixty.radio.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // Registration happens only on success; on any failure no map is registered under the
            // name.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename, AudioCacheService.getCacheCapacity()));
            action = ACTION_LOADED;
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            action = ACTION_ERROR;
        }
        // The merge flag goes back with the answer, so the service knows what the load was for.
        Intent reply = new Intent(action);
        // The default category lets receivers that filter on CATEGORY_DEFAULT match the reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
