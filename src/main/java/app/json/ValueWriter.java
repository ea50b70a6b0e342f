package app.json;

import com.quanedex.notepat.storage.StorageException;

/**
 * Writes a value to a target (a File for the storage writers); returns nothing useful (null).
 */
public interface ValueWriter {
    Object write(Object target, Object value) throws StorageException;
}
