/*
 * Binds the configure activity's new-note floating action button from its inflated view tree; the
 * constructor does all the work.
 */
package com.quanedex.notepat.ui.widgets;

import android.view.View;

import butterknife.Unbinder;

import com.quanedex.notepat.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import butterknife.internal.Utils;

public class TextNoteWidgetConfigureActivity_ViewBinding implements Unbinder {
  public TextNoteWidgetConfigureActivity_ViewBinding(TextNoteWidgetConfigureActivity activity, View source) {
    // Fails with an exception naming the field if the view is missing or of another type.
    activity.addNoteButton = Utils.findRequiredViewAsType(source, R.id.widget_config_new_note, "field 'addNoteButton'", FloatingActionButton.class);
  }

  /** Keeps no reference to the activity, so there is nothing to release. */
  @Override
  public void unbind() {
  }
}
