/*
 * Adds folder-name access to the index-ordered RandomAccessStorage. When the wrapped storage
 * already has a folder, folder calls go straight to it. Otherwise an anonymous adapter forwards
 * each storage call and keeps its own folder name, "Folder_" plus the creation time in
 * milliseconds, which the forwarded calls never use.
 */
package com.quanedex.notepat.storage;

import java.util.Collection;
import java.util.Comparator;

public class RandomAccessFileInternalStorage<TId, TObj extends Storable<TId>> extends RandomAccessStorage<TId, TObj> implements FileInternalStorage<TId, TObj> {
    private FileInternalStorage<TId, TObj> fileInternalStorage;

    public RandomAccessFileInternalStorage(FileInternalStorage<TId, TObj> internalStorage, Comparator<TObj> comparator) {
        super(internalStorage, comparator);
        // The superclass keeps its own reference for storage calls; this one serves only the
        // folder methods.
        fileInternalStorage = internalStorage;
    }

    /**
     * Java picks this constructor when the argument's static type is not FileInternalStorage, so a
     * file storage held in a Storage variable still gets the adapter.
     */
    public RandomAccessFileInternalStorage(Storage<TId, TObj> internalStorage, Comparator<TObj> comparator) {
        super(internalStorage, comparator);
        fileInternalStorage = createFileInternalWrappedStorage(internalStorage);
    }

    private FileInternalStorage<TId, TObj> createFileInternalWrappedStorage(Storage<TId, TObj> internalStorage) {
        return new FileInternalStorage<TId, TObj>() {
            private String folderName = getRandomFolderName();

            @Override
            public String getFolderName() {
                return folderName;
            }

            @Override
            public void setFolderName(String folderName) {
                this.folderName = folderName;
            }

            @Override
            public TId create(TObj newObject) throws StorageException {
                return internalStorage.create(newObject);
            }

            @Override
            public TObj read(TId id) throws StorageException {
                return internalStorage.read(id);
            }

            @Override
            public void delete(TId id) throws StorageException {
                internalStorage.delete(id);
            }

            @Override
            public void update(TId id, TObj newObject) throws StorageException {
                internalStorage.update(id, newObject);
            }

            @Override
            public Collection<TId> getAllIds() {
                return internalStorage.getAllIds();
            }
        };
    }

    private String getRandomFolderName() {
        return "Folder_" + System.currentTimeMillis();
    }

    @Override
    public String getFolderName() {
        return fileInternalStorage.getFolderName();
    }

    @Override
    public void setFolderName(String folderName) {
        // The inherited id list built at construction is not rebuilt here, while a file storage's
        // getAllIds follows the new folder.
        fileInternalStorage.setFolderName(folderName);
    }
}
