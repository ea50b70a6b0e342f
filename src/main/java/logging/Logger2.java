package logging;

/**
 * A logger that keeps what it was given, so that the text can be read back (diagnostics report).
 */
public interface Logger2 extends Logger {
    String getContent();
}
