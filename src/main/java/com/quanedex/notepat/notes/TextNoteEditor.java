/*
 * Drives a text note's editing session. loadNote fills the revert store and the work store the
 * first time a note is opened, reads the repository copy and publishes the note's fields as
 * LiveData. UI edits come back through recordAction and undoEdit/redoEdit, which refresh undo
 * availability; the checklist methods change the published Checklist in place and then repost it.
 * saveNote always writes the work store, and writes the repository note only when saving is
 * forced, at which point the undo/redo log is flushed. currentNote and savedNote are shared state
 * set by loadNote, so saveNote and setNoteColor have no effect until a note is loaded; clearNotes
 * resets both.
 */
package com.quanedex.notepat.notes;

import logging.Logger2;

import checklist.ChecklistText;
import com.quanedex.notepat.utils.functional.Function;
import search.MatchList;
import text.history.TextChange;
import text.history.TextHistoryWatcher;

import android.app.Application;
import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import app.core.AppComponents;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.notes.checklist.ChecklistItem;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.storage.StorageException;

import java.util.Collection;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * <p>ViewModel for editing a text note. Changes to text data are recorded with
 * {@link TextHistoryWatcher}.
 *
 * <p>The editor works with the current note (from the {@link #workingNoteStore work store}), the
 * saved note (from the note repository) and a copy kept in the {@link #savedNoteStore revert store}.
 * Title, text, color, checklist and undo/redo availability are exposed as live data.
 */
public class TextNoteEditor extends AndroidViewModel {
    private final Logger2 logger;
    private final NoteRepository2 noteRepository;
    private final MutableLiveData<Integer> colorData;
    private final MutableLiveData<String> titleData;
    private final MutableLiveData<Spanned> textData;
    private final MutableLiveData<Boolean> hasTextData;
    /**
     * Accumulates a prefix and a length delta for each undo or redo, e.g. "u-3r3". It is logged
     * and cleared only when saveNote writes to the repository.
     */
    private final StringBuilder undoRedoLog = new StringBuilder();
    /**
     * Note loaded from the work store.
     */
    private TextNote currentNote;
    /**
     * Note loaded from the note repository.
     */
    private TextNote savedNote;
    /**
     * Revert store.
     */
    private final NoteRepository savedNoteStore;
    /**
     * Work store.
     */
    private final NoteRepository workingNoteStore;
    private final TextHistoryWatcher undoManager;
    private final MutableLiveData<MatchList> actionData;
    private final MutableLiveData<Boolean> flagData;
    /**
     * Span merge threshold read from config and passed to every toSpanned call.
     */
    private final Long mergeSpansMinLen;
    /**
     * When true, every saveNote also writes the repository note, as if immediate were set.
     */
    private boolean alwaysSave;
    private boolean suppressUndo;
    private final MutableLiveData<Checklist> checklistData;
    private final MutableLiveData<Boolean> canUndoData;
    private final MutableLiveData<Boolean> canRedoData;

    public TextNoteEditor(Application application) {
        // The two NoteRepository instances are built with different names and serve as the revert
        // store and the work store.
        this(application, new NoteRepository(application, "rvrtcp"),
                new TextHistoryWatcher(AppComponents.getInstance(application).getDataCache()),
                new NoteRepository(application, "wrkcp"));
    }

    private TextNoteEditor(Application application, NoteRepository savedNoteStore, TextHistoryWatcher undoManager, NoteRepository workingNoteStore) {
        super(application);
        // The same data cache that backs the history watcher is used as the logger.
        logger = AppComponents.getInstance(application).getDataCache();
        noteRepository = AppComponents.getInstance(application).getNotesController();
        titleData = new MutableLiveData<>("");
        textData = new MutableLiveData<>(new SpannedString(""));
        hasTextData = new MutableLiveData<>(false);
        canUndoData = new MutableLiveData<>(false);
        canRedoData = new MutableLiveData<>(false);
        this.savedNoteStore = savedNoteStore;
        this.workingNoteStore = workingNoteStore;
        this.undoManager = undoManager;
        actionData = new MutableLiveData<>();
        flagData = new MutableLiveData<>(false);
        colorData = new MutableLiveData<>();
        mergeSpansMinLen = AppComponents.getInstance(application)
                .getAdConfig().getLong(AppConfigParam.MERGE_SPANS_MIN_LEN);
        checklistData = new MutableLiveData<>();
    }

    /**
     * Applies an operation to the editable text and logs the change of the text length.
     */
    private Integer applyAndLog(Editable textInput, Function operation, String logPrefix) {
        // Length is measured before and after the operation, so the log records the net change.
        // For example, undoing a 3-character insertion appends "u-3".
        int lenBefore = textInput.length();
        Integer opResult = (Integer) operation.apply(textInput);
        int lenAfter = textInput.length();
        undoRedoLog.append(logPrefix).append(lenAfter - lenBefore);
        refreshUndoRedoState();
        return opResult;
    }

    public void setChecklistItemText(ChecklistItem item, String text, boolean notifyObservers) {
        Checklist checklist = checklistData.getValue();
        // Positions outside the list are ignored. Only the list entry at the item's position is
        // edited, not the passed item object.
        if (checklist != null && item.getPosition() >= 0 && item.getPosition() < checklist.size()) {
            checklist.getItems().get(item.getPosition()).setText(text);
            // Passing false changes the data without notifying, so observers see the change only
            // on a later post.
            if (notifyObservers) checklistData.postValue(checklist);
        }
    }

    /**
     * Adds a text action to the recorder.
     */
    public void recordAction(TextChange action) {
        undoManager.record(action);
        refreshUndoRedoState();
    }

    public TextHistoryWatcher getUndoManager() {
        return undoManager;
    }

    private boolean isCurrentNote(NoteRequest noteKey) {
        String noteId = noteKey.noteId;
        // An empty or null id never matches, so such a request always reloads.
        return currentNote != null
                && !TextUtils.isEmpty(noteId)
                && noteId.equals(currentNote.getId());
    }

    /**
     * Makes sure the revert store holds the note and publishes whether the note has text.
     */
    private void prepareSavedNote(NoteRequest noteKey) throws StorageException {
        // Copied only when absent, so the revert copy keeps the note as it was when first copied.
        if (!savedNoteStore.hasWorkNote(noteKey)) {
            savedNoteStore.copyToWorkStore(noteKey);
        }
        TextNote loadedWorkingNote = savedNoteStore.getWorkNote(noteKey);
        boolean hasText = loadedWorkingNote != null && !TextUtils.isEmpty(loadedWorkingNote.getText());
        // setValue requires the main thread, so loadNote must run there.
        hasTextData.setValue(hasText);
    }

    private void loadSavedNote(NoteRequest noteKey) throws StorageException {
        savedNote = noteRepository.getTextNote(noteKey.noteId);
    }

    private void loadWorkingNote(NoteRequest noteKey) throws StorageException {
        // An existing working copy is reused, which keeps unsaved edits across reloads.
        if (!workingNoteStore.hasWorkNote(noteKey)) {
            workingNoteStore.copyToWorkStore(noteKey);
        }
        currentNote = workingNoteStore.getWorkNote(noteKey);
    }

    public String getWorkingNoteId() {
        Set<NoteRequest> workingNoteRequests = workingNoteStore.getPendingRequests();
        // Returns the id of the first pending request; with several pending requests, the choice
        // follows the set's iteration order.
        return (!workingNoteRequests.isEmpty() ? workingNoteRequests.iterator().next().noteId : null);
    }

    public TextNote getSavedNote() {
        return savedNote;
    }

    /**
     * Returns whether the current note has the same last edit time as the note in the work store.
     * Returns null if {@link #currentNote} isn't loaded, the work store has no such note or reading
     * it fails.
     */
    public Boolean isSameAsStored(NoteRequest noteKey) {
        Boolean isSameAsStored = null;
        if (currentNote != null) {
            try {
                AbstractNote workingNote = workingNoteStore.getWorkNote(noteKey);
                if (workingNote != null) {
                    // A null last edit time on the current note throws here and is swallowed,
                    // giving null.
                    isSameAsStored = currentNote.getLastEditTime().equals(workingNote.getLastEditTime());
                }
            } catch (Exception e) {
            }
        }
        return isSameAsStored;
    }

    /**
     * Loads working and revert notes only if currently loaded note differs from the note requested
     * to load. Publishes title, formatted text, color and checklist of the current note.
     */
    public void loadNote(NoteRequest noteKey) throws StorageException {
        // The revert copy is prepared before the working copy and the repository note are read.
        // Repeated calls for the already loaded note skip all storage access and only republish.
        if (!isCurrentNote(noteKey)) {
            prepareSavedNote(noteKey);
            loadWorkingNote(noteKey);
            loadSavedNote(noteKey);
        }
        if (currentNote != null) {
            titleData.setValue(currentNote.getTitle());
            // Styled text is rebuilt from markup with the configured span threshold on every call.
            textData.setValue(currentNote.toSpanned(logger, mergeSpansMinLen));
            colorData.setValue(currentNote.getColor());
            checklistData.setValue(currentNote.getChecklist());
        }
    }

    /**
     * @param fromPosition Position the item is currently at.
     * @param toPosition   Position the item should be moved to.
     */
    public void updateChecklistRange(int fromPosition, int toPosition, boolean notify) {
        Checklist checklist = checklistData.getValue();
        if (checklist != null) {
            // Moves the item within the published list in place; observers see the move only when
            // notify is true.
            checklist.moveItem(fromPosition, toPosition);
            if (notify) checklistData.postValue(checklist);
        }
    }

    public void splitItemOnNewlines(ChecklistItem item) {
        final Checklist checklist = checklistData.getValue();
        if (checklist != null && item != null && item.getText() != null && item.getText().contains("\n")) {
            try {
                // The -1 limit keeps trailing empty parts. For example, "a\nb\n" at position 2
                // becomes "a", with "b" inserted at 3 and an empty item at 4.
                String[] newTexts = item.getText().split("\n", -1);
                if (newTexts.length > 1) {
                    checklist.getItems().get(item.getPosition()).setText(newTexts[0]);
                    int counter = 1;
                    for (int i = item.getPosition() + 1; counter < newTexts.length; i++, counter++) {
                        checklist.insertItem(i, newTexts[counter]);
                    }
                    checklistData.postValue(checklist);
                }
            } catch (Exception e) {
                // Any failure is logged with the item and not rethrown.
                logger.log("[TeNoEd] onNeLiInChIt, item=" + item);
            }
        }
    }

    public void refreshUndoRedoState() {
        // Uses setValue, so callers must be on the main thread.
        canUndoData.setValue(undoManager.canUndo());
        canRedoData.setValue(undoManager.canRedo());
    }

    public Integer undoEdit(Editable textInput) {
        return applyAndLog(textInput, input -> undoManager.undo((Editable) input), "u");
    }

    public Integer redoEdit(Editable textInput) {
        return applyAndLog(textInput, input -> undoManager.redo((Editable) input), "r");
    }

    public void replaceChecklistItems(Collection<Integer> removeItems) {
        Checklist checklist = checklistData.getValue();
        if (checklist != null) {
            // Removes the given indices from the published list in place, then reposts it.
            checklist.removeItems(removeItems);
            checklistData.postValue(checklist);
        }
    }

    /**
     * Publishes title, formatted text and checklist of the note kept in the revert store.
     */
    @SneakyThrows
    public void publishSavedNote(NoteRequest noteKey) {
        // Colour is not republished here, unlike in loadNote.
        TextNote workNote = savedNoteStore.getWorkNote(noteKey);
        if (workNote != null) {
            titleData.setValue(workNote.getTitle());
            textData.setValue(workNote.toSpanned(logger, mergeSpansMinLen));
            checklistData.setValue(workNote.getChecklist());
        }
    }

    public LiveData getActionData() {
        return actionData;
    }

    public LiveData getColorData() {
        return colorData;
    }

    public LiveData getTitleData() {
        return titleData;
    }

    public LiveData getTextData() {
        return textData;
    }

    public LiveData getFlagData() {
        return flagData;
    }

    public LiveData getHasText() {
        return hasTextData;
    }

    public LiveData getCanUndo() {
        return canUndoData;
    }

    public LiveData getCanRedo() {
        return canRedoData;
    }

    public LiveData getChecklistData() {
        return checklistData;
    }

    /**
     * Updates the work store with the given data. If saving is always on or {@code immediate} is set,
     * also stores the data in {@link #savedNote} when that note exists in the repository.
     *
     * @return true if the saved note was stored
     */
    public boolean saveNote(NoteRequest noteKey, String newTitle, Spanned newText, boolean immediate, boolean suppressEventLogs, Integer highlightPosition) throws StorageException {
        boolean success = false;
        if (currentNote != null) {
            // The working copy is replaced by the note the store returns. The checklist is passed
            // as a new Checklist built from the published one, not the instance observers hold.
            currentNote = workingNoteStore.updateWorkNote(noteKey, newTitle, newText, currentNote.getColor(), checklistData.getValue() != null ? new Checklist(checklistData.getValue()) : null, suppressEventLogs, highlightPosition);
            if (alwaysSave || immediate) {
                // savedNote must already be loaded here. A note that was never stored in the
                // repository is not created, so the result stays false.
                if (noteRepository.isNoteStored(savedNote.getId())) {
                    savedNote.setTitle(newTitle);
                    savedNote.setFormattedText(newText);
                    savedNote.setColor(currentNote.getColor());
                    savedNote.setChecklist(checklistData.getValue() != null ? new Checklist(checklistData.getValue()) : null);
                    savedNote.setHighlight(highlightPosition);
                    // The undo/redo log is flushed only on repository saves, so entries from saves
                    // to the work store alone build up until then.
                    logger.log(("[TeNoEd] saTeNo, undoRedo:" + undoRedoLog));
                    undoRedoLog.setLength(0);
                    noteRepository.saveNote(savedNote, suppressEventLogs);
                    success = true;
                }
            }
        }
        return success;
    }

    public void appendChecklistItem() {
        Checklist checklist = checklistData.getValue();
        if (checklist != null) {
            // Inserting at size appends after the last item.
            insertChecklistItem(checklist.size());
        }
    }

    public void insertChecklistItem(int position) {
        Checklist checklist = checklistData.getValue();
        if (checklist != null) {
            try {
                // A null text inserts a blank item; an out-of-range position is caught and logged
                // below.
                checklist.insertItem(position, null);
                checklistData.postValue(checklist);
            } catch (IndexOutOfBoundsException e) {
                logger.log("[TeNoEd] adCheIt, pos=" + position + ", " + e);
            }
        }
    }

    /**
     * When checking item at a position which does not exist, does nothing.
     */
    public void setChecklistItemChecked(ChecklistItem item, boolean checked) {
        Checklist checklist = checklistData.getValue();
        if (checklist != null && item.getPosition() >= 0 && item.getPosition() < checklist.size()) {
            checklist.getItems().get(item.getPosition()).setChecked(checked);
            checklistData.postValue(checklist);
        }
    }

    public void setAlwaysSave(boolean alwaysSave) {
        this.alwaysSave = alwaysSave;
    }

    public void setSuppressUndo(boolean suppressUndo) {
        this.suppressUndo = suppressUndo;
    }

    public boolean isSuppressUndo() {
        return suppressUndo;
    }

    /**
     * Updates color in work note and saves it. Color value is observable by views.
     */
    public void setNoteColor(Integer colorValue, NoteRequest noteKey, boolean immediate) {
        try {
            if (currentNote != null) {
                // The colour is logged in hex, e.g. -65536 becomes "FFFF0000"; null is logged as
                // "null".
                String hex = colorValue != null ? Integer.toHexString(colorValue).toUpperCase() : "null";
                logger.log("[TeNoEd] setNoCol #" + hex);
                currentNote.setColor(colorValue);
                // The save rebuilds styled text from the current note and keeps its title and
                // highlight, so only the colour changes.
                saveNote(noteKey, currentNote.getTitle(), currentNote.toSpanned(logger, mergeSpansMinLen), immediate, false, currentNote.getHighlight());
                // Posted after the save, so if saving throws, observers are not told of the new
                // colour.
                colorData.postValue(colorValue);
            }
        } catch (StorageException e) {
            logger.log("[TeNoEd] setNoCol err, " + e);
        }
    }

    public void convertChecklistToText() {
        Checklist checklist = checklistData.getValue();
        if (checklist != null) {
            Spanned spannedText = ChecklistText.toSpanned(checklist);
            // Clearing the checklist and posting the rendered text switches the editor to text
            // mode. Undo state is reposted from the watcher as it stands.
            checklistData.postValue(null);
            textData.postValue(new SpannedString(spannedText));
            canUndoData.postValue(undoManager.canUndo());
            canRedoData.postValue(undoManager.canRedo());
        }
    }

    /**
     * Publishes the checklist parsed from the text and an empty text. Undo and redo availability
     * are set to false.
     */
    public void convertTextToChecklist(Spanned textInput) {
        Checklist convertedChecklist = ChecklistText.parseChecklist(textInput);
        checklistData.postValue(convertedChecklist);
        textData.postValue(new SpannedString(""));
        canUndoData.postValue(false);
        canRedoData.postValue(false);
    }

    /**
     * Publishes the matches found in the note to observers.
     *
     * @param matchList object with data of matching phrases inside the note
     */
    public void setActionEvent(MatchList matchList) {
        actionData.postValue(matchList);
    }

    public void setUndoEnabled(boolean isUndoEnabled) {
        // Turns recording of new changes on or off in the history watcher.
        undoManager.setRecording(isUndoEnabled);
    }

    public void setFlag(boolean flag) {
        flagData.setValue(flag);
    }

    public void clearNotes(boolean clearStore) {
        // Forgets both loaded notes, so the next loadNote reloads. Only the work store is cleared
        // on request; the revert store keeps its copy.
        currentNote = null;
        savedNote = null;
        if (clearStore) {
            try {
                workingNoteStore.clearWorkStore();
            } catch (StorageException e) {
                logger.log("[TeNoEd] invTxtNt, " + e);
            }
        }
    }

    /**
     * States text cursor position preference.
     */
    public enum CursorPositionPref {
        /**
         * Declaration order matters, because a stored preference is an index into values().
         */
        BEGINNING, END, DEFAULT_LAST_SAVED_POSITION;

        public static CursorPositionPref fromPreferences(Context context) {
            CursorPositionPref prefValue = DEFAULT_LAST_SAVED_POSITION;
            if (context != null && PreferenceManager.getDefaultSharedPreferences(context) != null) {
                try {
                    // The default is the preference array entry at the ordinal of
                    // DEFAULT_LAST_SAVED_POSITION, and it is used when no value is stored.
                    String defaultOption = context.getResources().getStringArray(R.array.pref_values_text_cursor_start_p)[prefValue.ordinal()];
                    int prefValueIdx = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(context.getString(R.string.key_text_cursor_start_pos_p), defaultOption));
                    // For example, a stored "0" gives BEGINNING; an index outside the enum keeps
                    // the default.
                    if (prefValueIdx >= 0 && prefValueIdx < values().length) prefValue = values()[prefValueIdx];
                } catch (Exception e) {
                    // A non-numeric value or a missing resource ends up here, and the default is
                    // returned after logging.
                    Logger2 logger = AppComponents.getInstance(context).getDataCache();
                    if (logger != null) logger.log("[TeNoEd] fromPrefs, " + e);
                }
            }
            return prefValue;
        }
    }
}
