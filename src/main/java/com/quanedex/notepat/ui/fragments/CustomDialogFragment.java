/*
 * Builds an alert dialog that shows either an HTML message or a multi-choice list of string
 * resource ids, with an OK or OK/Cancel button set. The static show methods create the instance,
 * fill one DialogState through private setters and call show(). onCreateDialog then takes its
 * state from a ProgressViewModel and builds the dialog from it. Button clicks report through two
 * callbacks: the selection callback receives the per-item check flags, and the boolean callback
 * receives true for the positive button and false for the negative one. If the state has no button
 * config, a generic error dialog whose OK only logs is shown instead.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;
import com.quanedex.notepat.utils.functional.Consumer;
import app.core.AppComponents;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  CustomDialogFragment is dialog that can present various content and have various buttons
 *  associated. The content and button config is specified on instantiation using static methods
 *  like showMessage().
 */
public class CustomDialogFragment extends DialogFragment {

    // config - static
    public enum ButtonConfig {
        OK,
        OK_CANCEL
    }

    public enum ContentType {
        MESSAGE, MULTI_CHOICE_LIST
    }

    // state
    private class DialogState {

        String title;
        String message;
        /**
         * Raw list of Integer string resource ids; applyItemChoices casts each one and resolves it
         * with getString.
         */
        List items;
        /**
         * Boolean flag per item in the same order as items. It is recreated empty each time
         * onCreateDialog builds a list dialog.
         */
        List selectedFlags;

        /**
         * Receives true from the positive button and false from the negative button, in both cases
         * after the selection callback.
         */
        Consumer booleanCallback;
        /**
         * Receives the selectedFlags list on either button, so it must not assume the user
         * confirmed.
         */
        Consumer selectionCallback;

        ContentType contentType;
        ButtonConfig buttonConfig;

        /**
         * String resource ids, resolved with getString when the buttons are built.
         */
        int positiveLabel;
        /**
         * Read only by applyNegativeButton, so it matters only for OK_CANCEL.
         */
        int negativeLabel;

    }

    /**
     * All configuration sits in one DialogState, so onCreateDialog can replace it with the view-model copy in
     * a single assignment.
     */
    private DialogState state;

    // default constructor
    public CustomDialogFragment() {
        state = new DialogState();
    }

    // getters
    private String getTitle() {
        return state.title;
    }

    private Spanned getFormattedMessage() {
        return Html.fromHtml(state.message);
    }

    private List getItems() {
        return state.items;
    }

    private List getSelectedItems() {
        return state.selectedFlags;
    }

    private Consumer getSelectionCallback() {
        return state.selectionCallback;
    }

    private ContentType getContentType() {
        return state.contentType;
    }

    /**
     * Uses a view model scoped to this fragment and returns the value of the LiveData that
     * observeValue gives for the current state. Whatever object comes back replaces state in
     * onCreateDialog.
     */
    private DialogState obtainState() {
        ProgressViewModel model = (ProgressViewModel) new ViewModelProvider(this).get(ProgressViewModel.class);
        return (DialogState) model.observeValue(state).getValue();
    }
    // setters
    public void setTitle(String title) {
        state.title = title;
    }

    private void setMessage(String message) {
        state.message = message;
    }

    private void setItems(List items) {
        state.items = items;
    }

    private void setButtonConfig(ButtonConfig buttonConfig) {
        state.buttonConfig = buttonConfig;
    }

    private void setContentType(ContentType contentType) {
        state.contentType = contentType;
    }

    private void setSelectionCallback(Consumer itemSelectedCb) {
        state.selectionCallback = itemSelectedCb;
    }

    private void setBooleanCallback(Consumer booleanCb) {
        state.booleanCallback = booleanCb;
    }

    private void setPositiveLabel(int positiveLabel) {
        state.positiveLabel = positiveLabel;
    }

    private void setNegativeLabel(int negativeLabel) {
        state.negativeLabel = negativeLabel;
    }

    // static initializers
    public static CustomDialogFragment showMultiChoice(AppCompatActivity activity,
                                                       ButtonConfig buttonConfig,
                                                       Consumer booleanCallback,
                                                       String title,
                                                       List choicesStringResIds,
                                                       Consumer selectionCallback)
    {
        // newInstance sets the callbacks and button config; the remaining fields are filled before
        // and after show().
        CustomDialogFragment dialog = newInstance(buttonConfig, booleanCallback);
        dialog.setTitle(title);
        // The choices are string resource ids, not text; they are resolved only when the dialog is
        // built.
        dialog.setItems(choicesStringResIds);
        dialog.setSelectionCallback(selectionCallback);
        dialog.setContentType(CustomDialogFragment.ContentType.MULTI_CHOICE_LIST);
        dialog.show(activity.getSupportFragmentManager(), "customDialogTag");
        // The labels are set after show() and still reach onCreateDialog, because show() commits
        // its fragment transaction asynchronously and the dialog is built later.
        dialog.setPositiveLabel(R.string.ok);
        dialog.setNegativeLabel(R.string.cancel);
        return dialog;
    }

    /**
     * The message is parsed as HTML. Both labels are string resource ids, and negativeLabel is
     * used only when conf is OK_CANCEL.
     */
    public static CustomDialogFragment showMessage(AppCompatActivity activity,
                                                   String message,
                                                   ButtonConfig conf,
                                                   int positiveLabel,
                                                   int negativeLabel,
                                                   Consumer booleanCb)
    {
        CustomDialogFragment dialog = newInstance(conf, booleanCb);
        dialog.setMessage(message);
        dialog.setContentType(ContentType.MESSAGE);
        dialog.setPositiveLabel(positiveLabel);
        dialog.setNegativeLabel(negativeLabel);
        dialog.show(activity.getSupportFragmentManager(), "customDialogTag");
        return dialog;
    }

