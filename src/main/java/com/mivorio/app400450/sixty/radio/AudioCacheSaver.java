/*
 * Runs on the IntentService's worker thread. It looks up the map registered for a cache file name,
 * writes that map to the app's file of the same name, and broadcasts SAVED, or ERROR when no map
 * is registered or writing throws. The service goes to the foreground in onCreate with the shared
 * cache notification, so it keeps running while the write is in progress; AudioCacheUpdater shows
 * the same notification.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a cache file's name to that file in the app's
 * files and answers SAVED or ERROR with the file's name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_SAVED = "com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_ERROR = "com.mivorio.app400450.sixty.radio.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they run, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // The channel id must match the channel AudioCacheService creates, or from Android 8 on
        // the notification has no channel to show on.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, so only a completed write turns it into SAVED.
        String action = ACTION_ERROR;
        if (map != null) {
            try {
                map.write(this, filename);
                action = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
