// Stand-in for the User Messaging Platform SDK (com.google.android.ump:user-messaging-platform): the members the
// app calls. It answers as for a user to whom no consent rules apply: the update reports consent not required,
// no consent form is needed and the privacy options form is unavailable.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** The error is null when the form step ended without error. */
        void onConsentFormDismissed(FormError error);
    }
}
