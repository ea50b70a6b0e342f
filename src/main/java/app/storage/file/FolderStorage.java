/*
 * Stores each item as one file under a fixed folder, using the item's id as the relative path, so
 * an id containing separators names a nested file. Every id goes through buildPath and then the
 * config's FileAccess, and file contents are handled by the config's reader and writer. add
 * rejects ids that already exist, while put, get and deleteById reject missing ones, so creating
 * and updating are separate steps. listIds returns the collected files' paths relative to the
 * folder.
 */
package app.storage.file;

import app.notes.batch.SyncStorage;

import app.storage.Identifiable;

import app.support.AppUtils;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

/**
 * Storage implementation that represents FileSystem Folders. It starts from {@link #folderName}.
 */
public class FolderStorage implements SyncStorage {
    private final FolderStorageConfig config;

    private String folderName;

    /**
     * @param folderName folder name that serves as subfolder
     * @param config access to filesystem
     */
    public FolderStorage(String folderName, FolderStorageConfig config) {
        this.folderName = folderName;
        this.config = config;
    }

    /**
     * Removes a zero-length file left by a failed write, so a later add of the same id is not
     * rejected as already existing.
     */
    private void deleteIfEmpty(Identifiable storable) throws StorageException {
        String path = buildPath(getFolderName(), (String) storable.getId());
        File file = config.getFileAccess().fileFor(path);
        if (file != null && file.exists() && file.length() == 0) {
            file.delete();
        }
    }

    public boolean exists(String path) throws StorageException {
        path = buildPath(getFolderName(), path);
        return config.getFileAccess().exists(path);
    }

    private File rootFile() {
        return fileFor(getFolderName());
    }

    private File fileFor(String path) {
        return config.getFileAccess().fileFor(path);
    }

    private File fileForId(String id) throws StorageException {
        return fileFor(buildPath(getFolderName(), id));
    }

    private void writeStorable(Identifiable storable) throws StorageException {
        final File file = fileForId((String) storable.getId());
        config.getWriter().write(file, storable);
    }

    @Override
    public String add(Object item) throws StorageException {
        Identifiable storable = (Identifiable) item;
        // The existence check comes before writing, so add never overwrites; replacing content
        // goes through put.
        if (exists((String) storable.getId())) {
            throw new StorageException(StorageExceptionType.CreationException, "path=" + storable.getId() + " already exists");
        }
        try {
            writeStorable(storable);
        } catch (StorageException e) {
            // Cleanup runs first and then the original exception is rethrown unchanged.
            deleteIfEmpty(storable);
            throw e;
        }
        return (String) storable.getId();
    }

    /**
     * Joins given arguments with {@link File#separator}; repeated separators are collapsed into one.
     *
     * @param parent base of path
     * @param child  most nested element of relative path
     * @return joined path
     * @throws StorageException if {@code child} is null, empty or ends with {@link File#separator}
     */
    public String buildPath(String parent, String child) throws StorageException {
        if (child == null || child.isEmpty()) {
            throw new StorageException(StorageExceptionType.CreationException, "storable's path can't be empty");
        }
        final String sep = File.separator;

        if (child.endsWith(sep)) {
            throw new StorageException(StorageExceptionType.CreationException, "storable's path ends with " + sep + ": " + child);
        }
        // With "/" as separator, parent "notes/" and child "/a//b" join to "notes///a//b", which
        // collapses to "notes/a/b".
        return (parent + sep + child).replaceAll(sep + '+', sep);
    }

    @Override
    public void deleteById(Object key) throws StorageException {
        String id = (String) key;
        if (!exists(id)) {
            throw new StorageException(StorageExceptionType.IdNotFound);
        }
        File file = fileForId(id);
        if (!file.delete()) {
            throw new StorageException(StorageExceptionType.FileCouldNotBeDeleted, id + " could not be deleted.");
        }
    }

    @Override
    public Collection listIds() {
        Collection<File> files = AppUtils.collectFiles(rootFile(), true);
        Collection<String> items = new ArrayList<>();
        // For root "files/notes" and file "files/notes/a/b" this yields the id "a/b". Paths
        // without the root prefix map to "" and are skipped.
        String rootPath = rootFile().getPath() + "/";
        for (File file : files) {
            String filePath = file.getPath();
            String trimRoot = filePath.startsWith(rootPath) ? filePath.substring(rootPath.length()) : "";
            if (!trimRoot.isEmpty()) {
                items.add(trimRoot);
            }
        }
        return items;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    @SneakyThrows
    public Identifiable get(Object key) {
        String id = (String) key;
        if (exists(id)) {
            File file = fileForId(id);
            Identifiable item = (Identifiable) config.getReader().read(file);
            // The id is taken from the file path and overrides whatever id the reader produced.
            item.setId(id);
            return item;
        } else {
            throw new StorageException(StorageExceptionType.IdNotFound, id);
        }
    }

    @Override
    public void put(Object key, Object storable) throws StorageException {
        String id = (String) key;
        if (!exists(id)) {
            throw new StorageException(StorageExceptionType.IdNotFound, id + " not found, can't update.");
        }
        // The whole file is rewritten. Unlike add, no empty-file cleanup follows a failed write.
        config.getWriter().write(fileForId(id), storable);
    }

    @Override
    public String toString() {
        return "[DeFldrStg] fldrNm=" + folderName;
    }
}
