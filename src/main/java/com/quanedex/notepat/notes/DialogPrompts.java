/*
 * Asks the user to confirm discarding unsaved note edits before an action runs, but only when the
 * open editor has changes and the preferences allow prompting. confirmThen decides through
 * shouldPrompt and then shows an OK/Cancel dialog with a "don't show again" checkbox. The action
 * runs only if the user accepts. Ticking the checkbox turns the prompt preference off for later
 * calls.
 */
package com.quanedex.notepat.notes;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quanedex.notepat.utils.functional.Consumer;
import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;

import java.util.Collections;
import java.util.List;

public abstract class DialogPrompts {

    /**
     * Without a prompt, the action runs at once. With a prompt, it runs only if the dialog reports
     * true, and a cancel drops it.
     */
    public static void confirmThen(AppCompatActivity activity, Runnable onAccept) {
        if (shouldPrompt(activity)) {
            showConfirmDialog(activity, (accepted) -> {
                if ((Boolean) accepted) {
                    onAccept.run();
                }
            });
        } else {
            onAccept.run();
        }
    }

    /**
     * Both preferences default to true, so by default this returns false. To prompt, the override
     * preference must be off and the prompt preference on. The fragment tagged "noteFragmentTag"
     * must also be a TextNoteEditFragment that reports unsaved changes.
     */
    public static boolean shouldPrompt(AppCompatActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("noteFragmentTag");
        boolean editorDirty = false;
        if (fragment instanceof TextNoteEditFragment) {
            TextNoteEditFragment editFragment = (TextNoteEditFragment) fragment;
            editorDirty = editFragment.hasUnsavedChanges();
        }
        boolean overrideFlag = AppUtils.PrefUtils.getPrefBoolean(activity.getApplicationContext(), activity.getString(R.string.pref_key_editor_override), true);
        boolean promptFlag = AppUtils.PrefUtils.getPrefBoolean(activity.getApplicationContext(), activity.getString(R.string.pref_key_editor_prompt_discard), true);
        return (!overrideFlag) && (promptFlag && editorDirty);
    }

    public static void showConfirmDialog(AppCompatActivity activity, Consumer<Boolean> callback) {
        CustomDialogFragment.ButtonConfig dialogConfig = CustomDialogFragment.ButtonConfig.OK_CANCEL;
        CustomDialogFragment.showMultiChoice(activity,
                dialogConfig,
                callback,
                activity.getString(R.string.message_dialog_discard),
                Collections.singletonList(R.string.note_dont_show_discard_msg),
                (choice) -> {
                    clearPromptFlag(activity, (List) choice);
                });
    }

    /**
     * The first element of the choice list is the checkbox state. A ticked box stores false for
     * the prompt preference, so shouldPrompt stops asking.
     */
    private static void clearPromptFlag(AppCompatActivity activity, List choice) {
        boolean disableFuture = (boolean) choice.get(0);
        if (activity != null && disableFuture) {
            Context context = activity.getApplicationContext();
            AppUtils.PrefUtils.putPrefBoolean(context, activity.getString(R.string.pref_key_editor_prompt_discard), false);
        }
    }
}
