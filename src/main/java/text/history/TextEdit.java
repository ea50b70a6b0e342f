/*
 * One text replacement at index, recording the text before and after it. Applying it puts before
 * back over the after range, which undoes the edit, and copy returns the reversed edit, which
 * redoes it. canMerge and merge fold typing into one entry: either a follow-up edit on the same
 * range, or a single non-whitespace character typed right after this edit's text.
 */
package text.history;

import logging.Logger2;

import android.text.Editable;
import android.text.TextUtils;

import com.quanedex.notepat.notes.ComposingFormatFixer;

class TextEdit implements TextChange {

    final int index;
    final CharSequence before;
    final CharSequence after;

    private final Logger2 logger;

    TextEdit(int index, CharSequence before, CharSequence after, Logger2 logger) {
        this.index = index;
        this.before = before;
        this.after = after;
        this.logger = logger;
    }

    private boolean isSingleCharInsert(TextEdit other) {
        return !isEmpty(other.after) &&
                isEmpty(other.before) &&
                other.after.length() == 1 &&
                !Character.isWhitespace(other.after.charAt(0));
    }

    /**
     * For example, this edit put "ab" at index 5 and ends at 7; a lone "c" inserted at 7
     * qualifies, and merge gives after "abc". A trailing whitespace in this edit, or a whitespace
     * character as the new input, starts a new entry instead.
     */
    private boolean isAdjacentInsert(TextEdit other) {
        return index + after.length() == other.index &&
                !endsWithWhitespace(this) &&
                isSingleCharInsert(other);
    }

    private boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || "".equals(charSequence.toString());
    }

    private boolean endsWithWhitespace(TextEdit other) {
        return !isEmpty(other.after) &&
                Character.isWhitespace(other.after.charAt(other.after.length() - 1));
    }

    /**
     * Matches an edit at the same index that replaces exactly what this one produced, such as "a"
     * inserted at 3 and then changed to "b". merge keeps this edit's before and takes the other's
     * after.
     */
    private boolean isSameRangeEdit(TextEdit other) {
        return index == other.index &&
                !endsWithWhitespace(this) &&
                TextUtils.equals(after, other.before);
    }

    @Override
    public TextChange copy() {
        return reverse();
    }

    /**
     * The replacement of the after range by before runs inside ComposingFormatFixer.fixFormats,
     * which receives the range, the replacing action and the new length before.length(). The first
     * callback given to the fixer does nothing.
     */
    @Override
    public void apply(Editable editable) {
        (new ComposingFormatFixer(editable,
                (indexRef, afterRef) -> {
                }, logger))
                .fixFormats(
                        new ComposingFormatFixer.TextRange(index, after.length() + index),
                        (text) -> ((Editable) text).replace(
                                 index,
                                 after.length() + index,
                                 before),
                        before.length()
                );
    }

    @Override
    public int getCursorPosition() {
        return index + before.length();
    }

    @Override
    public boolean canMerge(TextChange change) {
        return change instanceof TextEdit &&
                (isSameRangeEdit((TextEdit) change) || isAdjacentInsert((TextEdit) change));
    }

    @Override
    public TextChange merge(TextChange change) {
        TextChange mergedChange = new TextEdit(index, before, after, logger);
        if (change instanceof TextEdit) {
            if (isSameRangeEdit((TextEdit) change)) {
                mergedChange = new TextEdit(index, before, ((TextEdit) change).after, logger);
            } else if (isAdjacentInsert((TextEdit) change)) {
                mergedChange = new TextEdit(index, before, TextUtils.concat(after, ((TextEdit) change).after),
                        logger);
            }
        }
        return mergedChange;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextEdit)) {
            return false;
        }
        TextEdit other = (TextEdit) obj;
        return index == other.index && before.equals(other.before) && after.equals(other.after);
    }

    TextEdit reverse() {
        return new TextEdit(index, after, before, logger);
    }

    @Override
    public String toString() {
        return "[TextChange] index=" + index + ", before=" + before + ", after=" + after;
    }

}
