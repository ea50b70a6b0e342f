/*
 * Edits a plain-text note through a title field and a body field, feeding body edits to the
 * inherited noteEditor's undo manager and applying keyboard input flags from preferences. Once
 * content loads, it picks focus, keyboard and cursor placement from preferences, the saved
 * highlight and any explicit offset. Menu actions run save, undo and redo, revert, the format bar,
 * and a text-to-checklist conversion on a background thread. Menu enablement comes from togglers
 * queued in observeEditor and applied in onPrepareOptionsMenu. Unsaved changes are saved on pause,
 * and the always-save preference is pushed to the editor on resume.
 */
package com.quanedex.notepat.ui.fragments;

import app.dialogs.RevertNoteDialog;

import app.menu.MenuItemToggler;

import io.reactivex.schedulers.Schedulers;

import app.support.AppUtils;

import io.reactivex.Completable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.FormatBarFragment;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.views.NoteEditText;
import com.quanedex.notepat.ui.views.SafeDrawHelper;

import java.util.Collection;

/**
 * The fragment is its own TextWatcher for both fields, so title and body edits each run
 * afterTextChanged, which adds links and refreshes undo/redo state.
 */
public class TextNoteEditFragment extends BaseNoteFragment implements TextWatcher {

    /**
     * Both fields are assigned in onCreateView and stay null until that runs.
     */
    EditText titleEdit, bodyEdit;

