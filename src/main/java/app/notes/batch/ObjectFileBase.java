/*
 * Folder-backed storage base whose helper names new objects as a random UUID string followed by
 * .obj.
 */
package app.notes.batch;

import app.storage.file.FolderStorage;

import java.util.UUID;

public abstract class ObjectFileBase extends FolderStorage {

    public static String randomObjectName() {
        return UUID.randomUUID().toString() + ".obj";
    }

    protected ObjectFileBase() {
        super(null, null);
    }
}
