package callbacks;

/**
 * Told when the selection (or the composing range) of a note text changes.
 */
public interface SelectionListener {
    void onSelectionChanged(int selStart, int selEnd);
}
