package diagnostics;

/**
 * Something that renders itself as one line of the app log.
 */
public interface LogMessage {
    String toLogString();
}
