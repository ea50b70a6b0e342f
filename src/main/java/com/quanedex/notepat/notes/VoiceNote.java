/*
 * A note type for voice recordings that adds an audio file name derived from the note id. Copies
 * are made through the copy constructor, which hands the original to AbstractNote for the shared
 * note fields.
 */
package com.quanedex.notepat.notes;

import com.quanedex.notepat.audio.AudioPlayer;
import com.quanedex.notepat.audio.AudioRecorder;
import com.quanedex.notepat.storage.Copyable;

public class VoiceNote extends AbstractNote implements Copyable<VoiceNote> {
    private static final long serialVersionUID = 1342323443L;

    VoiceNote() {
        super();
    }

    VoiceNote(VoiceNote original) {
        super(original);
    }

    public String getFileName() {
        // For a note with id "42" this gives "voice_note_42", so each note maps to its own file
        // name.
        return "voice_note_" + getId();
    }

    @Override
    public String toString() {
        return "[VoiceNote]"
                + "id:" + getId() + "|"
                + "title:" + getTitle() + "|"
                + "fileName:" + getFileName() + "|"
                + "created@:" + getCreationTime() + "|"
                + "lastEdited@:" + getLastEditTime();
    }

    @Override
    public VoiceNote copy() {
        return new VoiceNote(this);
    }

    public AudioPlayer getPlayer() {
        return null;
    }

    public AudioRecorder getRecorder() {
        return null;
    }
}
