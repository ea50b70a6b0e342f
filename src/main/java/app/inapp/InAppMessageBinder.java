/*
 * Shows the first entry of a view model's message list either as a dialog or as a tappable banner
 * text, and hides both when the list is empty. The constructor looks up the optional text view and
 * then registers a single observer bound to the activity. Entries that are not dismissible open
 * the dialog at once. Dismissible ones put their title in the text view and open the dialog on
 * tap. isFragmentShowing stops a second dialog for the same message id, and the fragment field
 * lets an empty list dismiss the last dialog.
 */
package app.inapp;

import app.notes.list.NotesViewModel;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * This logic is meant for UI components to consume. Abstracts away and automates display of in app messages
 * coming from "data" component
 */
public class InAppMessageBinder {

    /**
     * Last dialog created by showFragment. It stays null until one is shown, and only this dialog
     * is dismissed when the list empties.
     */
    private InAppDialogFragment fragment;

    public InAppMessageBinder(AppCompatActivity activity, NotesViewModel viewModel, Integer adViewId) {
        TextView messageTextView = null;
        // With no id there is no banner text, so dismissible entries are never shown and only
        // non-dismissible ones appear, as dialogs.
        if (adViewId != null) {
            messageTextView = activity.findViewById(adViewId);
        }
        bindMessages(messageTextView, activity, viewModel);
    }

    // True if any message dialog in the fragment list shows the same message
    private boolean isFragmentShowing(AppCompatActivity activity, InAppMessageEntry entry) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        boolean fragmentVisible = false;
        for (Fragment f : fragments) {
            if (f instanceof InAppDialogFragment) {
                InAppDialogFragment dialog = (InAppDialogFragment) f;
                // Only dialogs that are currently added count, so a dialog with the same id that
                // has already been removed does not block a new one.
                fragmentVisible = fragmentVisible || (TextUtils.equals(dialog.getMessageId(), entry.getMessageId()) && dialog.isAdded());
            }
        }
        return fragmentVisible;
    }

    private void bindMessages(TextView messageTextView, AppCompatActivity activity, NotesViewModel viewModel) {
        viewModel.getCategories().observe(activity, given -> {
            List<InAppMessageEntry> entries = (List<InAppMessageEntry>) given;
            if (entries != null && !entries.isEmpty()) {
                // Only the head of the list is shown; later entries wait until earlier ones drop
                // out of the list.
                InAppMessageEntry entry = entries.get(0);
                if (entry != null && !isFragmentShowing(activity, entry)) {
                    if (!entry.isDismissible()) {
                        showFragment(activity, entry);
                    } else if (messageTextView != null && !TextUtils.isEmpty(entry.getTitle())) {
                        if (messageTextView.getVisibility() != View.VISIBLE) {
                            messageTextView.setVisibility(View.VISIBLE);
                        }
                        messageTextView.setText(entry.getTitle());
                        // Each update replaces the previous listener, so a tap always opens the
                        // current entry.
                        messageTextView.setOnClickListener(v -> showFragment(activity, entry));
                    }
                }
            } else {
                if (messageTextView != null) {
                    // The text is cleared only when hiding, so repeated empty updates leave an
                    // already hidden view alone.
                    if (messageTextView.getVisibility() != View.GONE) {
                        messageTextView.setText("");
                        messageTextView.setVisibility(View.GONE);
                    }
                }
                if (fragment != null) {
                    if (fragment.isAdded()) {
                        // Allowing state loss lets the dismiss go through even after the activity
                        // has saved its state.
                        fragment.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    private void showFragment(AppCompatActivity activity, InAppMessageEntry entry) {
        fragment = new InAppDialogFragment(entry.getMessageId());
        fragment.show(activity.getSupportFragmentManager(), null);
    }
}
