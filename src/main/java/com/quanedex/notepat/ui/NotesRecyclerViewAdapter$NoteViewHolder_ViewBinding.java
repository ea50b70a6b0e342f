/*
 * Connects the three text views of a note row to the holder's fields by resource id, and clears
 * them again on unbind.
 */
package com.quanedex.notepat.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanedex.notepat.R;

public class NotesRecyclerViewAdapter$NoteViewHolder_ViewBinding<T extends NotesRecyclerViewAdapter.NoteViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public NotesRecyclerViewAdapter$NoteViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the row layout lacks the id or the view is not a TextView; the quoted
    // field name is used in that error message.
    target.noteIdTextiew = Utils.findRequiredViewAsType(source, R.id.list_elem_note_id_textview, "field 'noteIdTextiew'", TextView.class);
    target.noteTitleTextView = Utils.findRequiredViewAsType(source, R.id.note_list_title_text, "field 'noteTitleTextView'", TextView.class);
    target.noteLastEditTime = Utils.findRequiredViewAsType(source, R.id.note_list_last_edit_time, "field 'noteLastEditTime'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind is rejected, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.noteIdTextiew = null;
    target.noteTitleTextView = null;
    target.noteLastEditTime = null;

    this.target = null;
  }
}
