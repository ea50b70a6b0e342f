/*
 * Connects the title and content EditText fields of a TextNoteFragment to views found by id in its
 * layout, and clears them again on unbind; the binding object holds the target between the two
 * calls.
 */
package com.quanedex.notepat.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanedex.notepat.R;

public class TextNoteFragment_ViewBinding<T extends TextNoteFragment> implements Unbinder {
  protected T target;

  @UiThread
  public TextNoteFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view is not an EditText; the string
    // names the field in that error.
    target.titleEdit = Utils.findRequiredViewAsType(source, R.id.textNoteTitleEdit, "field 'titleEdit'", EditText.class);
    target.textEdit = Utils.findRequiredViewAsType(source, R.id.textNoteContentEdit, "field 'textEdit'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.titleEdit = null;
    target.textEdit = null;

    this.target = null;
  }
}
