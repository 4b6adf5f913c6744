package com.dorvezo.cnco;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's details off the main thread.
 */
public abstract class MetadataFetchTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a stream's figures; failures are reported first through onStatus. */
    public interface LoadListener {
        /** The figures, or AudioItemInfo.empty() when none were read. */
        void onLoaded(AudioItemInfo info);

        /** A failure for url: -1 when the status page could not be read, -3 when it is no status page. */
        void onStatus(String url, int code);
    }
}
