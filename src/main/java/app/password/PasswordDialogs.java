/*
 * Builds and runs the dialog that sets the app-lock password and the account email. show inflates
 * the layout, hides the current-password field when no password is stored, prefills the saved
 * email, and wires every input so that typing hides the shared error label. The positive button's
 * own listener runs the checks in order: current password, matching new passwords, then email
 * format. It shows the first failing message and keeps the dialog open. On success it saves the
 * email and new password, records the lock time, logs the change, runs the listener and dismisses.
 */
package app.password;

import app.security.AppLockPrefs;

import app.core.AppComponents;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import app.support.AppUtils.PrefUtils;

import com.quanedex.notepat.R;
import com.google.firebase.analytics.FirebaseAnalytics;



import static app.support.ViewUtils.getTextById;
import static app.support.ViewUtils.mapView;
import static app.support.ViewUtils.withView;

public abstract class PasswordDialogs {

    private static TextWatcher createErrorHideWatcher(final View root, final int errorViewId) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // INVISIBLE hides the label but keeps its space in the layout, so the fields do
                // not shift when an error appears or disappears.
                withView(root, errorViewId, (v) -> v.setVisibility(View.INVISIBLE));
            }
        };
    }

    private static String getFieldText(View root, @IdRes int fieldId)
    {
        return mapView(root, fieldId, (View v) -> ((TextView)v).getText().toString());
    }

    private static void bindErrorVisibility(final View root, @IdRes final int textFieldId, @IdRes final int errorViewId)
    {
        withView(root, textFieldId, (v) -> {
            ((TextView)v).addTextChangedListener(createErrorHideWatcher(root, errorViewId));
        });
    }


    private static boolean validatePassword(View root, AppLockPrefs lockPrefs)
    {
        String typedPassword = getFieldText(root, R.id.edittext_password);
        // With no stored password there is nothing to confirm, so any typed text, including empty
        // text, passes.
        return !lockPrefs.hasPassword()
                || lockPrefs.matchesCredential(typedPassword);
    }


    private static boolean isEmailValid(View dialog)
    {
        String email = getTextById(dialog, R.id.edit_text_user_email);
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    private static boolean passwordsMatch(View root)
    {
        String p1 = getFieldText(root, R.id.edittext_password1);
        String p2 = getFieldText(root, R.id.edittext_password2);
        // Two empty fields count as a match, so an empty new password passes this check.
        return p1 != null && p1.equals(p2);
    }


    private static void logPasswordSet(Context context, String newPassword, String email)
    {
        // Any exception from logging or analytics is swallowed, so the listener and dismiss still
        // run after a successful save.
        try {
            // Only the new password's length goes into the log line, together with the email.
            AppComponents.getInstance(context).getDataCache()
                    .log("[PaSeDi] onOk, pwdSet " + newPassword.length() + ", " + email);
            FirebaseAnalytics.getInstance(context).logEvent("pwd_app_set", null);
        } catch (Exception e) {}
    }


    private static void prefillFields(String email, View root, String storedPassword)
    {
        // Hides the current-password field and its label when nothing is stored; validatePassword
        // decides separately through hasPassword.
        if (TextUtils.isEmpty(storedPassword)) {
            withView(root, R.id.edittext_password, (v) -> v.setVisibility(View.GONE));
            withView(root, R.id.textview_password_label, (v) -> v.setVisibility(View.GONE));
        }

        if (!TextUtils.isEmpty(email))
            mapView(root, R.id.edit_text_user_email, (View v) -> (EditText)v).setText(email);
    }


    /**
     * Attaches watchers rather than hiding anything now. The error label is not touched until a
     * field's text changes.
     */
    private static void hideAllErrors(View root)
    {
        // All four fields point at the same error view, so editing any one of them clears
        // whichever message is showing.
        bindErrorVisibility(root, R.id.edittext_password, R.id.textview_error);
        bindErrorVisibility(root, R.id.edittext_password1, R.id.textview_error);
        bindErrorVisibility(root, R.id.edittext_password2, R.id.textview_error);
        bindErrorVisibility(root, R.id.edit_text_user_email, R.id.textview_error);
    }


    private static void showError(View root, @StringRes int errorStringId)
    {
        // Every check writes into this one label, so only the latest message is visible.
        withView(root, R.id.textview_error, (v) -> {
            ((TextView)v).setText(errorStringId);
            v.setVisibility(View.VISIBLE);
        });
    }


    /**
     * Displays password dialog.
     */
    public static void show(Activity activity, AppLockPrefs lockPrefs, final Runnable listener)
    {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.pwd_confirm_dialog, null);
        final Context context = activity.getApplicationContext();
        // The preference key is the text of the email string resource, the same key that the save
        // below and PasswordResetEmailSender use.
        String email = PrefUtils.getPrefString(context, activity.getString(R.string.email), null);

        prefillFields(email, dialogView, lockPrefs.getStoredPassword());
        hideAllErrors(dialogView);

        // The empty positive handler is replaced after show(), because getButton only returns the
        // button once the dialog is shown. A listener set on the button itself stops the automatic
        // dismiss, so invalid input keeps the dialog open.
        final AlertDialog d = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {})
                .setNegativeButton(R.string.cancel, (dialog, which) -> {})
                .show();
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View v) -> {
                // On failure, validateInputs has already shown the matching message.
                if (!validateInputs(dialogView, lockPrefs))
                    return;

                String userEmail = getFieldText(dialogView, R.id.edit_text_user_email);
                PrefUtils.putPrefString(context, context.getString(R.string.email), userEmail);

                String newPassword = getFieldText(dialogView, R.id.edittext_password1);
                lockPrefs.setPassword(newPassword);
                lockPrefs.recordLockTime();

                logPasswordSet(activity, newPassword, userEmail);
                // listener may be null, and it runs before dismiss.
                if (listener != null)
                    listener.run();
                d.dismiss();
            });
        }


    /**
     * Checks stop at the first failure, so the user sees one message at a time; for example, a
     * wrong current password hides a mismatch between the new passwords.
     */
    private static boolean validateInputs(View dialog, AppLockPrefs lockPrefs)
    {
        if (!validatePassword(dialog, lockPrefs))
        {
            showError(dialog, R.string.fill_password);
            return false;
        }

        if (!passwordsMatch(dialog)) {
            showError(dialog, R.string.passwords_do_not_match);
            return false;
        }

        if (!isEmailValid(dialog)) {
            showError(dialog, R.string.enter_user_email_error);
            return false;
        }

        return true;
    }

}
