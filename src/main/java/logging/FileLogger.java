package logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each message as a timestamped line to a file. When the file has reached maxBytes it is
 * started anew, so it never grows past about that size.
 */
public class FileLogger implements Logger {
    private final File file;
    private final long maxBytes;

    public FileLogger(File file, long maxBytes) {
        this.file = file;
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized void log(String message) {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer out = new FileWriter(file, file.length() < maxBytes)) {
            out.write(stamp + " " + message + "\n");
        } catch (IOException e) {
            // a log line that cannot be written is dropped
        }
    }
}