    /**
     * Turning autocorrect off adds the no-suggestions flags to both fields. Sentence
     * capitalization is cleared when either preference disables it, and the capitalization
     * preference counts as enabled when it is unset.
     */
    private void applyInputTypes(EditText titleEdit, EditText bodyEdit) {
        if (AppUtils.PrefUtils.isAutocorrectOff(getActivity())) {
            disableSuggestions(titleEdit);
            disableSuggestions(bodyEdit);
        }
        if (AppUtils.PrefUtils.isCapitalizationDisabled(getActivity())
                || !AppUtils.PrefUtils.getPrefBoolean(getActivity(), getString(R.string.pref_key_capitalization), true)) {
            // Masking with the complement clears only the CAP_SENTENCES bit and keeps the class
            // and all other flags.
            titleEdit.setRawInputType(titleEdit.getInputType() & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            bodyEdit.setRawInputType(bodyEdit.getInputType() & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    /**
     * Sets cursor position based on preferences.
     *
     * @param prefPos chosen option for cursor position
     * @param bodyEdit text body
     * @param focusExperiment run experimental "focus" code like showing keyboard?
     */
    private void restoreCursorPosition(TextNoteEditor.CursorPositionPref prefPos,
                                       EditText bodyEdit,
                                       boolean focusExperiment) {
        Context ctx = getContext();
        //nothing to do without a context
        if (ctx == null) {
            return;
        }

        // An explicit offset takes priority over the cursor preference, and only this branch
        // requests focus and shows the keyboard.
        if (textOffset != null) {
            if (focusExperiment) {
                bodyEdit.requestFocus();
                AppUtils.showKeyboard(ctx, bodyEdit);
            }
            // The selection is posted, so it is applied to the text the field holds when the
            // queued task runs.
            bodyEdit.post(() -> {
                try {
                    bodyEdit.setSelection(textOffset);
                } catch (IndexOutOfBoundsException e) {
                    // An offset past the end of the text is dropped rather than retried, so a
                    // later restore falls back to the preference.
                    textOffset = null;
                }
            });
            return;
        }

        // For example, with 120 characters END gives 120, and a saved highlight of 150 is clamped
        // to 120. Any other preference value leaves the cursor at 0.
        bodyEdit.post(() -> {
            int textLen = bodyEdit.getText().length();
            int correctPosition = 0;

            if (prefPos == TextNoteEditor.CursorPositionPref.END) {
                correctPosition = textLen;
            } else if (prefPos == TextNoteEditor.CursorPositionPref.DEFAULT_LAST_SAVED_POSITION) {
                TextNote savedNote = noteEditor.getSavedNote();
                if (savedNote != null && savedNote.getHighlight() != null) {
                    correctPosition = savedNote.getHighlight();
                }
                // Offset tracking is enabled for the last-saved preference even when no highlight
                // was stored.
                cursorOffsetEnabled = true;
            }

            //safety check in case note content's length and cursor position were mismatched
            correctPosition = Math.min(textLen, Math.max(0, correctPosition));

            try {
                bodyEdit.setSelection(correctPosition);
            } catch (IndexOutOfBoundsException e) {
                logger.log("[TeNoEdFr] appCurPos, textLen: " + textLen + ", " + e);
            }
        });
    }

    /**
     * Despite its parameter name, this is called for both the title and the body fields.
     */
    private void disableSuggestions(EditText titleEdit) {
        int inputType = titleEdit.getInputType();
        inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // setRawInputType changes only the type reported to the keyboard, not the transformation
        // method, so the visible-password variation suppresses suggestions without masking the text.
        inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        // setRawInputType changes only the type reported to the keyboard. The visible-password
        // variation is added to suppress suggestions without masking the text.
        titleEdit.setRawInputType(inputType);
    }

    @Override int getMenuResId() {
        return R.menu.menu_note_edit_txt;
    }

    @Override TextView getTitleView() {
        return titleEdit;
    }

    @Override TextView getEditText() {
        return bodyEdit;
    }

    @Override boolean shouldStartEmpty() {
        return false;
    }

    /**
     * Finds the character offset at the top of the visible scroll area. For example, if the
     * container top is at screen y 300 and the scrolled body top is at y -500, the body-relative y
     * is 800. The method returns null on any exception, such as either view being absent from the
     * activity.
     */
    public static Integer getCursorOffsetFromScroll(Activity hostActivity) {
        try {
            ScrollView scrollContainer = hostActivity.findViewById(R.id.scroll_container);
            TextView bodyTextView = hostActivity.findViewById(R.id.plain_text_edit);
            int[] loc = new int[2];
            int[] bodyLoc = new int[2];
            scrollContainer.getLocationOnScreen(loc);
            bodyTextView.getLocationOnScreen(bodyLoc);
            // top of the visible scroll area, in body coordinates
            loc[1] -= bodyLoc[1];

            // With x at 0, this is the offset nearest the start of the first visible line.
            return bodyTextView.getOffsetForPosition(0, loc[1]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Create a new instance of {@code TextNoteEditFragment}.
     * @param openNote request to open note with these parameters
     * @param cursorOffset optional offset denoting new position for the cursor
     * @return new fragment
     */
    public static TextNoteEditFragment newInstance(NoteRequest openNote,
                                                   @Nullable Integer cursorOffset) {
        // The request is stored as a nested bundle. The offset key is written only when non-null,
        // so an absent key means no explicit offset.
        TextNoteEditFragment f = new TextNoteEditFragment();
        Bundle args = new Bundle();
        Bundle bundledNote = openNote.writeToBundle(new Bundle());
        args.putBundle("txtNoteOpenReqBundle", bundledNote);
        if (cursorOffset != null) {
            args.putInt("txtOffs", cursorOffset);
        }
        f.setArguments(args);
        return f;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.note_edit, container, false);

        //let the root view take focus instead of the edit texts
        if (!AppUtils.PrefUtils.isFocusTextEnabled(getActivity())) {
            // When the focus-text preference is off, the root view becomes focusable so the edit
            // texts are not focused automatically.
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
        }

        titleEdit = root.findViewById(R.id.et_title);
        bodyEdit = root.findViewById(R.id.plain_text_edit);
        titleEdit.addTextChangedListener(this);
        bodyEdit.addTextChangedListener(this);
        // Only the body feeds the undo manager, so title edits are not recorded for undo.
        bodyEdit.addTextChangedListener(noteEditor.getUndoManager());
        applyInputTypes(titleEdit, bodyEdit);

        // The focus listener is chained, and the body field's focus state is passed to the editor
        // as a flag.
        AppUtils.chainFocusListener(bodyEdit, (v, hasFocus) -> {
            noteEditor.setFlag(hasFocus);
        });

        return root;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (FormatBarFragment.isFormatBarEnabled(requireContext())) {
            showFormatBar();
        }

        // The draw-error reporter is attached only when the helper reports the drawing bug and the
        // body is a NoteEditText.
        if (SafeDrawHelper.hasDrawBug()) {
            TextView editText = getEditText();
            if (editText instanceof NoteEditText) {
                ((NoteEditText) editText).setOnDrawNoteExceptionAction((obj) -> reportError((Exception) obj));
            }
        }
    }

    @Override
    protected void onContentLoaded() {
        Context ctx = requireContext();
        // Both fields being empty marks the empty-note case, where focus goes to the title instead
        // of the body.
        boolean editScreenShown = titleEdit.getText().length() == 0 &&
                bodyEdit.getText().length() == 0;
        // The keyboard is shown only when the note has no checklist data.
        boolean showKeyboard = noteEditor.getChecklistData().getValue() == null;
        boolean focusExperiment = AppUtils.PrefUtils.isFocusTextEnabled(ctx);

        if (focusExperiment) {
            if (editScreenShown) {
                titleEdit.requestFocus();
                if (showKeyboard) {
                    AppUtils.showKeyboard(ctx, titleEdit);
                }
            } else {
                // When a search query is active, the body is not focused, and the cursor is not
                // restored further down.
                if (!noteLocator.hasSearchQuery()) {
                    bodyEdit.requestFocus();
                }
                if (showKeyboard) {
                    AppUtils.showKeyboard(ctx, bodyEdit);
                }
            }
        }

        TextNoteEditor.CursorPositionPref prefPos = TextNoteEditor
                .CursorPositionPref.fromPreferences(ctx);
        if (!editScreenShown) {
            if (!noteLocator.hasSearchQuery()) {
                restoreCursorPosition(prefPos, bodyEdit, focusExperiment);
            }
        } else if (prefPos == TextNoteEditor.CursorPositionPref.DEFAULT_LAST_SAVED_POSITION) {
            cursorOffsetEnabled = true;
        }

        // Undo is enabled only at this point, after the loaded content is in place.
        noteEditor.setUndoEnabled(true);
        scrollOnLoad = false;
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The superclass handles the item first, and its result is returned whatever branch runs
        // below.
        boolean result = super.onOptionsItemSelected(menuItem);

        // Saving from the menu happens only when there are unsaved changes.
        if (menuItem.getItemId() == R.id.menu_save && hasUnsavedChanges()) {
            saveNote(true);
        }

        if (menuItem.getItemId() == R.id.menu_undo) {
            Integer cursorPos = noteEditor.undoEdit(bodyEdit.getText());
            // The returned position may be null or out of range, and it is bounds-checked because
            // setSelection throws past the end of the text.
            if (cursorPos != null && cursorPos >= 0 && cursorPos <= bodyEdit.length()) {
                bodyEdit.setSelection(cursorPos);
            }
        }

        if (menuItem.getItemId() == R.id.menu_redo) {
            Integer cursorPos = noteEditor.redoEdit(bodyEdit.getText());
            if (cursorPos != null && cursorPos >= 0 && cursorPos <= bodyEdit.length()) {
                bodyEdit.setSelection(cursorPos);
            }
        }

        if (menuItem.getItemId() == R.id.menu_revert) {
            //revert changes here
            RevertNoteDialog.show(requireActivity(), result1 -> {
                // The dialog result is cast to Boolean, and only true publishes the saved note
                // again.
                if ((Boolean) result1) {
                    try {
                        noteEditor.publishSavedNote(noteLocator);
                    } catch (Exception e) {
                        errorReporter.report(e);
                    }
                }
            });
        }

        if (menuItem.getItemId() == R.id.menu_format) {
            showFormatBar();

            //stop showing the "feature available" hint:
            Context ctx = requireContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // This flag records that the format bar hint has been shown.
            prefs.edit().putBoolean(getString(R.string.pref_edit_showed_formatbar_hint), true).apply();
        }
        if (menuItem.getItemId() == R.id.menu_conv_checklist) {
            try {
                // The direction is captured before the background work runs, so the log reports
                // the mode the conversion started from.
                final String conversionType = noteEditor.getChecklistData().getValue() == null ?
                        "txt->chklst" : "chklst->txt";
                // The conversion runs on the io scheduler, and completion or error is delivered on
                // the main thread.
                Completable.fromAction(() -> {
                    if (noteEditor.getChecklistData().getValue() == null) {
                        noteEditor.convertTextToChecklist(getEditText().getEditableText());
                    } else {
                        noteEditor.convertChecklistToText();
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                                    logger.log("[TeNoEdFr] act_check_conv " +
                                            conversionType + " done");
                                    // Runs once the background conversion has finished.
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        // Invalidating the menu makes onPrepareOptionsMenu retitle
                                        // the conversion item and re-evaluate the format item.
                                        activity.invalidateOptionsMenu();
                                    }
                                },
                                (throwable) -> errorReporter.report(new Exception(throwable))
                        );
            } catch (Exception e) {
                // This catches exceptions thrown synchronously while building or subscribing the
                // chain. Errors from inside the conversion go to the subscribe error handler
                // instead.
                errorReporter.report(e);
            }
        }

        return result;
    }

    @Override public void onPause() {
        super.onPause();

        // Autosave on pause happens only when there are unsaved changes.
        if (hasUnsavedChanges()) {
            saveNote(false);
        }
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override public void afterTextChanged(Editable s) {
        // Links are added to every changed field on each edit, title or body, while links are
        // enabled.
        if (linksEnabled) {
            Linkify.addLinks(s, Linkify.WEB_URLS);
        }
        noteEditor.refreshUndoRedoState();
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        //apply pending calls that update menu state
        for (MenuItemToggler pendingItem : (Collection<MenuItemToggler>) pendingItems) {
            pendingItem.updateMenuItem(menu);
        }

        // The presence of the format bar panel means formatting is already shown.
        int editMode = requireActivity().findViewById(R.id.format_bar_panel) != null ? 1 : 0;

        MenuItem fmtItem = menu.findItem(R.id.menu_format);
        Object checklistModel = noteEditor.getChecklistData().getValue();
        int checklistEnabled = checklistModel != null ? 1 : 0;

        if (fmtItem != null) {
            // Format is disabled while the format bar is shown or while the note is a checklist.
            fmtItem.setEnabled(checklistEnabled == 0 && editMode == 0);
        }

        MenuItem checklistItem = menu.findItem(R.id.menu_conv_checklist);
        if (checklistItem != null) {
            // The conversion item is titled for the opposite of the current mode.
            checklistItem.setTitle(checklistEnabled != 0 ? R.string.act_conv_checklist_to_text :
                    R.string.act_conv_text_to_checklist);
        }
    }

    @Override
    protected void observeEditor(TextNoteEditor editor) {
        super.observeEditor(editor);

        // Each toggler pairs a menu item id with an editor state source, and all are applied on
        // the next menu preparation.
        pendingItems.add(new MenuItemToggler(this, R.id.menu_revert, editor.getHasText()));
        pendingItems.add(new MenuItemToggler(this, R.id.menu_undo, editor.getCanUndo()));
        pendingItems.add(new MenuItemToggler(this, R.id.menu_redo, editor.getCanRedo()));
    }

    @Override public void onResume() {
        super.onResume();

        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // Always-save defaults to true when the preference is unset.
        boolean enabled = AppUtils.PrefUtils.getPrefBoolean(ctx.getApplicationContext(),
                getString(R.string.pref_edit_savealways),
                true);
        noteEditor.setAlwaysSave(enabled);
    }
}
