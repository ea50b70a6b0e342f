package com.quanedex.notepat.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Non-cancelable progress dialog wrapped around an Observable request. show builds the fragment,
 * stores the request with a fresh PublishSubject and returns that subject, which the caller
 * subscribes to. onCreateDialog gives the request and the subject to a ProgressViewModel, which
 * runs the request once and signals when it ends, and the dialog then dismisses itself. Only the
 * message is saved in the instance state.
 */
public class ProgressBarDialogFragment<T> extends DialogFragment {

    private Subject resultSubject;
    private Observable request;
    private String message;

    // Consumes back key releases so the dialog cannot be closed with the back key.
    private DialogInterface.OnKeyListener createKeyListener() {
        return (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
    }

    private Subject setRequest(Observable request) {
        this.request = request;
        // A new PublishSubject is created for each request, and it does not replay. The caller
        // must subscribe to it in the same call that received it: the request starts only in
        // onCreateDialog, which runs after the fragment transaction committed by show has
        // executed.
        resultSubject = PublishSubject.create();
        return resultSubject;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    public static Subject show(AppCompatActivity activity, Observable request, String message) {
        ProgressBarDialogFragment progressBarDialog = new ProgressBarDialogFragment<>();
        Subject resultSubject = progressBarDialog.setRequest(request);
        progressBarDialog.setMessage(message);
        progressBarDialog.show(activity.getSupportFragmentManager(), "progressBarTag");
        return resultSubject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the message survives in the bundle; the request and the subject are plain fields
        // and are not restored.
        outState.putString("progressBarMessageKey", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("progressBarMessageKey")) {
            message = savedInstanceState.getString("progressBarMessageKey");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setOnKeyListener(createKeyListener())
                .setMessage(message)
                .setView(R.layout.dialog_progress);

        ProgressViewModel viewModel = new ViewModelProvider(this).get(ProgressViewModel.class);
        // The view model keeps whether it was given a request. A dialog restored without it (a new
        // process) has nothing left to run or report.
        if (!(Boolean) viewModel.observeValue(request != null).getValue()) {
            dismissAllowingStateLoss();
            return builder.create();
        }
        // The request runs only on the first call for this view model. After a rotation, the new
        // fragment arrives with request null, observeValue still returns the stored true, and this
        // call re-attaches to the same progressData without running anything again.
        viewModel.observeRequest(request, resultSubject)
                .observe(this, result -> {
                    Subject subject = (Subject) result;
                    subject.doOnError(throwable -> dismissAllowingStateLoss());
                    dismissAllowingStateLoss();
                });

        Dialog dialog = builder.create();
        // With outside touches, cancel and the back key all blocked, the dialog closes only
        // through the dismiss calls above.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
