/*
 * Configures the AndroidZipStorage base for the given Uri with a loader that turns each entry's id
 * and boxed bytes into a FileStorable holding the unboxed byte array.
 */
package app.storage.ops;

import logging.Logger2;

import android.content.ContentResolver;
import android.net.Uri;

import app.notes.batch.AndroidZipStorage;
import app.storage.FileStorable;
import app.storage.StorageSerializer;

public class BinaryStore extends AndroidZipStorage {

    public BinaryStore(ContentResolver resolver, Uri uri, Logger2 logger) {
        super(resolver, uri, logger, (id, bytes) ->
                new FileStorable(id, StorageSerializer.unboxBytes(bytes)));
    }

}
