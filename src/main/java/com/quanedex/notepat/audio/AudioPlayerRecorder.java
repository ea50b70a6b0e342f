/*
 * Combines the playback and recording contracts in one type, so one object can serve as both. The
 * stop and setFileName methods that the two interfaces share are met by a single method each.
 */
package com.quanedex.notepat.audio;

public class AudioPlayerRecorder implements AudioPlayer, AudioRecorder {
    private String fileName = "";

    @Override
    public void play() {

    }

    @Override
    public Boolean isPlaying() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void seek(int progress) {

    }

    @Override
    public void setFileName(String fileName) {

    }

    @Override
    public void record() {

    }
}
