package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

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
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;

        try {
            File file = copyToSoundFolder(item, folder, ringtoneType);
            Uri soundUri = addToMediaStore(file, item.title, ringtoneType);

            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item under its own file name into Ringtones, Notifications or Alarms.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory = (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (ringtoneType == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(soundFolder, Uri.parse(item.uri).getLastPathSegment());
        HttpURLConnection connection = null;
        InputStream in;

        soundFolder.mkdirs();
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = DownloadUtil.openConnection(item.uri, null, null, 30000, 60000);
            in = connection.getInputStream();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Enters the file in the media store as a sound of the given type. An entry left by an earlier
     * copy of the same file is replaced.
     */
    private Uri addToMediaStore(File file, String title, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        Uri soundUri = getContentResolver().insert(contentUri, values);

        if (soundUri == null) {
            throw new IOException("The media store took no entry for " + path);
        }
        return soundUri;
    }
}
