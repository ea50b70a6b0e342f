/*
 * Builds analytics events in the "TextNote" category and hands them to the injected tracker. Each
 * call creates a fresh event, with the given action and the trigger as its label. It then wraps
 * the event with either a note summary or note metadata before tracking it.
 */
package com.quanedex.notepat.notes;

import app.analytics.NoteLogMessage;
import app.analytics.NoteMetadataLogMessage;
import app.analytics.ParamSource;
import app.analytics.logging.LoggingTracker;

public class NoteEventLogger {

    private final LoggingTracker tracker;

    public NoteEventLogger(LoggingTracker tracker) {
        this.tracker = tracker;
    }

    public void logNoteEvent(NoteSummary note, String action, String trigger) {

        ParamSource params = tracker.createEvent()
                .category("TextNote")
                .action(action).label(trigger).createParams();
        NoteLogMessage message = new NoteLogMessage(note, params);
        tracker.track(message);
    }

    /**
     * Create events are logged from metadata, while logOpen logs from a note summary.
     */
    public void logCreate(NoteMetadata metadata, String trigger) {
        logMetadataEvent(metadata, "Create", trigger);
    }

    public void logMetadataEvent(NoteMetadata metadata, String action, String trigger) {
        ParamSource params = tracker.createEvent()
                .category("TextNote")
                .action(action).label(trigger).createParams();
        NoteMetadataLogMessage message = new NoteMetadataLogMessage(metadata, params);
        tracker.track(message);

    }

    public void logOpen(NoteSummary note, String trigger) {
        logNoteEvent(note, "Open", trigger);
    }
}
