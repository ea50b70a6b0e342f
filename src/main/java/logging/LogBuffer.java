/*
 * Keeps up to maxLines time-stamped messages, evicting the oldest first, and joins them with
 * newlines on request; both methods lock the instance.
 */
package logging;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's in-memory log: the most recent lines, each stamped with its time.
 */
public class LogBuffer implements Logger2 {
    private final int maxLines;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used under the lock.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public LogBuffer(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    public synchronized void log(String message) {
        // With maxLines 3, a fourth message removes the first.
        if (lines.size() == maxLines) {
            lines.removeFirst();
        }
        lines.addLast(timeFormat.format(new Date()) + " " + message);
    }

    @Override
    public synchronized String getContent() {
        return String.join("\n", lines);
    }
}
