/*
 * Headless activity that imports text files as new text notes or exports notes as plain text
 * files, chosen in onCreate by the "isImport" or "isExport" extra. Imports take URIs from the
 * intent or, if there are none, from a system open-document picker. Exports go to a given folder,
 * to a picked folder tree, or, for a single note, to one document the user creates. The long work
 * runs on the io scheduler behind a progress dialog via runWithProgress, and each done-callback
 * sets RESULT_OK, shows a count and finishes. importNotes hands its result to the done-callback
 * through an AtomicReference that it replaces with only the successful URIs.
 */
package com.quanedex.notepat.importexport;

import logging.Logger2;

import app.analytics.logging.LoggingTracker;
import app.core.AppComponents;
import app.navdrawer.ErrorReporter;
import app.notelist.NoteTransactions;
import app.support.AppUtils;
import checklist.ChecklistText;
import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import storage.document.DocumentFile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.AbstractNote;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <b>Exports</b>:
 * <ul>
 * <li>
 *     1 note on 1 text file
 * </li>
 * <li>
 *     n notes on 1 text file each
 * </li>
 * </ul>
 *
 * <p>
 * <b>Imports</b>
 * <ul>
 *     <li>
 *         1 text note per file
 *     </li>
 * </ul>
 */
public class ImportExportActivity extends AppCompatActivity {

    /**
     * These three request codes tell the picker results apart in onActivityResult.
     */
    private static final int EXPORT_SELECT_FOLDER_REQUEST_CODE = 1200;
    private static final int EXPORT_SEND_FILE_REQUEST_CODE = 1300;
    private static final int IMPORT_REQUEST_CODE = 1100;
    private static final String INTENT_EXTRA_NOTE_IDS = "noteIds";

    /**
     * Set in onCreate before any intent handling; every other method expects them to be non-null.
     */
    private NoteRepository2 noteRepository;
    private ErrorReporter errorHandler;
    private Logger2 log;

    /**
     * Without a folder extra, handleExportIntent asks the user where to write.
     */
    public static Intent createExportIntent(Context context, String[] noteIds) {
        return createExportIntentInFolder(context, noteIds, null);
    }

    /**
     * tempDir is stored as the "folder" extra and parsed back as a URI; when its text contains the
     * cache directory path, notes are written with plain file I/O.
     */
    public static Intent createExportIntentInFolder(Context context, String[] noteIds, String tempDir) {
        final Intent intent = new Intent();
        intent.setClass(context, ImportExportActivity.class);
        intent.putExtra("isExport", true);
        if(tempDir != null){
            intent.putExtra("folder", tempDir);
        }
        intent.putExtra(INTENT_EXTRA_NOTE_IDS, noteIds);
        return intent;
    }

    public static Intent createImportIntent(Context context) {
        return createImportIntentWithUris(context, null);
    }

    /**
     * The URIs travel as strings; importNotes parses each one with Uri.parse.
     */
    public static Intent createImportIntentWithUris(Context context, String[] uris) {
        final Intent intent = new Intent();
        intent.setClass(context, ImportExportActivity.class);
        intent.putExtra("isImport", true);
        if (uris != null) {
            intent.putExtra("importUris", uris);
        }
        return intent;
    }

    /**
     * Imports notes as text notes
     */
    private void importNotes(AtomicReference<List<String>> importUris) {
        // Runs on the io thread. Each URI is handled on its own: a failure shows an error on the
        // UI thread and the loop moves on. Afterwards the shared reference holds only the saved
        // URIs, so 3 URIs with 1 too big give a toast for 2.
        List<String> remainingFails = importUris.get();
        List<String> successfulImports = new ArrayList<>();
        for (String uriString : remainingFails) {
            try {
                Uri uri = Uri.parse(uriString);
                Pair<String, String> titleAndContent = withDefaultTitle(this,
                        readUriContent(this, uri));
                String title = titleAndContent.first;
                String content = titleAndContent.second;

                TextNote note = noteRepository.createTextNote();
                note.setTitle(title);
                note.setText(content);
                // blockingAwait waits for the save, so a URI is recorded as a success only after
                // the save completes; a save error goes to the generic catch.
                noteRepository.getMetadataStore().saveNote(note.getId(), note).blockingAwait();
                successfulImports.add(uriString);
            } catch (FileTooBigException fileTooBigException) {
                // The too-big case gets its own handler, which receives the URI and size carried
                // by the exception.
                runOnUiThread(() -> errorHandler.showFileTooBig(fileTooBigException));
            } catch (Exception exception) {
                runOnUiThread(() -> errorHandler.showError(exception));
            }
        }
        importUris.set(successfulImports);
    }

