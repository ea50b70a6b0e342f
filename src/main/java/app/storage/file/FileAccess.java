package app.storage.file;

import java.io.File;

/**
 * Interface used by {@link FolderStorage} to access (and optionally create) {@link File} instances.
 */
public interface FileAccess {

    /**
     * @return a {@link File} instance for given {@code fullPath} with {@link File#separator}s.
     * @param fullPath Might denote not-yet-existing relative path.
     */
    File fileFor(String fullPath);

    /**
     * FolderStorage checks this before creating, reading, updating or deleting an id.
     */
    boolean exists(String fullPath);
}
