/*
 * Builds the log line for a note event. toLogString formats the note's id, timestamp, format-info
 * length, checklist progress and wrapped title, followed by the map produced by the wrapped
 * ParamSource.
 */
package app.analytics;

import com.quanedex.notepat.notes.NoteSummary;
import com.quanedex.notepat.notes.TextNote;

import java.util.Locale;
import java.util.Map;

import app.analytics.logging.AnalyticsLogger;
import app.analytics.logging.NoteTextSanitizer;

public class NoteLogMessage implements AnalyticsLogger {

    private final NoteSummary note;
    private final ParamSource params;

    public NoteLogMessage(NoteSummary note, ParamSource params) {
        this.note = note;
        this.params = params;
    }

    @Override
    public String toLogString() {

        // These defaults apply when the note is not a TextNote or has no checklist: a length of
        // zero and an empty progress string.
        int formatInfoLength = 0;
        String checklist = "";

        if (note instanceof TextNote) {
            formatInfoLength = ((TextNote) note).getFormatInfoLength();
            if (((TextNote) note).getChecklist() != null) {
                checklist = ((TextNote) note).getChecklist().getProgress();
            }
        }


        // The title is wrapped in &<...>& markers that NoteTextSanitizer.stripHtml matches, so a
        // title such as Shopping becomes &<Shopping>& here and xxx after stripping.
        return String.format(Locale.getDefault(),
                "[%s|%d|%d|%s|%s] %s",
                note.getId(),
                note.getTimestamp(),
                formatInfoLength,
                checklist,
                NoteTextSanitizer.wrapHtml(note.getTitle()),
                get());
    }

    public Map get() {
        return (Map) params.get();
    }
}
