/*
 * Builds an alert dialog with one text field whose title, hint and input type come from the first
 * InputField a subclass returns, then checks and saves the typed text. The OK button's listener is
 * replaced once the dialog is shown, so a click no longer dismisses it on its own. Invalid text
 * shows the subclass's error message. Valid text disables both buttons and runs saveValue,
 * dismissing on completion and re-enabling the buttons on failure. onCreate must run before a
 * click, since it sets the logger used on failure.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppComponents;
import logging.Logger2;
import app.support.ViewUtils;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import com.quanedex.notepat.R;

import java.util.List;

public abstract class InputDialogFragment extends DialogFragment {
    private Logger2 logger;

    private void populateInputView(View view, Bundle savedInstanceState) {
        // Only index 0 of getInputFields is read, so the list must hold at least one InputField.
        final InputField inputField = (InputField) getInputFields().get(0);
        ((TextView) view.findViewById(R.id.title_view)).setText(inputField.title);
        final EditText inputView = view.findViewById(R.id.input_view);
        // On recreation, text stored in savedInstanceState under "input" takes precedence over the
        // default.
        final String input = savedInstanceState != null ? savedInstanceState.getString("input") : getDefaultInput();
        inputView.setText(input);
        inputView.setHint(inputField.hint);
        inputView.setInputType(inputField.inputType);
    }

    protected String getDefaultInput() {
        return "";
    }

    protected abstract List getInputFields();

    /**
     * By default this completes at once on the io scheduler, so the dialog closes with nothing
     * saved unless a subclass overrides it.
     */
    protected Completable saveValue(String value) {
        return Completable.complete().subscribeOn(Schedulers.io());
    }

    protected abstract boolean isValid(String value);

    protected abstract int getErrorMessageId(String value);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppComponents.getInstance(getContext()).getLogger();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.input_dialog, null);
        populateInputView(view, savedInstanceState);
        final TextView errorView = view.findViewById(R.id.error_view);
        builder.setView(view);
        // These empty listeners only make the buttons appear; the OK click is rebound in the show
        // listener below, while Cancel keeps its default dismiss.
        builder.setPositiveButton(R.string.ok, (di, i) -> {
        });
        builder.setNegativeButton(R.string.cancel, (di, i) -> {
        });
        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the custom OK handler is attached
        // here rather than at build time.
        dialog.setOnShowListener(di -> {
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setOnClickListener(v -> {
                String input = ViewUtils.getTextById(view, R.id.input_view);
                if (isValid(input)) {
                    // Both buttons stay disabled while the save runs, so it cannot be started
                    // twice or cancelled midway.
                    btnPositive.setEnabled(false);
                    View cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (cancelBtn != null) {
                        cancelBtn.setEnabled(false);
                    }
                    saveValue(input).doOnComplete(di::dismiss)
                            .subscribe(() -> di.dismiss(), (Throwable err) -> {
                                logger.log("[VaInDi] onValInp, " + err);
                                // The error can arrive off the main thread, since saveValue
                                // subscribes on io by default, so the buttons are re-enabled
                                // through post.
                                btnPositive.post(() -> {
                                    btnPositive.setEnabled(true);
                                    if (cancelBtn != null) {
                                        cancelBtn.setEnabled(true);
                                    }
                                });
                            });
                } else {
                    errorView.setText(getString(getErrorMessageId(input)));
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        });
        return dialog;
    }

    public static class InputField {
        final int title;
        final int hint;
        final int inputType;

        public InputField(int title, int hint, int inputType) {
            this.title = title;
            this.hint = hint;
            this.inputType = inputType;
        }
    }
}
