/*
 * Playback contract: play, pause, stop and seek within a named audio file.
 */
package com.quanedex.notepat.audio;

public interface AudioPlayer {
    void play();
    Boolean isPlaying();

    void pause();
    void stop();
    void seek(int progress);

    void setFileName(String fileName);
}
