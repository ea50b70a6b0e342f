/*
 * Seeds an empty note store with a welcome note built from string resources, then records in
 * activity preferences that this step ran. addIfMissing records the timestamp even when notes
 * already exist. wasAdded only checks that the record is present.
 */
package com.quanedex.notepat.notes;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.AppUtils;

import com.quanedex.notepat.MainActivity;
import com.quanedex.notepat.R;
import com.quanedex.notepat.storage.StorageException;

import java.util.Date;

public abstract class WelcomeNote {

    public static void addIfMissing(MainActivity activity,
                                    NoteRepository2 notes,
                                    Date timestamp) throws StorageException {
        // Only an empty store gets the note, so a store that already holds notes is left
        // unchanged.
        if (notes.getNoteCount() == 0) {
            TextNote welcome = notes.createTextNote();
            welcome.setTitle(activity.getString(R.string.note_welcome_title));
            String title = activity.getString(R.string.app_name_title);
            String message = activity.getString(R.string.sample_welcome_msg);
            welcome.setText(String.format(activity.getString(R.string.note_welcome_message), title, message));
            notes.saveNoteAndNotify(welcome);
        }
        markAdded(activity, timestamp);
    }

    public static boolean wasAdded(MainActivity activity) {
        return AppUtils.hasActivityPreference(activity, "welcomeNoteAdded");
    }

    public static void markAdded(Context context, Date timestamp) {
        SharedPreferences prefs = AppUtils.getPreferencesFor(context, MainActivity.class);
        // Stores the time in milliseconds as a string; apply writes the change asynchronously.
        prefs.edit().putString("welcomeNoteAdded", String.valueOf(timestamp.getTime())).apply();
    }
}
