/*
 * A mutable data holder with public string fields and no behaviour; every field starts null.
 */
package com.dorvezo.cnco;

/**
 * Tags embedded in an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
