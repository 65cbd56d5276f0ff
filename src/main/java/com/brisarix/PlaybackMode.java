/*
 * Enum of playback modes whose only constant is STREAM.
 */
package com.brisarix;

public enum PlaybackMode {
    STREAM
}
