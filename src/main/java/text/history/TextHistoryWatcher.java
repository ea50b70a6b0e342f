/*
 * Watches an editable text and turns each change into a TextEdit. beforeTextChanged captures the
 * replaced text, and onTextChanged pairs it with the inserted text. An edit merges into the newest
 * undo entry when allowed, and recording empties the redo stack. undo and redo apply an entry,
 * move its copy to the other stack and return the cursor position, with recording paused
 * meanwhile.
 */
package text.history;

import logging.Logger2;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayDeque;
import java.util.Deque;

/*
 * Records text edits for undo and redo.
 */

public class TextHistoryWatcher implements TextWatcher  {

    private Logger2 logger;
    private boolean recording = false;

    CharSequence beforeText;

    /**
     * Both deques act as stacks whose top is the last element, pushed with add and popped with
     * pollLast.
     */
    Deque undoStack = new ArrayDeque();
    Deque redoStack = new ArrayDeque();

    public TextHistoryWatcher(Logger2 logger) {
        this.logger = logger;
    }

    @Override
    public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
        if (recording) {
            try {
                // Keeps the count characters from start that are about to be replaced; on failure
                // beforeText becomes null and onTextChanged skips recording.
                beforeText = seq.subSequence(start, start + count);
            } catch (Exception e) {
                beforeText = null;
                logger.log("[TeViChHi] "
                                + "beTeCh, " + e);
            }
        }
    }

    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onTextChanged(CharSequence seq, int start, int count, int after) {
        if (recording) {
            if (beforeText != null) {
                try {
                    // Here after is the length of the new text, so this takes the inserted
                    // characters at the same start.
                    CharSequence afterText = seq.subSequence(start, start + after);
                    TextChange change = new TextEdit(start, beforeText, afterText,
                            logger);
                    if (!undoStack.isEmpty()) {
                        TextChange lastChange = ((TextChange) undoStack.peekLast());
                        if (lastChange.canMerge(change)) {
                            change = lastChange.merge(change);
                            // The merged entry replaces the previous top rather than sitting
                            // beside it.
                            undoStack.pollLast();
                        }
                    }
                    record(change);
                } catch (Exception e) {
                    logger.log("[TeViChHi] "
                                    + "onTeCh, " + e);
                }
            }
        }
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void record(TextChange textChange) {
        undoStack.add(textChange);
        redoStack.clear();
    }

    public boolean canUndo() {
        return undoStack.size() > 0;
    }

    public boolean canRedo() {
        return redoStack.size() > 0;
    }

    public Integer undo(Editable editable) {
        Integer result = null;
        try {
            if (canUndo()) {
                TextChange change = (TextChange) undoStack.pollLast();
                // The copy is the entry's inverse, so redo can reapply what this undo removes.
                redoStack.add(change.copy());

                boolean wasRecording = recording;
                // Recording is off while the change is applied, since applying it may fire this
                // watcher's callbacks; finally restores the prior flag even if apply throws.
                recording = false;
                try {
                    change.apply(editable);
                    result = change.getCursorPosition();
                } finally {
                    recording = wasRecording;
                }
            }
        } catch (Exception e) {
            logger.log("[TeViChHi] "
                            + "undo, " + e);
        }

        return result;
    }

    public Integer redo(Editable editable) {
        Integer result = null;
        try {
            if (canRedo()) {
                TextChange change = (TextChange) redoStack.pollLast();
                undoStack.add(change.copy());

                boolean wasRecording = recording;
                recording = false;
                try {
                    change.apply(editable);
                    result = change.getCursorPosition();
                } finally {
                    recording = wasRecording;
                }
            }
        } catch (Exception e) {
            logger.log("[TeViChHi] "
                            + "redo, " + e);
        }

        return result;
    }

}
