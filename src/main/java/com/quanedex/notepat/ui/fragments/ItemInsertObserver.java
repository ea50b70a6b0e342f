/*
 * Watches checklist adapter insertions. After layout it scrolls to a single row appended at the
 * end, and it focuses the text field of the row at positionStart, except when a multi-row insert
 * fills the whole list.
 */
package com.quanedex.notepat.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;

import java.util.List;

/**
 * Scroll newly added checklist item to view and switch focus to the task text field.
 */
class ItemInsertObserver extends RecyclerView.AdapterDataObserver {

    final ChecklistFragment fragment;

    ItemInsertObserver(ChecklistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);

        // Skip when the whole list was inserted at once, unless it is a single item
        final List<?> data = fragment.adapter.getCurrentList();
        // Example: loading 5 rows into an empty list (start 0, size 5, count 5) skips both
        // actions. One row into an empty list only switches focus. One row appended at index 4 of
        // 5 scrolls and focuses.
        final boolean shouldScroll = !((positionStart == 0) && (data.size() == itemCount));
        final boolean shouldSwitchFocus = (positionStart == 0) && (itemCount == 1);

        if (!shouldScroll && !shouldSwitchFocus) {
            return;
        }

        // Posting lets the RecyclerView lay out the new rows first. The nested post waits again so
        // the row scrolled into view has a view holder to focus.
        fragment.recyclerView.post(() -> {
            if (positionStart == data.size() - 1 && itemCount == 1) {
                fragment.recyclerView.scrollToPosition(positionStart);
            }

            fragment.recyclerView.post(() -> {
                RecyclerView.ViewHolder viewHolder = fragment.recyclerView.findViewHolderForAdapterPosition(positionStart);
                if (viewHolder != null) {
                    View updateTextInput = viewHolder.itemView.findViewById(R.id.item_check_text);
                    if (updateTextInput != null) {
                        updateTextInput.requestFocus();
                    }
                }
            });

        });
    }

}
