package checklist;

import com.quanedex.notepat.notes.checklist.ChecklistItem;

/**
 * Observer for monitoring changes in checklist items.
 */
public interface ChecklistListener {

    /**
     * Called when the text of the provided item has been changed.
     *
     * @param item Item that has been changed.
     */
    void onItemTextChanged(ChecklistItem item, String value, boolean isDebounced);

    /**
     * Called when the checked value of the provided item has been changed.
     * @param item Item that has been changed.
     */
    void onItemChecked(ChecklistItem item, boolean isChecked);

    /**
     * Called when the newline character has been inserted into the item's EditText.
     *
     * @param item Item to which the text was inserted.
     */
    void onNewlineInserted(ChecklistItem item);

    /**
     * Deletion button has been clicked for the item of the provided ViewHolder.
     *
     * @param viewHolder ViewHolder of the deleted item.
     */
    void onDeleteClicked(ChecklistViewHolder viewHolder);
}
