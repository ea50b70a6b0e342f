/*
 * Identifiable item whose content is a byte array; reading it may throw StorageException.
 */
package app.storage;

import com.quanedex.notepat.storage.StorageException;

public interface BinaryStorable extends Identifiable
{
    byte[] getBytes() throws StorageException;
}
