package com.dorvezo.cnco;

/**
 * Figures of a live stream read off its SHOUTcast status page.
 */
public class AudioItemInfo {
    private static final AudioItemInfo EMPTY = new AudioItemInfo();

    /** Non-zero while the stream is on air. */
    public int onlineStatus;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String nowPlayingText = "";

    public static AudioItemInfo empty() {
        return EMPTY;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }
}
