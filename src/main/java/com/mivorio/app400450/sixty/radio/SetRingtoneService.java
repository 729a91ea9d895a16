/*
 * Handles ringtone requests one at a time on the IntentService's worker thread. onHandleIntent
 * reads the extras, saveSound copies the audio into shared storage and returns its media-store
 * uri, and that uri becomes the default sound for the chosen type. Any IOException from opening,
 * inserting or copying is turned into the error broadcast, so the default sound changes only after
 * a full copy. Both results go out as local broadcasts in the default category.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes a playlist item the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The item, an asset of the playlist's folder (AUDIO_FOLDER) or a file at
 * its URL, is copied into the shared folder for that kind of sound, entered in the media store as
 * such a sound and set as the default one. The pages hear RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the item becomes the phone ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;

        try {
            Uri soundUri = saveSound(item, folder, ringtoneType);

            // Reached only when saveSound returned, so the default points at a complete copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_ERROR);
            // The error message names the item's title.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
        }
        // A receiver's intent filter must list CATEGORY_DEFAULT to match these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item under its own file name into Ringtones, Notifications or Alarms and enters
     * it in the media store as a sound of that type. From Android 10 the shared folders are written
     * through the media store; before, the file is written and then entered by its path.
     */
    private Uri saveSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (ringtoneType == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last path segment of the item's uri as its name, so audio/bell.mp3 is
        // saved as bell.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        HttpURLConnection connection = null;
        InputStream in;
        OutputStream out;
        Uri soundUri;

        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true for each of the three known types.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = DownloadUtil.openConnection(item.uri, null, null, 30000, 60000);
            in = connection.getInputStream();
        }
        try {
            // From API level 29, RELATIVE_PATH places the new entry in the chosen shared folder.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves out null, which the check below reports.
                out = (soundUri != null) ? getContentResolver().openOutputStream(soundUri) : null;
            } else {
                File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(soundFolder, name);

                // Makes sure the shared folder exists before the file is created in it.
                soundFolder.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // The entry is added by the file's absolute path in DATA, under the content uri
                // for that path.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Thrown as an IOException so onHandleIntent sends the error broadcast.
            if ((soundUri == null) || (out == null)) {
                throw new IOException("The media store took no entry for " + name);
            }
            // Both streams are closed after the copy, also when it fails partway.
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        } finally {
            // Only a URL source has a connection to close.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return soundUri;
    }
}
