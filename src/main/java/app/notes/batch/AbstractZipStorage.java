/*
 * Keeps each stored item as one ZIP entry named by its string id, and serves reads and writes as
 * RxJava sources that do their work when subscribed. Subclasses supply the raw archive through
 * isEmpty, openInput, openOutput and openZipInput. Each read reopens the archive and scans it from
 * the first entry for a matching name. Every change goes through updateArchive, which snapshots
 * the archive to a temporary file, rewrites the target, copies back the entries it keeps and
 * appends the new ones. The public create, put and delete methods check existence with
 * containsEntry first, so a failed check aborts before anything is written.
 */
package app.notes.batch;

import app.storage.StorageSerializer;
import app.storage.BinaryStorable;
import app.storage.Identifiable;

import app.support.AppUtils;

import com.quanedex.notepat.storage.StorageException;

import static com.quanedex.notepat.storage.StorageExceptionType.CreationException;
import static com.quanedex.notepat.storage.StorageExceptionType.DeserializationFailed;
import static com.quanedex.notepat.storage.StorageExceptionType.IdNotFound;
import static com.quanedex.notepat.storage.StorageExceptionType.ZipStorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import logging.Logger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import app.serialization.EntrySerializer;

/**
 * Class abstracting work with ZIP archive.
 * In basic implementation, serialized objects are written as separate ZIP entries.
 * Thus, appending or deleting entries results in retaining entries stored in source archive.
 */
public abstract class AbstractZipStorage implements Repository, RxStorage {

    /**
     * Receives error text from listEntries, readEntry and getWith before they fail.
     */
    protected final Logger log;
    /**
     * Default serializer for getAll(ids) and getById; getAllWith and getWith take their own
     * instead.
     */
    protected final EntrySerializer serializer;

    /* Access to the underlying archive, provided by subclasses. */

    protected abstract boolean isEmpty() throws StorageException;

    /**
     * Raw bytes of the whole archive; copyToTempFile snapshots it before every rewrite.
     */
    protected abstract InputStream openInput() throws StorageException;

    /**
     * In one update this is opened by testWrite and, unless every entry is being deleted, again by
     * newZipOutputStream, so each open must write the archive from its start.
     */
    protected abstract OutputStream openOutput() throws StorageException;

    /**
     * containsEntry, listEntries and readEntry each open a fresh stream through this and scan from
     * the first entry.
     */
    protected abstract ZipInputStream openZipInput() throws StorageException;

    public AbstractZipStorage(Logger log, EntrySerializer serializer) {
        this.log = log;
        this.serializer = serializer;
    }

    /** Auxiliary method for deleting entries.
     * @param readChecked list of string IDs to delete
     */

    private void deleteEntries(final List<String> readChecked) throws StorageException {
        // An empty write list with these names makes updateArchive drop them; deleting every id
        // leaves only the one-byte archive.
        updateArchive(Collections.emptyList(), readChecked);
    }

    /**
     * Returns false for an empty archive without opening it; otherwise walks entries until a name
     * equals id exactly, so the cost grows with the entry's position.
     */
    private boolean containsEntry(final String id) throws StorageException {
        boolean entryFound = false;

        if (!isEmpty()) {

            try (final ZipInputStream zipInput = openZipInput()) {

                for (ZipEntry entry = zipInput.getNextEntry(); entry != null && !entryFound;
                     entry = zipInput.getNextEntry()) {

                    entryFound = entry.getName().equals(id);
                }

            } catch (IOException e) {
                throw new StorageException(ZipStorageException, "RxZipStorage " + e);
            }

        }

        return entryFound;
    }

    /**
     * Maps each entry name to its ZipEntry; a name stored twice keeps the later entry, and an
     * empty archive gives an empty map.
     */
    private Map<String, ZipEntry> listEntries() throws StorageException {
        Map<String, ZipEntry> result = new HashMap<>();

        if (!isEmpty()) {

            try (final ZipInputStream zipInput = openZipInput()) {

                ZipEntry oneEntry;
                while ((oneEntry = zipInput.getNextEntry()) != null) {
                    result.put(oneEntry.getName(), oneEntry);
                }

            } catch (IOException e) {
                log.log(e.toString());
                throw new StorageException(ZipStorageException, "RxZipStorage" + e);
            }


        }

        return result;
    }

