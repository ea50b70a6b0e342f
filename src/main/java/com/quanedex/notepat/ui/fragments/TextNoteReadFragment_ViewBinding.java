package com.quanedex.notepat.ui.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanedex.notepat.R;

/**
 * Fills the two view fields of the fragment. unbind does nothing, so the fields keep their views
 * afterwards.
 */
public class TextNoteReadFragment_ViewBinding implements Unbinder {

    @Override
    public void unbind() {

    }

    public TextNoteReadFragment_ViewBinding(final TextNoteReadFragment target, final View source) {
        // ButterKnife throws if the view is missing or has another type. The quoted field name is
        // used in that error message.
        target.titleText = Utils.findRequiredViewAsType(source, R.id.text_note_view_title, "field 'titleText'", TextView.class);
        target.contentText = Utils.findRequiredViewAsType(source, R.id.text_note_view_content, "field 'contentText'", TextView.class);
    }
}
