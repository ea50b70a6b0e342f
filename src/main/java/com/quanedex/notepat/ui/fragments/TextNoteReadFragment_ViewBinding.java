/*
 * Binds the fragment's title and content TextViews by id on construction, and releases them on
 * unbind.
 */
package com.quanedex.notepat.ui.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanedex.notepat.R;

/**
 * Fills the two view fields of the fragment. unbind clears those fields again.
 */
public class TextNoteReadFragment_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, which makes any later unbind call return early.
     */
    private TextNoteReadFragment target;

    @Override
    public void unbind() {
        TextNoteReadFragment target = this.target;
        if (target == null) return;
        this.target = null;
        target.titleText = null;
        target.contentText = null;
    }

    public TextNoteReadFragment_ViewBinding(final TextNoteReadFragment target, final View source) {
        this.target = target;
        // findRequiredViewAsType throws when the id is missing or has a different type, and uses
        // the quoted field name in its message.
        target.titleText = Utils.findRequiredViewAsType(source, R.id.text_note_view_title, "field 'titleText'", TextView.class);
        target.contentText = Utils.findRequiredViewAsType(source, R.id.text_note_view_content, "field 'contentText'", TextView.class);
    }
}
