/*
 * An IntentService that fetches one URL per request into a local path, writing first to a .part
 * file and renaming it on success, and reporting each stage as a local broadcast. Requests queue
 * and run one at a time on the service's worker thread. Cancel requests skip that queue by being
 * recorded in onStartCommand on the main thread, and the copy loop polls the shared cancelled set.
 * Each broadcast echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so a receiver can
 * tell which download it is about.
 */
package com.dorvezo.cnco;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and reports with local
 * broadcasts. CANCEL is acted on at once, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.dorvezo.cnco.extra.";
    private static final String BROADCAST = "com.dorvezo.cnco.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.dorvezo.cnco.FileDownloader.action.CANCEL";
    /**
     * Keeps a fast download to at most two PROGRESS broadcasts a second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose cancel has arrived; written on the main thread and read on the worker, hence
     * synchronized. An entry is removed when the download of that URI ends.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before the intent waits behind the running download, is what
        // lets it stop that download mid-transfer.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the queue, but their work was already done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(to);
        // Bytes go to a .part file first so the final path only ever holds a complete download.
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 becomes an ERROR broadcast with a message such as
                // "HTTP 404 Not Found".
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        // Case-insensitive prefix match, so an unacceptable "text/html" also
                        // rejects "text/html; charset=UTF-8".
                        if (type.toLowerCase().startsWith(mimeType.toLowerCase()))
                            throw new IOException("Unacceptable content type " + type);
                    }
                }
                send(reply("DOWNLOADING", intent));
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                long lastReport = 0;
                File folder = file.getParentFile();
                if (folder != null)
                    folder.mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check runs after each read but before its bytes are written, so a
                    // cancel stops the copy within one buffer.
                    while ((n = in.read(buffer)) > 0 && !cancelled.contains(from)) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first buffer always triggers a PROGRESS
                        // broadcast; later ones come at least 500 ms apart.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // remove both tests and clears the cancel, so a later request for the same URI is not
            // cancelled as well.
            if (cancelled.remove(from)) {
                part.delete();
                send(reply("CANCELLED", intent));
            } else if (!part.renameTo(file)) {
                throw new IOException("Cannot move the download to " + to);
            } else {
                // The request's AUTOPLAY flag and intent are copied back for the receiver of
                // DOWNLOADED.
                send(reply("DOWNLOADED", intent).putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
            }
        } catch (IOException e) {
            // Any I/O failure, including a 15 s timeout or a rejected content type, discards the
            // partial file; a cancel that arrived before the failure is reported as CANCELLED
            // instead of ERROR.
            part.delete();
            if (cancelled.remove(from))
                send(reply("CANCELLED", intent));
            else
                send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** A broadcast naming the download: FROM_URI, TO_PATH and the cache file it is for. */
    private static Intent reply(String action, Intent request) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter has to accept that
        // category to match.
        return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
