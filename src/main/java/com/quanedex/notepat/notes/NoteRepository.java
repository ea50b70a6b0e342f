/*
 * Keeps per-request working copies of text notes in a folder-backed store, separate from the main
 * note database. Each copy is stored under a key built from the request's note id and request id,
 * and reads and updates go through that key. Copies handed back to callers have their id reset to
 * the real note id. copyToWorkStore clears the store before adding one copy, and updateWorkNote
 * makes the copy on demand before writing the edited fields back.
 */
package com.quanedex.notepat.notes;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;

import app.core.AppComponents;
import logging.Logger;
import app.notes.batch.SyncStorage;
import app.storage.file.FolderStorage;
import app.storage.file.FolderStorageConfig;

import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.storage.StorageException;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class NoteRepository {
    private final NoteRepository2 noteDb;
    private final SyncStorage workStore;
    /**
     * Set only by the public constructor; the package-private constructor leaves it null, which is
     * why logging checks for it.
     */
    private Logger logger;

    NoteRepository(NoteRepository2 noteDb, SyncStorage workStore) {
        this.noteDb = noteDb;
        this.workStore = workStore;
    }

    public static SyncStorage createWorkStore(Context context, String workStoreKey) {
        FolderStorageConfig config = FolderStorageConfig.forContext(context);
        return new FolderStorage(workStoreKey, config);
    }

    public NoteRepository(Context context, String requestsStoreKey) {
        this(AppComponents.getInstance(context).getNotesController(),
                createWorkStore(context, requestsStoreKey));
        logger = AppComponents.getInstance(context).getLogger();
    }

    /**
     * Returns null when nothing is stored under the request's key. Otherwise it loads the stored
     * note, whose id is the key, and replaces that id with the real note id.
     */
    private TextNote findWorkNote(NoteRequest requested, SyncStorage requestStore) throws StorageException {
        TextNote note = null;
        String collectionId = NoteRequest.toKey(requested);
        if (requestStore.listIds().contains(collectionId)) {
            note = (TextNote) requestStore.get(collectionId);
            note.setId(requested.noteId);
        }
        return note;
    }

    private boolean containsNote(NoteRequest requested, SyncStorage requestStore) throws StorageException {
        return findWorkNote(requested, requestStore) != null;
    }

    void clearWorkStore() throws StorageException {
        for (String id : (Collection<String>) workStore.listIds()) {
            workStore.deleteById(id);
        }
    }

    /**
     * Clearing first leaves at most one working copy, the one for this request. If the database
     * has no note with that id, the store ends up empty.
     */
    void copyToWorkStore(NoteRequest request) throws StorageException {
        clearWorkStore();
        TextNote note = noteDb.getTextNote(request.noteId);
        if (note != null) {
            AbstractNote copy = note.copy();
            copy.setId(NoteRequest.toKey(request));
            workStore.add(copy);
        }
    }

    /**
     * Each stored key is parsed back into a request. The set holds the note id and request id of
     * every working copy, each with edit mode false and no search query.
     */
    public Set getPendingRequests() {
        Set note = new HashSet<>();
        for (String id : (Collection<String>) workStore.listIds()) {
            NoteRequest host = NoteRequest.fromKey(id);
            note.add(host);
        }
        return note;
    }

    public TextNote getWorkNote(NoteRequest request) throws StorageException {
        return findWorkNote(request, workStore);
    }

    boolean hasWorkNote(NoteRequest request) throws StorageException {
        return containsNote(request, workStore);
    }

    /**
     * The last edit time changes only when updateTimestamp is true. Title, text, color, checklist
     * and highlight are overwritten with the passed values on every call.
     */
    TextNote updateWorkNote(NoteRequest request, String title, Spanned formattedText, Integer color, Checklist checklist, boolean updateTimestamp, Integer highlight) throws StorageException {
        if (!hasWorkNote(request)) {
            // The try around the log message means a failure while listing ids or logging cannot
            // stop the copy from being made.
            try {
                if (logger != null) {
                    String opReqs = TextUtils.join(",", workStore.listIds());
                    logger.log("[TeNoEdWoCo] upWoCo hasWorkCp false, " +
                            "opRq=" + request + " ids=" + opReqs);
                }
            } catch (Exception e) {
            }
            copyToWorkStore(request);
        }
        String collectionId = NoteRequest.toKey(request);
        TextNote note = (TextNote) workStore.get(collectionId);
        note.setTitle(title);
        note.setFormattedText(formattedText);
        if (updateTimestamp) {
            note.setLastEditTime(new Date());
        }
        note.setColor(color);
        note.setChecklist(checklist);
        note.setHighlight(highlight);
        workStore.put(collectionId, note);
        // The stored copy carries the key as its id; the caller gets the real note id back.
        note.setId(request.noteId);
        return note;
    }

    @Override
    public String toString() {
        return "[TeNoEdWrkCp] " +
                "wrkCpStg=" + workStore;
    }
}