    public static CustomDialogFragment showMessageWithDefaults(AppCompatActivity activity,
                                                               String message,
                                                               ButtonConfig conf,
                                                               Consumer booleanCb)
    {
        // Fills in the ok and cancel strings as the button labels.
        return showMessage(activity,
                message,
                conf,
                R.string.ok,
                R.string.cancel,
                booleanCb);
    }

    /**
     * Sets only the callbacks and the button config; each public show method sets the content and
     * labels afterwards.
     */
    private static CustomDialogFragment newInstance(ButtonConfig buttonConfig,
                                                    Consumer booleanCallback)
    {
        CustomDialogFragment fragment = new CustomDialogFragment(); // calls default constructor
        fragment.setBooleanCallback(booleanCallback);
        fragment.setButtonConfig(buttonConfig);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // state is kept across recreation by the view model
        state = obtainState();

        // construct the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With no button config, the caller's content and callbacks are ignored. The dialog shows
        // only a generic error, and its OK button only logs.
        if (state.buttonConfig == null) {
            builder.setMessage(R.string.error_generic)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> logInvalidConfig());
        } else {
            if (getContentType() == ContentType.MESSAGE) {
                // display a message
                Spanned spannedMessage = getFormattedMessage();
                builder.setMessage(spannedMessage);
            } else {
                // display a list of choices
                state.selectedFlags = new ArrayList();
                builder = applyItemChoices(builder, state.selectedFlags);
            }
            // Null and empty titles are both skipped, and showMessage never sets a title.
            if (getTitle() != null && !getTitle().isEmpty()) {
                builder.setTitle(getTitle());
            }
            builder = applyButtons(builder, state);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    private AlertDialog.Builder applyButtons(AlertDialog.Builder builder, DialogState state) {
        // OK_CANCEL adds both buttons; OK, or any other value, adds only the positive button.
        switch (state.buttonConfig) {
            case OK_CANCEL:
                builder = applyPositiveButton(builder, state);
                builder = applyNegativeButton(builder, state);
                break;
            default:
                builder = applyPositiveButton(builder, state);
        }
        return builder;
    }

    private AlertDialog.Builder applyPositiveButton(AlertDialog.Builder builder, final DialogState state) {
        final CustomDialogFragment dialog = this;
        return builder.setPositiveButton(getString(state.positiveLabel), (dialogInterface, i) -> {
            // The which-argument check limits the callbacks to the positive button press.
            if (i == DialogInterface.BUTTON_POSITIVE) {
                // list item selected callback
                if (dialog.getSelectionCallback() != null) {
                    // Runs before the boolean callback. For MESSAGE content selectedFlags is never
                    // assigned, but showMessage also sets no selection callback.
                    dialog.getSelectionCallback().accept(dialog.getSelectedItems());
                }
                // boolean callback (OK clicked)
                if (state.booleanCallback != null) {
                    state.booleanCallback.accept(true);
                }
            }
        });
    }

    private AlertDialog.Builder applyNegativeButton(AlertDialog.Builder builder, final DialogState dialogState) {
        final CustomDialogFragment dialog = this;
        // Cancel also delivers the current selections first and then reports false, so receivers
        // must check the boolean to tell the two buttons apart.
        return builder.setNegativeButton(getString(dialogState.negativeLabel), (dialogInterface, i) -> {
            if (i == DialogInterface.BUTTON_NEGATIVE) {
                // list item selected callback
                if (dialog.getSelectionCallback() != null) {
                    dialog.getSelectionCallback().accept(dialog.getSelectedItems());
                }
                // boolean callback (Cancel clicked)
                if (dialogState.booleanCallback != null) {
                    dialogState.booleanCallback.accept(false);
                }
            }
        });
    }

    private AlertDialog.Builder applyItemChoices(AlertDialog.Builder builder, List selectedFlags) {
        // With a null or empty list, no choices are shown and selectedFlags stays empty.
        if (getItems() == null || getItems().isEmpty()) {
            return builder;
        }
        int itemsCount = getItems().size();
        String[] items = new String[itemsCount];
        for (int i = 0; i < itemsCount; i++) {
            // resource id of the string will be converted to the actual string text at runtime
            items[i] = getString((Integer) getItems().get(i));
        }
        // Each item is not checked at the very beginning
        boolean[] checkedItems = new boolean[itemsCount];
        Arrays.fill(checkedItems, false);
        // Sizing the flag list to the item count keeps set(i) in range. For example, with 3 items
        // the list starts as [false, false, false], and checking the second item makes it [false,
        // true, false].
        selectedFlags.addAll(Collections.nCopies(checkedItems.length, false));
        return builder.setMultiChoiceItems(items, checkedItems, (dialogInterface, i, isChecked) -> {
            selectedFlags.set(i, isChecked);
        });
    }

    /**
     * Any exception is swallowed, and logging happens only when both an activity and a logger are
     * available, so an invalid config never crashes here.
     */
    private void logInvalidConfig() {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Logger2 logger = AppComponents.getInstance(activity).getDataCache();
                if (logger != null) {
                    logger.log("[CuDiFr] onCrDi invalid dialogConfig");
                }
            }
        } catch (Exception ignore) {
            // nothing to do
        }
    }

}
