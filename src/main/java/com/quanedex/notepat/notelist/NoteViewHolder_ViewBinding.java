/*
 * Fills the four TextView fields of a NoteViewHolder from its item view, and clears them again on
 * unbind.
 */
package com.quanedex.notepat.notelist;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.quanedex.notepat.R;

import bindings.ViewUtils;

public class NoteViewHolder_ViewBinding implements Unbinder {
    /**
     * Held until unbind and null afterwards, which makes later unbind calls return at once.
     */
    private NoteViewHolder target;

    public NoteViewHolder_ViewBinding(NoteViewHolder target, View source) {
        this.target = target;
        // Each lookup passes the view id, the expected TextView type and a string naming the field
        // being filled.
        target.noteCategoriesTextView = ViewUtils.findViewAsType(source, R.id.note_list_elem_categories,
                "field 'noteCategoriesTextView'", TextView.class);
        target.noteTitleTextView = ViewUtils.findViewAsType(source, R.id.note_list_title_text,
                "field 'noteTitleTextView'", TextView.class);
        target.noteLastEditTime = ViewUtils.findViewAsType(source, R.id.note_list_last_edit_time,
                "field 'noteLastEditTime'", TextView.class);
        target.noteTextSearchMatchPreview = ViewUtils.findViewAsType(source, R.id.note_list_elem_text_preview,
                "field 'noteTextSearchMatchPreview'", TextView.class);
    }

    @Override
    public void unbind() {
        NoteViewHolder target = this.target;
        if (target == null) {
            return;
        }
        // Clearing the target first makes unbind run at most once; after that the holder's view
        // fields are null.
        this.target = null;
        target.noteCategoriesTextView = null;
        target.noteTitleTextView = null;
        target.noteLastEditTime = null;
        target.noteTextSearchMatchPreview = null;
    }
}
