/*
 * Binds one ChecklistItem to a row's checkbox, text field and delete button, and reports user
 * actions to a ChecklistListener. Each bind detaches the checkbox and text listeners before
 * setting values, so filling the row from the item is not echoed back as a user change, then
 * attaches them again. Text edits are written straight into the bound item and forwarded with
 * isDebounced false. A typed newline is caught by a NewlineFilter placed first among the field's
 * filters.
 */
package checklist;

import logging.Logger2;

import search.HighlightColors;
import search.MatchList;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.checklist.ChecklistItem;

/**
 * {@link RecyclerView.ViewHolder} for checklist items. Allows to bind an EditText and Checkbox
 * from the layout file to a {@link ChecklistItem} object.
 */
public class ChecklistViewHolder extends RecyclerView.ViewHolder {

    private final CheckBox checkBox;
    private final EditText editText;
    private final ImageButton deleteButton;
    private final ChecklistListener listener;
    private final Logger2 logger;

    /**
     * Item from the last bind; the text watcher acts on whichever item is stored here.
     */
    private ChecklistItem item;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Writes the edit into the bound item first, then reports it to the listener.
            item.setText(s.toString());
            if (listener != null) {
                listener.onItemTextChanged(item, s.toString(), false);
            }
        }
    };

    public ChecklistViewHolder(View itemView, ChecklistListener listener, Logger2 logger) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.item_check_checkbox);
        editText = itemView.findViewById(R.id.item_check_text);
        deleteButton = itemView.findViewById(R.id.item_check_delete);
        this.listener = listener;
        this.logger = logger;
    }

    public void bind(ChecklistItem item, boolean readOnly, MatchList matchList) {
        this.item = item;
        // A null item leaves every view and listener as the previous bind set them.
        if (this.item != null) {
            // The listener is cleared before setChecked so restoring the stored state is not
            // reported as a user check.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (listener != null)
                    listener.onItemChecked(item, isChecked);
            });

            // The watcher is removed while the text is set, so binding neither writes back into
            // the item nor notifies the listener.
            editText.removeTextChangedListener(textWatcher);
            if (item.getText() != null) {
                // A failing setText is logged, and the field keeps its previous content.
                try {
                    editText.setText(item.getDisplayText());
                } catch (Exception e) {
                    logger.log("[ChkViHo] bindCheIt, " + e);
                }
            } else {
                editText.setText("");
            }

            editText.addTextChangedListener(textWatcher);

            // Prepend the newline filter
            InputFilter[] oldFilters = editText.getFilters();
            // The new NewlineFilter goes at index 0 so it sees input before the existing filters.
            InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
            System.arraycopy(oldFilters, 0, newFilters, 1, oldFilters.length);
            newFilters[0] = new NewlineFilter(listener, item);
            editText.setFilters(newFilters);

            deleteButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDeleteClicked(ChecklistViewHolder.this);
                }
            });

            // Read-only disables editing, deleting, checking and dragging for the row.
            editText.setEnabled(!readOnly);

            // Highlights are painted after the text is set, since setText replaces the field's
            // content. The item's position selects which matches apply.
            if (matchList != null) {
                HighlightColors.paintHighlights(editText, matchList, item.getPosition());
            }

            deleteButton.setEnabled(!readOnly);
            checkBox.setEnabled(!readOnly);

            // Disable drag for read-only mode
            itemView.findViewById(R.id.item_check_drag_handle).setEnabled(!readOnly);
        }
    }

    public ChecklistItem getItem() {
        return item;
    }

    @Override
    public String toString() {
        // Logs both the absolute and the binding adapter positions along with the item.
        return String.format("[ChecklistViewHolder] adaptPos=%d bindPos=%d item=%s",
                getAbsoluteAdapterPosition(), getBindingAdapterPosition(), item);
    }
}
