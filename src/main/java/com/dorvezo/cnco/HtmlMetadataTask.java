/*
 * Fetches the status page from the stream's own host and port on a worker, splits its body into
 * listener counts, bitrate and song title, and reports on the main thread. Errors are stored in
 * failure during the work and sent through onStatus in onPostExecute, before onLoaded always
 * receives either the figures or AudioItemInfo.empty().
 */
package com.dorvezo.cnco;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the stream's host and port, whose body
 * is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class HtmlMetadataTask extends MetadataFetchTask<String, AudioItemInfo> {
    static final int UNREADABLE = -1;
    static final int NOT_A_STATUS_PAGE = -3;

    private final LoadListener listener;
    private String url;
    private int failure;

    public HtmlMetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItemInfo doInBackground(String... urls) {
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port and swaps only the path; getPort returns
            // -1 for an address without a port, which makes the new URL use the protocol's default
            // port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                // ISO-8859-1 maps every byte to one character, so no byte sequence fails to
                // decode.
                body = Playlist.PlaylistFile.readAll(connection.getInputStream(), "ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = UNREADABLE;
            return AudioItemInfo.empty();
        }
        // Keeps what sits between <body> and </body>, across lines and in any letter case; a page
        // without those tags is used whole.
        String text = body.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Band, The - Song"
        // gives the title "Band, The - Song".
        String[] fields = text.split(",", 7);
        try {
            AudioItemInfo info = new AudioItemInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.nowPlayingText = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            failure = NOT_A_STATUS_PAGE;
            return AudioItemInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(AudioItemInfo info) {
        // 0, the field's default, means success, so only a failed fetch or parse calls onStatus.
        if (failure != 0)
            listener.onStatus(url, failure);
        listener.onLoaded(info);
    }
}
