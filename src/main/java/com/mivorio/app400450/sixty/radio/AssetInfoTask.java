/*
 * Reads a track's tags from an asset in doInBackground and hands them to the callback in
 * onPostExecute. An asset that is no media gives the callback null. The retriever is released and
 * the descriptor closed whatever happens, so the caller must not use the descriptor after
 * executing the task.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets. Execute it with the asset's descriptor,
 * which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others passed to execute are neither read nor
        // closed.
        final AssetFileDescriptor asset = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The asset is no media file.
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
