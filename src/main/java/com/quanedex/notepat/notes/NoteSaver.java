/*
 * Saves text notes through the inherited batch operations and then updates each note's metadata
 * entry from the note's title, edit date, preview, color and highlight. saveNote writes one note
 * and then updates its metadata through the single repository. putAll waits for initialization,
 * writes every note, then updates all metadata in one pass. An optional validator, set from
 * outside, checks note JSON strings.
 */
package com.quanedex.notepat.notes;

import app.notes.batch.BatchNoteOperations;
import app.notes.batch.Repository;
import app.notes.batch.ScheduledSingleRepository;
import logging.Logger2;
import app.storage.Identifiable;
import app.json.JsonConverter;

import android.text.TextUtils;

import com.quanedex.notepat.storage.StorageException;

import java.util.Collection;
import java.util.HashMap;

import io.reactivex.Completable;
import io.reactivex.Observable;

public class NoteSaver extends BatchNoteOperations {

    private JsonConverter validator;

    public NoteSaver(Repository repository, ScheduledSingleRepository singleRepository, Logger2 settings) {
        super(repository, singleRepository, settings);
    }

    /**
     * Creates an empty index backed by a new HashMap.
     */
    static NoteIndex newStore(String indexId) {
        return new NoteIndex(indexId, new HashMap<>());
    }

    /**
     * Sets values of passed [metadata] according to values of
     * given [note].
     * @param note TextNote instance the values are taken from
     * @param metadata NoteMetadata instance to be updated
     * @return the passed [metadata] instance, updated
     */
    private NoteMetadata updateMetadata(TextNote note, NoteMetadata metadata) {
        // Fields are overwritten in place; the id, file, deleted flag and creation date keep their
        // old values.
        metadata.setTitle(note.getTitle());
        metadata.setLastEditDate(note.getLastEditTime());
        metadata.setTextPreview(NoteMetadata.textOf(note));
        metadata.setColor(note.getColor());
        metadata.setCursorPosition(note.getHighlight());
        return metadata;
    }

    @Override
    public Completable update(Object storeId, Identifiable item) {
        // The store id must be a String and the item a TextNote, or the casts throw.
        return saveNote((String) storeId, (TextNote) item);
    }

    public Boolean validate(String noteJson) throws StorageException {
        // Returns null, not false, for an empty or null string or when no validator is set, so
        // callers must treat null as not checked.
        return TextUtils.isEmpty(noteJson) || validator == null ? null : (Boolean) validator.convert(noteJson);
    }

    @Override
    public Completable putAll(Collection items) {
        // With Completable.andThen, the metadata pass starts only after every note write
        // completes, and any failed write ends the chain before metadata changes.
        return ensureInitialized().andThen(
                Observable.fromIterable(items)
                .flatMapCompletable(item -> source.update(((TextNote) item).getId(), (TextNote) item))
                .andThen(updateAllWith(items, (item, meta) -> {
                    return updateMetadata((TextNote) item, (NoteMetadata) meta);
                })));
    }

    public void setValidator(JsonConverter validator) {
        this.validator = validator;
    }

    public Completable saveNote(String storeId, TextNote modifiedNote) {
        // Metadata is updated only after the note write completes, through the single repository
        // cast to ScheduledSingleRepository.
        return super.update(storeId, modifiedNote)
            .andThen(updateAndRecord((ScheduledSingleRepository) getSingleRepository(), storeId, metadata -> {
                return updateMetadata(modifiedNote, (NoteMetadata) metadata);
            }));
    }
}
