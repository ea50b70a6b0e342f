package text.history;

import android.text.Editable;

/**
 * One entry of undo/redo history; apply performs the change on the text.
 */
public interface TextChange {

    TextChange copy();

    void apply(Editable editable);

    /**
     * Position of cursor after applying the change (if no other edits are applied).
     *
     * @return position of the cursor
     */
    int getCursorPosition();

    /**
     * Callers check this before calling merge.
     */
    boolean canMerge(TextChange other);

    TextChange merge(TextChange other);

}