    /**
     * Single-note export into the document the user created. A null id or URI does nothing. Any
     * failure is wrapped in RuntimeException so the Completable fails and runWithProgress shows
     * the error.
     */
    private void exportNoteTo(String noteId, Uri whereTo) {
        log.log("[ImExAc] expAs " + noteId + " as " + whereTo);
        if (noteId != null && whereTo != null) {
            try {
                final String fileName = whereTo.getLastPathSegment(); // eg. some.txt
                // A path under the cache directory is written with ordinary file I/O; any other
                // URI is treated as a document URI and opened through DocumentFile.
                if (isInCacheDir(whereTo)) {
                    writeNoteToFolder(noteId, whereTo.getPath(), fileName);
                } else {
                    final DocumentFile documentFile = DocumentFile.fromSingleUri(this, whereTo);
                    writeNoteToDocument(noteId, documentFile, fileName);
                }
            } catch (Exception e) {
                log.log("[ImExAc] expAs " + e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * With a folder extra, exports at once. Otherwise exactly one id opens a create-document
     * picker named after the note's title or the no-title string, while zero or several ids open a
     * folder-tree picker. The picker result comes back in onActivityResult.
     */
    private void handleExportIntent(Intent intent) {
        try {
            if(intent.hasExtra("folder")) {
                final Uri treeUri = Uri.parse(intent.getStringExtra("folder"));
                final String[] noteIds = intent.getStringArrayExtra(INTENT_EXTRA_NOTE_IDS);
                runWithProgress(
                        getString(R.string.progress_exporting_ellipsis),
                        Completable.fromAction(() -> exportNotes(noteIds, treeUri)),
                        createExportDoneCallback(noteIds, treeUri)
                );
            }else{
                final String[] noteIds = intent.getStringArrayExtra(INTENT_EXTRA_NOTE_IDS);
                if (noteIds != null && noteIds.length == 1) {
                    final AbstractNote note = loadNote(noteIds[0]);
                    if (note != null) {
                        launchCreateDocument(
                                TextUtils.isEmpty(note.getTitle())
                                        ? getString(R.string.no_title)
                                        : note.getTitle());
                    }
                } else {
                    launchOpenDocumentTree();
                }
            }
        } catch (Exception exception) {
            // A failure while loading or launching shows the error and closes the activity.
            errorHandler.showError(exception);
            finish();
        }
    }

    /**
     * File names for all ids are built once, before any writing, so duplicate titles get distinct
     * names across the whole batch.
     */
    private void exportNotes(String[] noteIds, Uri uri) throws IOException {
        String noteIdsEx = noteIds == null ? "null" : String.valueOf(noteIds.length);
        log.log("[ImExAc] exp to " + uri + " " + noteIdsEx);
        if (noteIds != null && uri != null) {
            Map<String, String> filenames = buildFileNames(noteIds, noteRepository, getResources());
            if (isInCacheDir(uri)) {
                exportNotesToFolder(noteIds, uri, filenames);
            } else {
                exportNotesToDocuments(noteIds, DocumentFile.fromTreeUri(this, uri), filenames);
            }
        }
    }

    /**
     * If fileName.txt already exists, System.nanoTime() is appended before the extension, e.g.
     * "Shopping" becomes "Shopping" followed by the nanoTime digits and ".txt"; otherwise the file
     * is "Shopping.txt". getBytes() uses the platform default charset.
     */
    private void writeNoteToFolder(String noteId, String rootFolder,
                                   String fileName) throws IOException {
        File targetDir = new File(rootFolder);
        final TextNote note = loadNote(noteId);
        String uniqueFileName;
        List<String> dirFileNames = Arrays.asList(
                targetDir.list() == null ? new String[0] : targetDir.list());
        if (dirFileNames.contains(fileName + ".txt")) {
            uniqueFileName = fileName + System.nanoTime();
        } else {
            uniqueFileName = fileName;
        }
        uniqueFileName += ".txt";
        File f = new File(targetDir, uniqueFileName);

        try (FileOutputStream stream = new FileOutputStream(f)) {
            stream.write(noteToText(note).getBytes());
        }
    }

    private void exportNotesToFolder(String[] noteIds, Uri uri,
                                     Map<String, String> filenames) throws IOException {
        // A URI without a path writes nothing; each note gets the name buildFileNames chose for
        // it.
        String rootFolder = uri.getPath();
        if (rootFolder != null) {
            for (String noteId : noteIds) {
                writeNoteToFolder(noteId, rootFolder, filenames.get(noteId));
            }
        }
    }

    /**
     * Writes the note's text into the document's own URI, so the target is the document the user
     * already created; a null documentFile writes nothing.
     */
    private void writeNoteToDocument(String noteId, @Nullable DocumentFile documentFile, String fileName) throws IOException {
        final TextNote note = loadNote(noteId);
        if(TextUtils.isEmpty(fileName)){
            if (TextUtils.isEmpty(note.getTitle())) {
                fileName = getString(R.string.no_title);
            }else{
                fileName = note.getTitle();
            }
        }
        if (documentFile != null) {
            Uri fileUri = documentFile.getUri();
            try (OutputStream stream = getContentResolver().openOutputStream(fileUri)) {
                stream.write(noteToText(note).getBytes());
            }
        }
    }

    /**
     * Creates one text/plain file per note inside the chosen tree. A StorageException while
     * loading a note is logged and the loop goes on with the rest, and the last such failure is
     * rethrown as IOException at the end. An IOException while writing is not caught and stops the
     * loop at that note. A null result from createFile skips that note.
     */
    private void exportNotesToDocuments(String[] noteIds, DocumentFile documentFile, Map<String, String> filenames) throws IOException {
        StorageException failure = null;
        for (String noteId : noteIds) {
            try {
                final TextNote note = loadNote(noteId);
                DocumentFile newFile = documentFile.createFile("text/plain", filenames.get(noteId));
                if (newFile != null) {
                    Uri fileUri = newFile.getUri();
                    try (OutputStream stream = getContentResolver().openOutputStream(fileUri)) {
                        stream.write(noteToText(note).getBytes());
                    }
                }
            } catch (StorageException e) {
                log.log("[ImExAc] exToDoTr, " + e);
                failure = e;
            }
        }
        if (failure != null) {
            throw new IOException(failure);
        }
    }

    @NonNull
    private Action createExportDoneCallback(String[] noteIds, Uri uri) {
        return () -> {
            log.log("[ImExAc] exprtd to " + uri + ", " + AppUtils.abbreviateArray(noteIds));
            setResult(RESULT_OK);
            if (noteIds.length > 0) {
                String toastMessage = String.format(getString(R.string.exprtd), noteIds.length);
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
            finish();
        };
    }

    @NonNull
    private Action createImportDoneCallback(AtomicReference<List<String>> importUris) {
        return () -> {
            if (importUris.get().size() > 0) {
                noteRepository.notifyListeners();
                String toastMessage =
                        String.format(getString(R.string.imprtd), importUris.get().size());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT)
                        .show();
            }
            log.log("[ImExAc] imprtd " + AppUtils.abbreviateCollection(importUris.get()));
            setResult(RESULT_OK);
            finish();
        };
    }

    /**
     * Maps note ids to file names built from note titles.
     * Duplicate titles get a counter suffix, so each note gets its own file name.
     */
    static Map<String, String> buildFileNames(String[] noteIds, NoteRepository2 noteRepository, Resources res) throws StorageException {
        // Metadata is looked up in the active index first and then in the storage note list. Ids
        // found in neither are skipped and get no entry. Example: titles A, A, empty, A give A,
        // A(1), the no-title string, A(2).
        Map<String, String> fileNames = new HashMap<>();
        final NoteIndex index = noteRepository.loadNotesMetadata();
        final NoteIndex trashIndex = (NoteIndex) noteRepository.getStorage().getNoteList().blockingGet();

        final Map<String, Integer> titleConflicts = new HashMap<>();
        for (String id : noteIds) {
            final NoteMetadata meta = index.findMetadata(id) == null
                    ? trashIndex.findMetadata(id)
                    : index.findMetadata(id);
            if (meta == null) {
                continue;
            }
            final String title = TextUtils.isEmpty(meta.getTitle())
                    ? res.getString(R.string.no_title)
                    : meta.getTitle();
            // The counter starts at 0, so the first note with a given title keeps the bare title.
            if(!titleConflicts.containsKey(title)){
                titleConflicts.put(title, 0);
            }
            final Integer repeatCounter = titleConflicts.get(title);
            final String finalTitle = String.format(
                    "%s%s",
                    title,
                    repeatCounter > 0 ? "(" + repeatCounter + ")" : "");
            fileNames.put(meta.getId(), finalTitle);
            titleConflicts.put(title, repeatCounter + 1);
        }
        return fileNames;
    }


    /**
     * A checklist note is exported as Markdown via ChecklistText, any other note as its raw text,
     * and null as an empty string.
     */
    static String noteToText(TextNote note) {
        if (note != null) {
            if (note.getChecklist() != null) {
                return ChecklistText.toMarkdown(note.getChecklist());
            } else {
                return note.getText();
            }
        }
        return "";

    }

    /**
     * Sources are tried in order: the "importUris" extra, then the intent data, then every
     * ClipData item, which is how several files come back from a picker with multiple selection.
     * Exceptions are swallowed, and uris is replaced by an empty array only if it is still null.
     */
    private String[] getIntentUris(Intent intent) {
        String[] uris = null;
        try {
            if (intent.hasExtra("importUris")) {
                uris = intent.getStringArrayExtra("importUris");
            } else if (intent.getData() != null) {
                uris = new String[]{intent.getData().toString()};
            }else if(intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                uris = new String[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris[i] = clipData.getItemAt(i).getUri().toString();
                }
            }
        } catch (Exception ignore) {}
        if (uris == null) {
            uris = new String[0];
        }
        return uris;
    }

    public static Pair<String, String> readSharedContent(Context ctx, Intent intent) throws FileTooBigException {
        // handle three fields of send intent:
        // from "share title" text   - EXTRA_SUBJECT
        // from text of intent       - EXTRA_TEXT
        // from file                 - uri
        Pair<String, String> subjectContent = Pair.create(null, null);
        // A file URI from the data or EXTRA_STREAM takes precedence over the text extras.
        // FileTooBigException is passed on. Any other failure keeps the pair set so far, and
        // withDefaultTitle then fills in the no-title string and empty text.
        try {
            final Object fileUri;
            if (intent.getData() != null) {
                fileUri = intent.getData();
            } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                fileUri = intent.getExtras().get(Intent.EXTRA_STREAM);
            } else {
                fileUri = null;
            }
            if (fileUri != null) { // import from file
                subjectContent = readUriContent(ctx, Uri.parse(fileUri.toString()));
            } else { // import intent built with EXTRA_TEXT text
                final String content = intent.getStringExtra(Intent.EXTRA_TEXT);
                final String maybeTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                subjectContent = Pair.create(maybeTitle, content);
            }
        } catch (FileTooBigException ex){
            throw ex;
        } catch (Exception ignore) {
        }
        return withDefaultTitle(ctx, subjectContent);
    }

    /**
     * The size check runs only when a limit is configured and the provider reports a size. For
     * example, limit 1000 and size 1500 throws, with 1500 stored on the exception. The display
     * name becomes the title, so a missing name falls back to the no-title string in
     * withDefaultTitle.
     */
    @SuppressLint("Range")
    private static Pair<String, String> readUriContent(Context ctx, Uri uri) throws FileTooBigException {
        final Long maxSizeLimit = FileTooBigException.getMaxSizeLimit(ctx);
        if(maxSizeLimit != null) {
            final Long fsize = AppUtils.queryLong(ctx, uri, OpenableColumns.SIZE);
            if (fsize != null && fsize > maxSizeLimit) {
                throw new FileTooBigException(uri).setFileSize(fsize);
            }
        }
        final String content = AppUtils.readTextFromUri(ctx, uri);
        final String fname = AppUtils.queryString(ctx, uri, OpenableColumns.DISPLAY_NAME);
        return Pair.create(fname, content);
    }

    private void handleImportIntent(Intent intent) {
        String[] _uris = getIntentUris(intent);
        // Arrays.asList gives a fixed-size list; importNotes only reads it and then swaps in a new
        // list, so it is never changed in place.
        List<String> uris = Arrays.asList(_uris);
        AtomicReference<List<String>> importUris = new AtomicReference<>(uris);
        if (importUris.get().size() > 0) {
            // import intent passes file uris, import directly
            log.log("[ImExAc] imNo " + importUris.get().size());
            runWithProgress(getString(R.string.progress_importing_ellipsis),
                    Completable.fromAction(() -> importNotes(importUris)),
                    createImportDoneCallback(importUris)
            );

        } else {
            // fallback, no intent with file uri, launch system file dialog to select file to import
            launchOpenDocument();
        }
    }

    private boolean isInCacheDir(Uri uri) {
        return uri != null && uri.toString().contains(getCacheDir().toString());
    }

    private boolean isExportRequest() {
        return getIntent() != null && getIntent().hasExtra("isExport");
    }

    private boolean isImportRequest() {
        return getIntent() != null && getIntent().hasExtra("isImport");
    }

    @NonNull
    private static Pair<String, String> withDefaultTitle(Context ctx, Pair<String, String> subjectContent) {
        String subject = subjectContent.first;
        String content = subjectContent.second;
        if(content == null){
            content = "";
        }
        if(subject == null){
            subject = ctx.getString(R.string.no_title);
        }
        return Pair.create(subject, content);
    }

    /**
     * Ids the repository lists are read from it. Any other id is read from storage with a blocking
     * get, and any error there, including a note that is not a TextNote, becomes a
     * StorageException of type IOException.
     */
    private TextNote loadNote(String noteId) throws StorageException {
        if(noteRepository.getNoteIds().contains(noteId)){
            return noteRepository.getTextNote(noteId);
        } else {
            final NoteTransactions storage = noteRepository.getStorage();
            try {
                return (TextNote) storage.getNote(noteId).blockingGet();
            } catch (Exception e) {
                throw new StorageException(StorageExceptionType.IOException, e);
            }
        }
    }

    /**
     * Allows several text files at once; they come back as ClipData, which getIntentUris reads.
     * Without a picker app, a message is shown and the activity finishes.
     */
    private void launchOpenDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("text/plain");
        try {
            startActivityForResult(intent, IMPORT_REQUEST_CODE);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getApplicationContext(), R.string.no_file_picker, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    /**
     * subscribeOn moves the work onto the io scheduler while the dialog observes it, and
     * ignoreElements keeps only completion or error. An error is logged, shown, and ends the
     * activity; completion runs the callback.
     */
    private void runWithProgress(String message, Completable completable, Action callback) {
        ProgressBarDialogFragment.show(this, completable.subscribeOn(Schedulers.io()).toObservable(), message)
                .ignoreElements()
                .doOnError(e -> log.log("[ImExAc] shPrBa " + AppUtils.shortStackTrace(e)))
                .subscribe(callback, e ->{
                    errorHandler.showError(new Exception(e));
                    finish();
                });
    }

    /**
     * The chosen document URI returns under EXPORT_SEND_FILE_REQUEST_CODE and is passed to
     * exportNoteTo.
     */
    private void launchCreateDocument(String suggestedFileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, suggestedFileName);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        try {
            startActivityForResult(intent, EXPORT_SEND_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException exception) {
            log.log("[ImExAc] shSeFoNam " + exception);
            Toast.makeText(getApplicationContext(), R.string.no_file_picker, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    /**
     * The chosen tree URI returns under EXPORT_SELECT_FOLDER_REQUEST_CODE and becomes the export
     * target.
     */
    private void launchOpenDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, EXPORT_SELECT_FOLDER_REQUEST_CODE);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getApplicationContext(), R.string.no_file_picker, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            finish();
            return;
        }
        if (requestCode == IMPORT_REQUEST_CODE) {
            // user has selected file on external file picker, import is initiated by user
            String[] _uris = getIntentUris(data);
            List<String> uris = Arrays.asList(_uris);
            AtomicReference<List<String>> importUris = new AtomicReference<>(uris);
            log.log("[ImExAc] onAcRe im " + importUris.get().size());
            runWithProgress(getString(R.string.progress_importing_ellipsis),
                    Completable.fromAction(() -> importNotes(importUris)),
                    createImportDoneCallback(importUris)
            );

        } else if (requestCode == EXPORT_SELECT_FOLDER_REQUEST_CODE) {

            final Uri treeUri = data.getData();
            final String[] noteIds = getIntent().getStringArrayExtra(INTENT_EXTRA_NOTE_IDS);
            runWithProgress(
                    getString(R.string.progress_exporting_ellipsis),
                    Completable.fromAction(() -> exportNotes(noteIds, treeUri)),
                    createExportDoneCallback(noteIds, treeUri)
            );
        } else if (requestCode == EXPORT_SEND_FILE_REQUEST_CODE) {
            final Uri fileUri = data.getData();
            final String[] noteIds = getIntent().getStringArrayExtra(INTENT_EXTRA_NOTE_IDS);
            if (noteIds.length == 1) {
                final String noteId = noteIds[0];
                runWithProgress(
                        getString(R.string.progress_exporting_ellipsis),
                        Completable.fromAction(() -> exportNoteTo(noteId, fileUri)),
                        createExportDoneCallback(noteIds, fileUri)
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppComponents appComp = AppComponents.getInstance(this);
        noteRepository = appComp.getNotesController();
        LoggingTracker tracker = appComp.getTracker();
        errorHandler = new ErrorReporter(tracker, this);
        log = tracker.getLogger();
        if (isImportRequest()) {
            handleImportIntent(getIntent());
        } else if (isExportRequest()) {
            handleExportIntent(getIntent());
        }
    }

}
