// Stand-in for the User Messaging Platform SDK (com.google.android.ump:user-messaging-platform): the members the
// app calls. It answers as for a user to whom no consent rules apply: the update reports consent not required,
// no consent form is needed and the privacy options form is unavailable.
package com.google.android.ump;

/** Debug geography and test devices; the app passes none. */
public class ConsentDebugSettings {
    ConsentDebugSettings() {
    }
}
