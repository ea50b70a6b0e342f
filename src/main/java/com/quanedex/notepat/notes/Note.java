/*
 * Contract for a note: id, editable title, creation and last-edit times, and byte serialization
 * that may throw StorageException.
 */
package com.quanedex.notepat.notes;

import com.quanedex.notepat.storage.StorageException;

import java.util.Date;

public interface Note {
    String getId();
    byte[] toBytes() throws StorageException;

    String getTitle();
    void setTitle(String title);

    Date getCreationTime();
    Date getLastEditTime();
}
