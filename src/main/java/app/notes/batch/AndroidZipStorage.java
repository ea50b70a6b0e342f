/*
 * Supplies AbstractZipStorage's raw archive access through a ContentResolver and one content URI,
 * opening a new stream on each call. A file of zero or one byte, or one that cannot be opened,
 * counts as an empty archive, matching the single byte written by touchUri and by testWrite.
 */
package app.notes.batch;

import logging.Logger;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.quanedex.notepat.storage.StorageException;

import static com.quanedex.notepat.storage.StorageExceptionType.ZipStorageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import app.serialization.EntrySerializer;

/**
 * ZIP storage backed by a content URI.
 */
public abstract class AndroidZipStorage extends AbstractZipStorage {

    private final Uri uri;
    private final ContentResolver resolver;


    public AndroidZipStorage(ContentResolver contentResolver, Uri uri, Logger log, EntrySerializer serializer) {
        super(log, serializer);


        this.resolver = contentResolver;
        this.uri = uri;
    }


    /**
     * Used to make sure the file exists.
     * @param uri target
     * @throws IOException on fail
     */
    public static void touchUri(ContentResolver resolver, Uri uri) throws IOException {
        // Writes one zero byte so the URI has content; isEmpty still reports such a file as empty.
        try (final OutputStream outputStream = resolver.openOutputStream(uri)) {
            outputStream.write(new byte[1]);
        }
    }

    @Override
    protected InputStream openInput() throws StorageException {
        try {
            return resolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            // A URI that cannot be opened surfaces as ZipStorageException wrapping the cause.
            throw new StorageException(ZipStorageException, e);
        }
    }

    @Override
    protected OutputStream openOutput() throws StorageException {
        try {
            return resolver.openOutputStream(uri);
        } catch (FileNotFoundException e) {
            throw new StorageException(ZipStorageException, e);
        }
    }

    @Override
    protected ZipInputStream openZipInput() throws StorageException {
        return new ZipInputStream(openInput());
    }

    @Override
    protected boolean isEmpty() throws StorageException {
        // Stays 0 when the descriptor cannot be opened, so a missing file reads as empty.
        long bytes = 0;
        try {
            try (final ParcelFileDescriptor uriFileDescriptor =
                         resolver.openFileDescriptor(uri, "r")) {
                bytes = uriFileDescriptor.getStatSize();
            } catch (FileNotFoundException ignored) {
                // a missing file counts as empty
            }
        } catch (IOException e) {
            throw new StorageException(ZipStorageException, e);
        }
        // One byte is the marker left by touchUri or testWrite, not ZIP data.
        return bytes == 0 || bytes == 1;
    }

}
