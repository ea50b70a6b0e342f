/*
 * Builds the log line for note metadata. It is like NoteLogMessage, but a literal meta marker
 * replaces the timestamp and note details. The line holds the id, the title wrapped for later
 * masking, then the parameter map.
 */
package app.analytics;

import com.quanedex.notepat.notes.NoteMetadata;

import java.util.Locale;
import java.util.Map;

import app.analytics.logging.AnalyticsLogger;
import app.analytics.logging.NoteTextSanitizer;

public class NoteMetadataLogMessage implements AnalyticsLogger {

    private final NoteMetadata metadata;
    private final ParamSource params;

    public NoteMetadataLogMessage(NoteMetadata metadata, ParamSource params) {
        this.metadata = metadata;
        this.params = params;
    }

    @Override
    public String toLogString() {
        return String.format(Locale.getDefault(),
                "[%s|meta|%s] %s",
                metadata.getId(),
                NoteTextSanitizer.wrapHtml(metadata.getTitle()),
                get());
    }

    @Override
    public Map get() {
        // A ParamSource whose value is not a Map makes this cast throw ClassCastException.
        return (Map) params.get();
    }
}
