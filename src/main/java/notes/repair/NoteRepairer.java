/*
 * Detects and repairs text notes that fail to load or whose stored file looks damaged.
 * confirmRepair asks the user, and only on agreement repairNote tests the note through the saver.
 * It then recovers the note from the work copy or else the revert copy, reattaches metadata and
 * saves it, and reports the outcome in a dialog and to an optional callback. Separately,
 * loadCorruptedNotes finds notes whose file is empty, copies each file into a corrupted folder and
 * deletes the note. Note files resolve through ContextFileAccess under the folder name given at
 * construction.
 */
package notes.repair;

import logging.Logger2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import app.core.AppComponents;
import app.storage.file.ContextFileAccess;
import app.support.AppUtils;
import app.support.SupportMailer;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteSaver;
import com.quanedex.notepat.notes.NoteRepository;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.quanedex.notepat.utils.functional.Consumer;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

public class NoteRepairer {

    /**
     * textNoteRepo serves every get, getAll and delete call below; notesInternalFolderName is the
     * subfolder, resolved by ContextFileAccess, that holds one file per note id.
     */
    public NoteRepairer(Context context, NoteSaver textNoteRepo, String notesInternalFolderName, Logger2 logger2) {
        this.context = context;
        this.repository = textNoteRepo;
        this.folder = notesInternalFolderName;
        this.logger = logger2;
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Guards against starting a repair whose dialogs would target an activity already torn down.
     */
    private boolean isDestroyed(AppCompatActivity activity) {
        return activity.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    /**
     * Matches the one delete failure that restoreFromCorrupted tolerates, so a note without
     * metadata still counts as removed.
     */
    private boolean isDeletingWithoutMetadata(Throwable error) {
        return error instanceof StorageException &&
                ((StorageException) error).getExceptionType() == StorageExceptionType.DeletingStorableWithoutMetadata;
    }

    /**
     * Turns a trial load into a repair decision: a clean load emits false (nothing to repair), an
     * IdNotFound storage error completes empty, and any other failure emits true. blockingGet
     * waits on the subscribing thread and returns the error or null instead of throwing.
     */
    private Maybe checkNoteExists(String noteId) {
        return Maybe.create(res -> {
            Throwable error = repository.get(noteId).ignoreElement().blockingGet();
            if (error == null) {
                res.onSuccess(false);
                return;
            }
            if (error instanceof StorageException) {
                StorageExceptionType type = ((StorageException) error).getExceptionType();
                if (type == StorageExceptionType.IdNotFound) {
                    res.onComplete();
                } else {
                    res.onSuccess(true);
                }
            } else {
                res.onSuccess(true);
            }
        });
    }

    // Copies the note's file into the corrupted folder, then deletes the note.
    private Completable restoreFromCorrupted(String noteId) {
        // corruptedFilesFor is empty when the id is no longer listed; then nothing is copied or
        // deleted and the Completable simply completes.
        return corruptedFilesFor(noteId)
                .flatMapCompletable(corrupted -> {
                    AppUtils.copyFile((File) corrupted, corruptedFile(((File) corrupted).getName()));
                    logger.log("[DevStgCln] mv " + ((File) corrupted).getName());
                    // A DeletingStorableWithoutMetadata error becomes completion; any other delete
                    // error fails this Completable and, through loadCorruptedNotes, the whole
                    // sweep.
                    return repository.delete(noteId).onErrorComplete(error -> isDeletingWithoutMetadata((Throwable) error));
                });
    }

    /**
     * Emits the recovered, saved note. It stays empty when the note loads fine, its id is unknown,
     * or neither copy holds it, and it fails on other storage errors from reading a copy.
     */
    private Maybe repairNote(String noteId) {
        return checkNoteExists(noteId).flatMap((exists) -> {
            if ((Boolean) exists) {
                return loadFromCopies(noteId);
            } else {
                return Maybe.empty();
            }
        }).map(note -> {
            // Metadata from the controller's loaded set replaces whatever the copy carried when an
            // entry exists for this id; the note is then passed to saveNoteAndNotify.
            NoteRepository2 c = AppComponents.getInstance(context).getNotesController();
            if (c != null) {
                if (c.loadNotesMetadata() != null) {
                    NoteMetadata metadata = (NoteMetadata) c.loadNotesMetadata().getMetadata(noteId);
                    if (metadata != null) {
                        ((TextNote) note).setMetadata(metadata);
                    }
                }
            }
            c.saveNoteAndNotify((TextNote) note);
            return note;
        });
    }

    /**
     * A null reason marks the empty case where no copy was found; the dialog's positive answer
     * opens the support contact flow.
     */
    private void showRepairFailed(AppCompatActivity activity, Throwable reason) {
        if (reason != null) {
            logger.log(AppUtils.shortStackTrace(reason));
        }
        logger.log("[DevStgCln]rprTxtNt, rpr fld, throwable: " + reason);
        CustomDialogFragment.showMessageWithDefaults(activity, activity.getString(R.string.failed_to_fix), CustomDialogFragment.ButtonConfig.OK_CANCEL, yes -> {
            if ((Boolean) yes) {
                SupportMailer.contactSupport(activity);
            }
        });
    }

    private void showRepairSuccess(AppCompatActivity activity) {
        logger.log("[DevStgCln]rprTxtNt, rpr scs!");
        CustomDialogFragment.showMessageWithDefaults(activity, activity.getString(R.string.note_fixed), CustomDialogFragment.ButtonConfig.OK, cancel -> {
        });
    }

    /**
     * resultCallback may be null. It gets true only when a note was recovered and saved, and false
     * on decline, on error, or when no recoverable copy exists.
     */
    public void confirmRepair(AppCompatActivity activity, String noteId, Consumer<Boolean> resultCallback) {
        CustomDialogFragment.showMessageWithDefaults(activity, activity.getString(R.string.want_to_repair_note), CustomDialogFragment.ButtonConfig.OK_CANCEL, shouldRepair -> {
            logger.log("[DevStgCln]rprTxtNt, repairing " + noteId + ", shouldRepair: " + shouldRepair);
            // If the user agrees but the activity is destroyed, neither the repair nor the
            // callback runs. No scheduler is applied, so the blocking load in checkNoteExists runs
            // on the thread that delivers the dialog answer.
            if ((Boolean) shouldRepair && !isDestroyed(activity)) {
                analytics.logEvent("crptd_rpr", null);
                repairNote(noteId).subscribe(note -> {
                            if (resultCallback != null) {
                                resultCallback.accept(true);
                            }
                            showRepairSuccess(activity);
                        }, err -> {
                            if (resultCallback != null) {
                                resultCallback.accept(false);
                            }
                            showRepairFailed(activity, (Throwable) err);
                        },
                        () -> {
                            // Completion without a value means nothing was repaired, so it is
                            // reported as a failure with no cause.
                            if (resultCallback != null) {
                                resultCallback.accept(false);
                            }
                            showRepairFailed(activity, null);
                        });
            } else if (!(Boolean) shouldRepair && resultCallback != null) {
                resultCallback.accept(false);
            }
        });
    }

    /**
     * Returns the working note id when its file exists as a regular file but lacks the stream
     * header checked by AppUtils. Otherwise, or if any step throws, it returns null, logging the
     * exception.
     */
    public String checkLastOpenedNote(TextNoteEditor editor) {
        try {
            String lastOpenedNoteId = editor.getWorkingNoteId();
            if (lastOpenedNoteId != null) {
                File lastOpenedNote = getNoteFile(lastOpenedNoteId);
                if (lastOpenedNote != null) {
                    if (!AppUtils.hasStreamHeader(lastOpenedNote)) {
                        return lastOpenedNoteId;
                    }
                }
            }
        } catch (Exception e) {
            logger.log("[NoOp] chLaOpNoCo, " + e);
        }
        return null;
    }

    /**
     * flatMapCompletable runs the restores for all ids without ordering, and the first failing
     * restore ends the result with that error.
     */
    public Completable loadCorruptedNotes() {
        return corruptedNoteIds()
                .flatMapCompletable(id -> restoreFromCorrupted((String) id));
    }

    // Ids of notes whose stored file is empty.
    Observable corruptedNoteIds() {
        // Each id goes through corruptedFilesFor, which lists all ids again and drops any that
        // vanished meanwhile. File.length() also returns 0 for a missing file, so an id with no
        // file on disk is reported too; e.g. ids a and b with files of 0 and 120 bytes yield only
        // a.
        return repository.getAll()
                .flattenAsObservable(ids -> (Iterable) ids)
                .flatMapMaybe(id -> corruptedFilesFor((String) id).map(file -> Pair.create(id, file)))
                .filter(pair -> ((File) ((Pair) pair).second).length() == 0)
                .map(p -> (String) ((Pair) p).first);
    }

    /**
     * Target for copies made by restoreFromCorrupted; the copy keeps the note file's name inside a
     * corrupted subfolder.
     */
    File corruptedFile(String name) {
        return new ContextFileAccess(context).fileFor("corrupted/" + name);
    }

    /**
     * Resolves to folder/noteId only if noteId is among the saver's ids; the file is checked
     * neither for existence nor for damage.
     */
    Maybe corruptedFilesFor(String noteId) {
        return repository.getAll()
                .flatMapMaybe(noteIds -> {
                    if (((Collection) noteIds).contains(noteId)) {
                        return Maybe.just(noteId);
                    } else {
                        return Maybe.empty();
                    }
                })
                .map(id -> {
                    return new ContextFileAccess(context).fileFor(folder + "/" + noteId);
                });
    }

    /**
     * Unlike corruptedFilesFor, this checks the disk and returns null for a missing path or a
     * directory.
     */
    public File getNoteFile(String noteId) {
        ContextFileAccess fileAccess = new ContextFileAccess(context);
        File noteFile = fileAccess.fileFor(folder + "/" + noteId);
        if (noteFile != null && noteFile.exists() && noteFile.isFile()) {
            return noteFile;
        }
        return null;
    }

    /**
     * The revert copy is consulted only when the work copy completes empty; an error from the work
     * copy skips the fallback. Both stores are built fresh on each call.
     */
    Maybe loadFromCopies(String noteId) {
        NoteRepository workCopy = new NoteRepository(context, "wrkcp");
        NoteRepository revertCopy = new NoteRepository(context, "rvrtcp");
        Maybe result = loadNoteFromWorkCopy(noteId, workCopy)
                .switchIfEmpty(loadNoteFromWorkCopy(noteId, revertCopy));
        return result;
    }

    /**
     * Emits the note held for noteId by one of the store's pending requests, or completes empty
     * when no request matches or no note is read.
     */
    Maybe loadNoteFromWorkCopy(String noteId, NoteRepository store) {
        return Maybe.create(res -> {
            TextNote textNote = null;
            final Set<NoteRequest> requests = store.getPendingRequests();
            NoteRequest key = null;
            // No break: when several requests share the id, the last one in the set's iteration
            // order wins.
            for (NoteRequest k : requests) {
                if (TextUtils.equals(noteId, k.noteId)) {
                    key = k;
                }
            }
            if (key != null) {
                try {
                    textNote = store.getWorkNote(key);
                } catch (StorageException e) {
                    // Deserialization failures complete empty so loadFromCopies can fall back to
                    // the revert copy; other storage errors fail the Maybe.
                    if (e.getExceptionType().equals(StorageExceptionType.DeserializationFailed)) {
                        logger.log("[DevStgCln] geNoFrWrkCp, err: DeserializationFailed, wrkCp=" + store);
                        res.onComplete();
                    } else {
                        res.onError(e);
                    }
                }
            }
            logger.log("[DevStgCln] geNoFrWrkCp, noteId=" + noteId + " txtNote.null=" + (textNote == null) + " wrkCp=" + store);
            if (textNote != null) {
                res.onSuccess(textNote);
            } else {
                res.onComplete();
            }
        });
    }

    private final NoteSaver repository;
    private final FirebaseAnalytics analytics;
    private final Logger2 logger;
    private final String folder;
    private final Context context;
}
