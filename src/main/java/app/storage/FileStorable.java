/*
 * Storable that holds an id and bytes, either given directly or read whole from a file. get
 * returns a new instance with the same id and a fresh copy of the bytes, so writing into one array
 * leaves the other unchanged.
 */
package app.storage;

import app.support.AppUtils;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FileStorable implements BinaryStorable, ValueSupplier<FileStorable>
{
    private String id;
    private byte[] bytes;

    public FileStorable(String id, byte[] bytes) {
        this.id = id;
        this.bytes = bytes;
    }

    public FileStorable(final String id, final File file) throws StorageException {
        this.id = id;
        try {
            bytes = AppUtils.readBytes(file);
        } catch (IOException e) {
            // Read failures surface as a StorageException of type IOException, with the original
            // cause attached.
            throw new StorageException(StorageExceptionType.IOException, e);
        }
    }

    @Override
    public FileStorable get() {
        // Only the byte array is copied; the id string is shared.
        return new FileStorable(id, Arrays.copyOf(bytes, bytes.length));
    }

    @Override
    public byte[] getBytes() { return bytes; }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void setId(Object id) { setId((String) id); }

    public void setId(String id) { this.id = id; }

    @Override
    public String toString() {
        // Shows the byte count rather than the content, which keeps large payloads out of the
        // text.
        return "[" + FileStorable.class.getSimpleName() + "]"
                + " id='" + id + "'" + ", bytes.len=" + bytes.length
                ;
    }
}
