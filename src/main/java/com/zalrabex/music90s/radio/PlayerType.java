/*
 * Lists the playback kinds; STREAM is the only value, so code that switches on it has one case.
 */
package com.zalrabex.music90s.radio;

/** How audio is played; streaming is the only kind. */
public enum PlayerType {
    STREAM
}
