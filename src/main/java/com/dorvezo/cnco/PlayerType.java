/*
 * STREAM is its only constant, so no other value can occur.
 */
package com.dorvezo.cnco;

/**
 * How the player takes its tracks.
 */
public enum PlayerType {
    STREAM
}
