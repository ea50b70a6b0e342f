/*
 * Exposes a stored note's title, creation and edit times, timestamp and metadata, and makes the
 * note binary-storable.
 */
package com.quanedex.notepat.notes;

import app.storage.BinaryStorable;
import app.storage.NoteStorageAccess;

import java.util.Date;

public interface NoteSummary extends BinaryStorable, NoteStorageAccess {
    String getTitle();

    Date getCreationTime();

    Date getLastEditTime();

    long getTimestamp();

    NoteMetadata getMetadata();
}
