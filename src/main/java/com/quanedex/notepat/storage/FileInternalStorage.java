package com.quanedex.notepat.storage;

/**
 * Storage that keeps its objects in a named folder.
 */
public interface FileInternalStorage<TId, TObj> extends Storage<TId, TObj> {
    String getFolderName();
    void setFolderName(String folderName);
}
