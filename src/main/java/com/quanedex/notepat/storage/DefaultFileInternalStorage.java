/*
 * Stores each object as a file named by a random UUID plus ".obj" in an app-private folder
 * obtained from the Android Context. create picks a new id, sets it on the object and writes the
 * object's bytes; update and delete require the file to exist. read loads the whole file and hands
 * its bytes to the deserializer, by default Java deserialization. getAllIds lists the ".obj" files
 * in the current folder, so changing the folder name switches which objects are visible.
 */
package com.quanedex.notepat.storage;

import android.content.Context;

import com.quanedex.notepat.utils.functional.ThrowingFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Files are named in this form: "<UUID>.obj" and can be found during quering for allIDs
 */
public class DefaultFileInternalStorage<TObj extends StorableAsBytes<String> & Copyable<TObj>> implements FileInternalStorage<String, TObj> {

    private final String DEFAULT_FOLDER_NAME = "DefaultStorageFolder";
    private final String FILE_EXTENSION = ".obj";

    protected String folderName = DEFAULT_FOLDER_NAME;
    private Context context = null;

    private int writeMode = Context.MODE_PRIVATE;

    private ThrowingFunction<Byte[], TObj, StorageException> deserializer;
    private final ThrowingFunction<Byte[], TObj, StorageException> defaultDeserializer = new ThrowingFunction<Byte[], TObj, StorageException>() {
        @Override
        public TObj apply(Byte[] data) throws StorageException {
            TObj obj = Storables.newFromBytes(data);
            return obj;
        }
    };

    public DefaultFileInternalStorage(Context context, String folderName, ThrowingFunction<Byte[], TObj, StorageException> deserializer) {
        this.folderName = folderName;
        this.context = context;
        this.deserializer = deserializer;
    }

    public DefaultFileInternalStorage(Context context, String folderName) {
        // Falls back to Java deserialization through Storables, so the files must hold serialized
        // TObj instances.
        this(context, folderName, new ThrowingFunction<Byte[], TObj, StorageException>() {
            @Override
            public TObj apply(Byte[] data) throws StorageException {
                TObj obj = Storables.newFromBytes(data);
                return obj;
            }
        });
    }

    @Override
    public String getFolderName() {
        return folderName;
    }

    @Override
    public void setFolderName(String newFolderName) {
        this.folderName = newFolderName;
    }

    @Override
    public String create(TObj newObject) throws StorageException {
        String newId = createUniqueId();
        File file = createStorableFile(newId);
        // The id must be set before writeStorable, which names the file after getId().
        newObject.setId(newId);
        writeStorable(newObject);
        return newId;
    }

    @Override
    public TObj read(String id) throws StorageException {
        // A missing file is reported as IdNotFound before any stream is opened.
        if (!containsStorable(id))
            throw new StorageException(StorageExceptionType.IdNotFound);
        File file = createStorableFile(id);
        TObj object = null;
        try {
            FileInputStream is = new FileInputStream(file);
            // One buffer for the whole file, sized from its length.
            byte[] fileData = new byte[(int) file.length()];
            try {
                int offset = 0;
                // read may return fewer bytes than asked, so the loop runs until the buffer is
                // full; -1 before that means the data ended early and is reported as an
                // IOException.
                while (offset < fileData.length) {
                    int count = is.read(fileData, offset, fileData.length - offset);
                    if (count < 0)
                        throw new IOException("Unexpected end of file");
                    offset += count;
                }
            } finally {
                is.close();
            }
            // Boxes each byte because the deserializer takes Byte[].
            Byte[] dataBytes = new Byte[fileData.length];
            for (int i = 0; i < fileData.length; i++) {
                dataBytes[i] = fileData[i];
            }
            object = deserializer.apply(dataBytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StorageException(StorageExceptionType.FileNotFound, e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new StorageException(StorageExceptionType.IOException, e);
        }
        return object;
    }

    @Override
    public void delete(String id) throws StorageException {
        if (!containsStorable(id))
            throw new StorageException(StorageExceptionType.IdNotFound);
        File fileToDelete = createStorableFile(id);
        // File.delete reports failure by returning false, turned here into FileCouldNotBeDeleted.
        boolean deleteResult = fileToDelete.delete();
        if (!deleteResult)
            throw new StorageException(StorageExceptionType.FileCouldNotBeDeleted);
    }

    @Override
    public void update(String id, TObj newObject) throws StorageException {
        if (!containsStorable(id))
            throw new StorageException(StorageExceptionType.IdNotFound);
        // Overwrites the object's own id with the requested one, so the file written is the one
        // just checked to exist.
        newObject.setId(id);
        writeStorable(newObject);
    }

    public String createUniqueId() {
        String id = UUID.randomUUID().toString();
        return id;
    }

    @Override
    public Collection<String> getAllIds() {
        Collection<String> list = new ArrayList<String>();
        File folder = context.getDir(getFolderName(), Context.MODE_PRIVATE);
        // Filters by extension; a name like "a.b.obj" passes here but splits into three parts
        // below and is skipped.
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".obj");
            }
        });
        for (File file : files) {
            if (file.getName().contains(".")) {
                String[] fileNameSplit = file.getName().split("\\.");
                if (fileNameSplit.length == 2) {
                    String name = fileNameSplit[0];
                    try {
                        // A two-part name whose first part is not a UUID aborts the whole listing
                        // with IllegalStateException instead of being skipped.
                        UUID uuid = UUID.fromString(name);
                        list.add(name);
                    } catch (IllegalArgumentException exception) {
                        exception.printStackTrace();
                        throw new IllegalStateException("Found file with incorrect name (not uuid as name):" + file);
                    }
                }
            }
        }
        return list;
    }

    private File createStorableFile(String id) {
        String fileName = id + FILE_EXTENSION;
        // getDir creates the folder when it is missing, so every path resolves inside the current
        // folder.
        File folder = context.getDir(getFolderName(), Context.MODE_PRIVATE);
        return new File(folder, fileName);
    }

    private void writeStorable(StorableAsBytes<String> newObject) throws StorageException {
        File file = createStorableFile(newObject.getId());
        try {
            byte[] objectDataBytes = newObject.toBytes();
            // The bytes are built before the stream opens, so a serialization failure leaves any
            // existing file untouched. Opening truncates the file, so update fully replaces the
            // old bytes.
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(objectDataBytes);
            } finally {
                os.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StorageException(StorageExceptionType.FileNotFound, e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new StorageException(StorageExceptionType.IOException, e);
        }
    }

    private boolean containsStorable(String id) {
        // Whether the file exists is the only test of whether an id is stored.
        return createStorableFile(id).exists();
    }
}
