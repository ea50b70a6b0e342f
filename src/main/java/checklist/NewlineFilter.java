/*
 * Stops a typed or pasted newline from entering a checklist item's text field and hands the split
 * off to the listener.
 */
package checklist;

import android.text.InputFilter;
import android.text.Spanned;

import com.quanedex.notepat.notes.checklist.ChecklistItem;

/**
 * Filter which intercepts the newline character and notifies the {@link ChecklistListener}
 */
public class NewlineFilter implements InputFilter {

    private final ChecklistListener listener;
    private final ChecklistItem item;

    NewlineFilter(ChecklistListener listener, ChecklistItem item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned destination, int destinationStart, int destinationEnd) {
        String text = source.subSequence(sourceStart, sourceEnd).toString();
        // Returning null keeps the input unchanged. When there is a newline, the field keeps only
        // the part before it, while the item's text becomes the full edited text. Pasting "x", a
        // newline and "y" at the end of "ab" leaves "abx" in the field and sets the item text to
        // "abx", a newline and "y" before onNewlineInserted runs.
        int newlineIndex = text.indexOf("\n");
        if (newlineIndex != -1) {
            CharSequence result = source.subSequence(sourceStart, sourceStart + newlineIndex);
            String destString = destination.toString();
            String before = destString.substring(0, destinationStart);
            String inserted = text;
            String after = destString.substring(destinationEnd);
            CharSequence newText = before + inserted + after;
            item.setText(newText.toString());
            listener.onNewlineInserted(item);
            return result;
        }
        return null;
    }
}
