/*
 * Keeps objects in memory, one map per folder name, and follows the file storage's contract
 * without touching disk; the constructor does not use its Context argument. Objects go in and come
 * out as copies, so callers never share an instance with the stored one.
 */
package com.quanedex.notepat.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MemoryFileInternalStorage<T extends Storable<String> & Copyable<T>> implements FileInternalStorage<String, T> {

    private final String DEFAULT_FOLDER_NAME = "DefaultFolderName";
    private String folderName = DEFAULT_FOLDER_NAME;
    /**
     * Maps each folder name to its id-to-object map; a folder keeps its contents when another is
     * selected, so switching back restores them.
     */
    private Map<String, Map<String, T>> foldersByName;
    private Map<String, T> currentFolder;

    public MemoryFileInternalStorage(Context context, String folderName) {
        foldersByName = new HashMap<>();
        setFolderName(folderName);
    }

    @Override
    public String getFolderName() {
        return this.folderName;
    }

    @Override
    public void setFolderName(String newFolderName) {
        folderName = newFolderName;
        if (!foldersByName.containsKey(newFolderName)) {
            foldersByName.put(newFolderName, new HashMap<String, T>());
        }
        currentFolder = foldersByName.get(newFolderName);
    }

    @Override
    public String create(T newObject) throws StorageException {
        String newId = createUniqueId();
        // The id is set on the caller's object before copying, so the caller's object also learns
        // its id.
        newObject.setId(newId);
        currentFolder.put(newId, newObject.copy());
        return newId;
    }

    @Override
    public T read(String id) throws StorageException {
        if (!currentFolder.containsKey(id))
            throw new StorageException(StorageExceptionType.IdNotFound);
        // Returns a copy, so changes by the caller reach storage only through update.
        return (T) currentFolder.get(id).copy();
    }

    @Override
    public void delete(String id) throws StorageException {
        if (!currentFolder.containsKey(id))
            throw new StorageException(StorageExceptionType.IdNotFound);
        currentFolder.remove(id);
    }

    @Override
    public void update(String id, T newObject) throws StorageException {
        if (!currentFolder.containsKey(id))
            throw new StorageException(StorageExceptionType.IdNotFound);
        // Unlike the file storage, this does not write the id onto newObject; the copy keeps
        // whatever id it already had.
        currentFolder.put(id, newObject.copy());
    }

    @Override
    public Collection<String> getAllIds() {
        return new ArrayList<>(currentFolder.keySet());
    }

    public String createUniqueId() {
        String id = UUID.randomUUID().toString();
        return id;
    }
}
