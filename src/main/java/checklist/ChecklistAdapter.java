/*
 * ListAdapter diffs each submitted list against the previous one using the callback below. Rows
 * match by id and count as unchanged only when text, checked state and position are all equal. The
 * adapter also keeps its own reference to the submitted list so swapItems can reorder it. Each
 * bind passes the read-only flag and the current highlight styler to the holder, and text size is
 * applied when a row view is created.
 */
package checklist;

import logging.Logger2;

import search.MatchList;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.checklist.ChecklistItem;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for populating a {@link RecyclerView} with {@link ChecklistViewHolder} items.
 */
public class ChecklistAdapter extends ListAdapter<ChecklistItem, RecyclerView.ViewHolder> {

    private final ChecklistListener listener;
    private final Logger2 logger;
    private final Float textSize;
    private final boolean readOnly;

    /**
     * The list last passed to submitList, kept so swapItems can reorder it. It stays null until
     * the first submitList, so swapItems needs that call first.
     */
    private List<ChecklistItem> items;
    /**
     * Highlight matches passed to every bind; null means no highlighting.
     */
    private MatchList textStyler;

    public ChecklistAdapter(ChecklistListener listener, Float textSize, boolean readOnly, Logger2 logger) {
        super(new DiffUtil.ItemCallback<ChecklistItem>() {

            @Override
            public boolean areContentsTheSame(ChecklistItem oldItem, ChecklistItem newItem) {
                return contentEquals(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(ChecklistItem oldItem, ChecklistItem newItem) {
                return idEquals(oldItem, newItem);
            }

            // Position is part of content equality, so an item that moved is rebound and its
            // position-based highlights are repainted.
            public boolean contentEquals(ChecklistItem oldItem, ChecklistItem newItem) {
                return TextUtils.equals(oldItem.getText(), newItem.getText())
                        && oldItem.isChecked() == newItem.isChecked()
                        && oldItem.getPosition() == newItem.getPosition();
            }

            public boolean idEquals(ChecklistItem oldItem, ChecklistItem newItem) {
                // Rows are matched by item id alone.
                return oldItem.getId().equals(newItem.getId());
            }
        });

        this.listener = listener;
        this.textSize = textSize;
        this.readOnly = readOnly;
        this.logger = logger;
    }

    @Override
    public void submitList(List<ChecklistItem> list) {
        this.items = list;
        super.submitList(list);
    }

    /**
     * Swaps two entries of the submitted list in place. It notifies the adapter of nothing, so
     * move notifications are left to the caller.
     */
    public void swapItems(int from, int to) {
        Collections.swap(items, from, to);
    }

    public void bindItem(ChecklistViewHolder holder, int position) {
        holder.bind(getItem(position), readOnly, textStyler);
    }

    @Override
    public ChecklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.checklist_item_layout_new, parent, false);
        // A null textSize keeps the layout's own size; otherwise the size is applied in sp.
        if (textSize != null) {
            TextView editText = view.findViewById(R.id.item_check_text);
            if (editText != null) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
        return new ChecklistViewHolder(view, listener, logger);
    }

    public void setTextStyler(MatchList textStyler) {
        this.textStyler = textStyler;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ChecklistViewHolder instances.
        bindItem((ChecklistViewHolder) holder, position);
    }
}
