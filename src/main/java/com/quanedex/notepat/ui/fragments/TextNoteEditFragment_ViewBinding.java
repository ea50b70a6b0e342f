/*
 * Fills the title and content EditText fields of a TextNoteEditFragment from its view, and sets
 * both to null on unbind.
 */
package com.quanedex.notepat.ui.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;

import com.quanedex.notepat.R;

import bindings.ViewUtils;

public class TextNoteEditFragment_ViewBinding implements Unbinder {
    private TextNoteEditFragment target;

    public TextNoteEditFragment_ViewBinding(TextNoteEditFragment target, View source) {
        this.target = target;
        target.titleEdit = ViewUtils.findViewAsType(source, R.id.textNoteTitleEdit, "field 'titleEdit'",
                EditText.class);
        target.textEdit = ViewUtils.findViewAsType(source, R.id.textNoteContentEdit, "field 'textEdit'",
                EditText.class);
    }

    @Override
    public void unbind() {
        TextNoteEditFragment target = this.target;
        if (target == null) {
            return;
        }
        // Clearing target first makes a second unbind a no-op, so the fragment's fields are nulled
        // only once.
        this.target = null;
        target.titleEdit = null;
        target.textEdit = null;
    }
}
