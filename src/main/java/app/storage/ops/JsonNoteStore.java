/*
 * Configures the AndroidZipStorage base for the given Uri with a loader that wraps each entry's id
 * and boxed bytes in a JsonNoteEntry.
 */
package app.storage.ops;

import logging.Logger2;

import android.content.ContentResolver;
import android.net.Uri;

import app.notes.batch.AndroidZipStorage;

public class JsonNoteStore extends AndroidZipStorage {

    public JsonNoteStore(ContentResolver resolver, Uri uri, Logger2 logger) {
        super(resolver, uri, logger, (id, bytes) -> new JsonNoteEntry(id, bytes));
    }

}
