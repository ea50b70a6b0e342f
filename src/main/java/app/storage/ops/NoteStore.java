/*
 * Configures the AndroidZipStorage base for the given Uri with a loader that decodes each entry's
 * bytes with the NoteIndex loader for its id and casts the result to NoteIndex.
 */
package app.storage.ops;

import logging.Logger2;

import android.content.ContentResolver;
import android.net.Uri;

import app.notes.batch.AndroidZipStorage;

import com.quanedex.notepat.notes.NoteIndex;

public class NoteStore extends AndroidZipStorage {

    public NoteStore(ContentResolver resolver, Uri uri, Logger2 logger) {
        super(resolver, uri, logger, (id, bytes) ->
                (NoteIndex) NoteIndex.bytesLoader(id).convert(bytes));
    }

}
