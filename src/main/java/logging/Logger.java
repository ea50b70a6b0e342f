package logging;

/**
 * A sink for one-line log messages.
 */
public interface Logger {
    void log(String message);
}
