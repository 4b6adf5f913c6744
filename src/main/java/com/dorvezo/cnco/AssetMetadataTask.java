/*
 * Reads the tags of one packaged track in doInBackground and passes the result, or null, to the
 * callback in onPostExecute.
 */
package com.dorvezo.cnco;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track and closes its descriptor.
 */
public class AssetMetadataTask extends MetadataFetchTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset sits inside the package file, so the retriever is pointed at the asset's
            // offset and length within that file rather than at the whole descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed whether
            // tags were read or not.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
