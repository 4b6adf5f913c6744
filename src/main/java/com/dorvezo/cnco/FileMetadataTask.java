/*
 * Reads artist, album, year and genre through MediaMetadataRetriever on an AsyncTask worker and
 * passes a TrackInfo, or null, to the callback on the main thread. tags and release take any
 * retriever and need no task.
 */
package com.dorvezo.cnco;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track in a file or at a URL.
 */
public class FileMetadataTask extends MetadataFetchTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A string containing "://" is opened as a URL with no extra headers; anything else is
            // opened as a local path.
            if (urls[0].contains("://"))
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            else
                retriever.setDataSource(urls[0]);
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path; release's own exceptions are swallowed so they cannot replace
            // the result.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The retriever's tags, or null when it has none. */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Only these four keys are read, so a file tagged with nothing but a title still yields
        // null.
        boolean none = info.artist == null && info.album == null && info.year == null && info.genre == null;
        return none ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
