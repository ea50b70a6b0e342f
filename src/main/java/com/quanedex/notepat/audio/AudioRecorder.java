/*
 * Recording contract: record into, and stop, a file set by name.
 */
package com.quanedex.notepat.audio;

public interface AudioRecorder {
    void record();
    void stop();

    void setFileName(String fileName);
}
