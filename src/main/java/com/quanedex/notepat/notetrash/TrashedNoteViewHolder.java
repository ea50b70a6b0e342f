/*
 * Holds the views of one row in the trash list and fills them from a NoteMetadata. It follows the
 * main note row but has no search highlighting and no creation-time option: bind shows only the
 * last-edit time, and it sets the title as plain text.
 */
package com.quanedex.notepat.notetrash;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteMetadata;

import util.AppUtils;

public class TrashedNoteViewHolder extends RecyclerView.ViewHolder {

    final public View rootView;
    @BindView(R.id.note_list_title_text)
    TextView noteTitleTextView;
    @BindView(R.id.note_list_last_edit_time)
    TextView noteLastEditTime;
    @BindView(R.id.note_list_elem_categories)
    TextView noteCategoriesTextView;
    NoteMetadata note;

    TrashedNoteViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        ButterKnife.bind(this, itemView);
    }

    String getNoteId() {
        // Fallback id returned when there is no note or the note has no id, so callers never get
        // null.
        final String ERROR_ID = "#$@#@$undefined_id_&&(&(&&%%^";
        return note != null && note.getId() != null ? note.getId() : ERROR_ID;
    }

    void setItemActivated(boolean activated) {
        rootView.setActivated(activated);
    }

    void bind(NoteMetadata note, Context context) {
        this.note = note;
        if (note != null) {
            String title = note.getTitle();
            // The title falls back to the text preview, then to the untitled string. A null note
            // shows the error title and leaves the time line as it was.
            if (title != null && !title.isEmpty()) {
                noteTitleTextView.setText(title);
            } else if (!TextUtils.isEmpty(note.getTextPreview())) {
                noteTitleTextView.setText(note.getTextPreview());
            } else {
                noteTitleTextView.setText(R.string.untitled);
            }

            String lastEditString = rootView.getContext().getString(R.string.last_edit);
            String dateString = AppUtils.formatDate(context, note.getLastEditTime());
            noteLastEditTime.setText(lastEditString + dateString);
        } else {
            noteTitleTextView.setText(R.string.title_error);
        }
    }

    void setItemSelected(boolean selected) {
        rootView.setSelected(selected);
    }

    @Override
    public String toString() {
        // Appends the title text now on screen.
        return super.toString() + " '" + noteTitleTextView.getText() + "'";
    }
}