    /**
     * Has no isEmpty guard, so getWith checks containsEntry first; an id that is not found yields
     * a zero-length array rather than an error.
     */
    private byte[] readEntry(final String id) throws StorageException {
        byte[] data = new byte[0];

        try (ZipInputStream zipInputStream = openZipInput()) {

            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null && !entry.getName().equals(id)) {
                entry = zipInputStream.getNextEntry();
            }

            if (entry != null) {
                byte[] buffer = new byte[1024];
                int read;
                try (final ByteArrayOutputStream entryOutput = new ByteArrayOutputStream()) {

                    // Reads the current entry in 1024-byte steps until the stream reports its end;
                    // a 2500-byte entry arrives as 1024, 1024 and 452 bytes.
                    while ((read = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
                        entryOutput.write(buffer, 0, read);
                    }
                    data = entryOutput.toByteArray();

                }
            }

        } catch (IOException e) {
            log.log(e.toString());
            throw new StorageException(ZipStorageException, "RxZipStorage" + e);
        }

        return data;
    }

    /**
     * Entries named in toDelete are dropped, the rest keep their old order, then toWrite is
     * appended; replacing an entry means listing its id in both lists, as putEntry and putAll do.
     */
    private void updateArchive(final List<BinaryStorable> toWrite, final List<String> toDelete)
            throws StorageException {

        File inputFile = null;
        boolean notEmptyStorage;

        try {

            // The snapshot comes first because retained entries are later copied from it while the
            // target itself is being overwritten.
            inputFile = copyToTempFile();

            // Nothing to change; the finally block still removes the snapshot.
            if (toWrite.isEmpty() && toDelete.isEmpty()) return;

            // The emptiness check and sameIds both read the live archive, so they must run before
            // testWrite rewrites the target.
            notEmptyStorage = !isEmpty();
            final Set<String> namesSet = new HashSet<>(toDelete);
            // True only when nothing is written and toDelete names exactly the current ids:
            // deleting [a, b] from {a, b} gives true, deleting [a] alone gives false.
            boolean inputUnaffected = sameIds(toWrite, toDelete);

            // Writes a single zero byte, so an unwritable target fails here before any entry is
            // copied.
            testWrite();

            // every entry is deleted: the one-byte test write already left an empty archive
            if (inputUnaffected) return;

            try (
                    final ZipOutputStream zipOutputStream = newZipOutputStream();
                    ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(inputFile))
            ) {
                // An empty source holds no ZIP data to copy, so only the new entries are written.
                if (notEmptyStorage) {
                    copyRetainedEntries(namesSet, zipOutputStream, zipInputStream);
                }

                writeEntries(toWrite, zipOutputStream);
            }

        } catch (IOException e) {

            throw new StorageException(ZipStorageException, "RxZipStorage:" + e.toString());

        } finally {

            // Runs on every path, including both early returns, so the snapshot is asked to go
            // whatever the outcome.
            if (inputFile != null)
                inputFile.delete();

        }
    }

    /**
     * Loads current ids through getAll().blockingGet(), which rereads the archive; subset checks
     * in both directions make repeated names in toDelete harmless.
     */
    private boolean sameIds(List<BinaryStorable> toWrite, Collection<String> toDelete) {
        Set<String> toDel = new HashSet<>(toDelete);
        Set<String> ids = new HashSet<>((Collection<String>) getAll().blockingGet());
        return ids.containsAll(toDel) && toDel.containsAll(ids) && toWrite.isEmpty();
    }

    /**
     * Auxiliary method that writes entries based on their input
     * @param toWrite list of serializable entries
     * @param zipOutputStream target stream
     * @throws IOException stream-related exceptions
     */

    private void writeEntries(final List<BinaryStorable> toWrite, final ZipOutputStream zipOutputStream)
            throws IOException {
        // Each entry is named by item.getId() and holds the bytes of getBytes() as they are.
        for (BinaryStorable item : toWrite) {

            // The id must be a String or this cast fails; ZipOutputStream rejects a name already
            // written in this pass, so duplicate ids in toWrite abort the update.
            ZipEntry newEntry = new ZipEntry((String) item.getId());

            byte[] serializedObject = item.getBytes();

            zipOutputStream.putNextEntry(newEntry);
            zipOutputStream.write(serializedObject, 0, serializedObject.length);
            zipOutputStream.closeEntry();

        }
    }

    /**
     * From a source data stream, copies all unaffected by transformation entries.
     * @param namesSet set of names of entries to ignore (rewrite/delete)
     * @param zipOutputStream copy output
     * @param zipInputStream copy input
     * @throws IOException exceptions of zip operations
     */

    private void copyRetainedEntries(final Set<String> namesSet, final ZipOutputStream zipOutputStream,
                                     final ZipInputStream zipInputStream)
            throws IOException {
        // Reads from the snapshot stream and copies only names outside namesSet, reusing each
        // input ZipEntry for the output.
        for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
            if (!namesSet.contains(entry.getName())) {

                zipOutputStream.putNextEntry(entry);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
                    zipOutputStream.write(buffer, 0, read);
                }
                zipOutputStream.closeEntry();

            }

        }
    }

    /**
     * If the copy fails the half-written file is deleted before the exception propagates; on
     * success the caller owns the file and must delete it.
     */
    private File copyToTempFile() throws IOException {
        final File tempFile = createTempFile();

        try (
                final InputStream inputStream = openInput();
                FileOutputStream tempOutput = new FileOutputStream(tempFile)
        ) {

            AppUtils.copyStream(inputStream, tempOutput);

        } catch (IOException | RuntimeException e) {
            tempFile.delete();
            throw e;
        }

        return tempFile;
    }

    /**
     * Creates new temporary file
     * @return new temporary file
     * @throws StorageException in case of failure
     */
    public static File createTempFile() throws StorageException {
        final File outputFile;
        // nanoTime only varies the prefix; File.createTempFile adds its own unique part to the
        // name.
        String tempFileName = "rxZipStorageTempFile_" + System.nanoTime();
        try {
            outputFile = File.createTempFile(tempFileName, ".zip");
        } catch (IOException e) {
            throw new StorageException(ZipStorageException, "RxZipStorage:" + e.toString());
        }
        return outputFile;
    }


    /**
     * Leaves the target holding one zero byte, which updateArchive either replaces with the
     * rebuilt ZIP or keeps as the emptied archive.
     */
    protected void testWrite() throws IOException {
        try (OutputStream testOutput = openOutput()) {
            byte[] buffer = new byte[1];
            testOutput.write(buffer);
        }
    }

    /**
     * The ZIP stream owns this second output and closes it when updateArchive's try block ends.
     */
    protected ZipOutputStream newZipOutputStream() throws StorageException {
        return new ZipOutputStream(openOutput());
    }



    public Observable getAll(Collection<String> ids) {
        final EntrySerializer defaultSerialiser = serializer;
        return getAllWith(ids, defaultSerialiser);
    }

    public Single getById(String id) {
        EntrySerializer defaultSerialiser = serializer;
        return getWith(id, defaultSerialiser);
    }

    /**
     * Each id becomes its own getWith, reopening and scanning the archive; the first missing or
     * unreadable id ends the Observable with that error.
     */
    public Observable getAllWith(Collection<String> ids, EntrySerializer customSerializer) {
        return Observable.fromIterable(ids)
                .flatMapSingle(id -> getWith(id, customSerializer));
    }

    /**
     * Exceptions thrown in the lambda, such as IdNotFound, reach subscribers through onError; any
     * failure while the serializer builds the item becomes DeserializationFailed.
     */
    public Single getWith(String id, EntrySerializer customSerializer) {
        return Single.create(emitter -> {
            if (!containsEntry(id)) throw new StorageException(IdNotFound, id);

            byte[] entryBytes = readEntry(id);

            try {
                emitter.onSuccess(customSerializer.build(id, StorageSerializer.toByteObjects(entryBytes)));
            } catch (Throwable t) {
                log.log(emitter.toString());
                emitter.onError(new StorageException(DeserializationFailed, t.toString()));
            }

        });
    }

    /**
     * The new entry is named by entry.getId() while id is the name removed, so if they differ the
     * old name disappears and the item is stored under its own id.
     */
    public Completable putEntry(String id, BinaryStorable entry) {
        return Completable.create(emitter -> {
            if (!containsEntry(id)) throw new StorageException(IdNotFound, id);

            updateArchive(Collections.singletonList(entry), Collections.singletonList(id));
            emitter.onComplete();
        });
    }




    /*
     Implement RX's Storage & extended
    */

    @Override
    public Single<List<String>> getAll() {
        // Names come from a HashMap key set, so their order does not follow the archive.
        return Single.create(emitter -> {
            Map<String, ZipEntry> entryMap = listEntries();
            emitter.onSuccess(new ArrayList<>(entryMap.keySet()));
        });
    }

    /**
     * These Repository methods cast keys to String and items to BinaryStorable at call time, so a
     * wrong type throws ClassCastException to the caller, not through the returned source.
     */
    @Override
    public Completable delete(Object name) {
        return deleteOne((String) name);
    }

    @Override
    public Single<Identifiable> get(Object uuid) {
        return getById((String) uuid);
    }

    @Override
    public Completable update(Object uuid, Identifiable updated) {
        return putEntry((String) uuid, (BinaryStorable) updated);
    }

    @Override
    public Single<String> add(Identifiable item) {
        return create((BinaryStorable) item);
    }

    @Override
    public Completable putAll(Collection<? extends BinaryStorable> items) {
        // Every item must already exist; one updateArchive pass then deletes all their ids and
        // writes the replacements, so a missing id leaves the archive untouched.
        return Completable.create(emitter -> {
            List<String> readChecked = new ArrayList<>();
            for (BinaryStorable entry : items) {
                readChecked.add((String) entry.getId());
                if (!containsEntry((String) entry.getId())) throw new StorageException(IdNotFound, (String) entry.getId());
            }

            updateArchive(new ArrayList<>(items), readChecked);

            emitter.onComplete();
        });
    }

    @Override
    public Completable deleteAll(Collection<String> ids) {
        // Checks all ids before deleting any; an empty collection reaches updateArchive with two
        // empty lists and changes nothing.
        return Completable.create(emitter -> {

            for (String id : ids)
                if (!containsEntry(id)) throw new StorageException(IdNotFound);

            deleteEntries(new ArrayList<>(ids));

            emitter.onComplete();
        });
    }

    @Override
    public Observable<String> createAll(Collection<? extends BinaryStorable> items) {
        // Rejects an id repeated within items or already stored before writing anything; ids are
        // emitted from a HashSet, so their order may differ from items.
        return Observable.create(emitter -> {
            Set<String> readChecked = new HashSet<>();
            for (BinaryStorable entry : items) {
                String id = (String) entry.getId();
                if (readChecked.contains(id) || containsEntry((String) entry.getId()))

                    throw new StorageException(CreationException, "Entry already exists");

                else readChecked.add(id);
            }

            addEntries(new ArrayList<>(items));
            for (String id : readChecked) {
                emitter.onNext(id);
            }

            emitter.onComplete();
        });
    }

    /**
     * Writes without deleting, so create and createAll rule out existing names first.
     */
    void addEntries(List<? extends BinaryStorable> items) throws StorageException {
        updateArchive(new ArrayList<>(items), Collections.emptyList());
    }

    public Single<String> create(BinaryStorable entry) {
        return Single.create((emitter) -> {
            if (containsEntry((String) entry.getId()))
                throw new StorageException(CreationException, "Entry already exists: " + entry.getId());

            addEntries(Collections.singletonList(entry));
            emitter.onSuccess((String) entry.getId());
        });
    }

    public Completable deleteOne(String id) {
        return Completable.create((emitter) -> {
            // A missing id fails with IdNotFound and no message, while getWith passes the id.
            if (!containsEntry(id)) throw new StorageException(IdNotFound);

            deleteEntries(Collections.singletonList(id));
            emitter.onComplete();
        });
    }


}
