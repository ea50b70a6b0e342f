// Stand-in for the User Messaging Platform SDK (com.google.android.ump:user-messaging-platform): the members the
// app calls. It asks for consent: the update reports consent required until the consent form, a plain dialog,
// has been shown; showing it records consent as given, as a user tapping consent would. The privacy options form
// is the same form. The status is kept in the app's files, as the SDK keeps it from one start to the next.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StandInConsentInformation(context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE));
    }

    /** Shows the consent form while consent is required; otherwise the listener gets no error at once. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            showPrivacyOptionsForm(activity, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        }
    }

    /** Shows the consent form, which records consent as given; once it is closed the listener gets no error. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ((StandInConsentInformation) getConsentInformation(activity)).setStatus(ConsentInformation.ConsentStatus.OBTAINED);
            new AlertDialog.Builder(activity)
                    .setMessage("Consent form: your consent to ads is given.")
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                    .show();
        });
    }

    /** The status is UNKNOWN until an update, then REQUIRED until the form is shown, then OBTAINED. */
    private static final class StandInConsentInformation implements ConsentInformation {
        private final SharedPreferences prefs;

        StandInConsentInformation(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        void setStatus(int status) {
            prefs.edit().putInt("status", status).apply();
        }

        @Override
        public boolean canRequestAds() {
            return getConsentStatus() == ConsentStatus.OBTAINED;
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt("status", ConsentStatus.UNKNOWN);
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return getConsentStatus() == ConsentStatus.UNKNOWN
                    ? PrivacyOptionsRequirementStatus.UNKNOWN
                    : PrivacyOptionsRequirementStatus.REQUIRED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            if (getConsentStatus() == ConsentStatus.UNKNOWN) {
                setStatus(ConsentStatus.REQUIRED);
            }
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }
    }
}
