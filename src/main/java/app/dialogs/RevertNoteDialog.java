/*
 * Asks the user to confirm reverting a note and passes the answer to a callback: true on confirm,
 * false on cancel. The dialog does no revert itself; confirming only records a TextNote/Revert
 * analytics event. An instance restored from saved state is dismissed in onCreate, and the tracker
 * is fetched only on a fresh creation.
 */
package app.dialogs;

import app.core.AppComponents;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.quanedex.notepat.R;

import com.quanedex.notepat.utils.functional.Consumer;

import app.analytics.AnalyticsTracker;
import app.analytics.ParamSource;

public class RevertNoteDialog extends DialogFragment {

    /**
     * May be null; both buttons check it before use.
     */
    private Consumer callback;

    private AnalyticsTracker actionDispatcher;

    private void setCallback(Consumer result)
    {
        this.callback = result;
    }

    public static void show(final Activity activity, Consumer callback)
    {
        RevertNoteDialog dialog = new RevertNoteDialog();
        dialog.setCallback(callback);

        dialog.show(activity.getFragmentManager(), "revertNoteTag");
    }

    private void revertNote()
    {
        ParamSource eb = actionDispatcher.createEvent()
                .category("TextNote")
                .action("Revert")
                .createParams();
        actionDispatcher.track(eb);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance is dismissed, and in that case actionDispatcher is never assigned.
        if (savedInstanceState != null) {
            dismiss();
        } else {
            actionDispatcher = AppComponents.getInstance(getActivity()).getTracker();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_revert_message)
            .setPositiveButton(R.string.action_revert, (dialog, which) -> {
                // The event is tracked before the callback is told true.
                revertNote();
                if (callback != null) {
                    callback.accept(true);
                }
            })
            .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                if (callback != null) {
                    callback.accept(false);
                }
            });

        return builder.create();
    }
}
