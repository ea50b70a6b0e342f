package callbacks;

/**
 * Told when the checked state of a list item changes.
 */
public interface CheckChangeListener {
    void onChanged(Object item, Object checked);
}
