// Stand-in for the User Messaging Platform SDK (com.google.android.ump:user-messaging-platform): the members the
// app calls. It asks for consent: the update reports consent required until the consent form, a plain dialog,
// has been shown; showing it records consent as given, as a user tapping consent would. The privacy options form
// is the same form. The status is kept in the app's files, as the SDK keeps it from one start to the next.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
