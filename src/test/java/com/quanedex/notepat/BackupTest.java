/*
 * Exercises the backup screen end to end. The screen is opened from the main screen's drawer; it
 * saves and restores archives through a documents provider over a picked folder and saves to and
 * restores from a cloud drive served by a local test server; one test checks that a progress
 * dialog left from an earlier process is closed. Helpers answer the system pickers the screen
 * starts, wait for alert dialogs by their visible text and press their buttons. Restores are
 * checked through the note store and the category repository. The tests that pick files install
 * the documents provider over the picked folder before the main screen starts.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppComponents;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.ui.activities.BackupActivity;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Backup and restore: to and from a picked file. */
public class BackupTest extends AppTestCase {

    /**
     * The folder the documents provider serves; files saved through the picker land here, so the
     * tests can read archives back as plain files.
     */
    private File picked() {
        return new File(context().getExternalFilesDir(null), "picked");
    }


    /** Notes of each kind: plain, formatted, a checklist, a coloured one in a category. */
    private void addNotes() throws Exception {
        TextNote plain = storeNote("Plain", "just text");
        TextNote bold = notes().createTextNote();
        bold.setTitle("Bold");
        SpannableString text = new SpannableString("some bold words");
        // The span covers characters 5 to 9, "bold" in "some bold words"; the restore test expects
        // exactly this one StyleSpan within the 15-character text.
        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Plain text and formatted text are set separately; the archive keeps the formatting as
        // its own entry under var/frmt/.
        bold.setText(text.toString());
        bold.setFormattedText(text);
        bold.setColor(Color.RED);
        notes().saveNote(bold, true);
        TextNote list = storeChecklist("Shopping", "milk", "bread");
        // The checklist was first saved with nothing ticked; ticking item 1 (bread) and saving
        // again gives the restore a ticked state to bring back.
        list.getChecklist().getItems().get(1).setChecked(true);
        notes().saveNote(list, true);
        // blockingGet and blockingAwait wait for the repository, so the category and its link to
        // the Bold note exist before any backup is taken.
        AppComponents.getInstance(context()).getCategoryRepository().createCategory("Work").blockingGet();
        long workId = categoryId("Work");
        AppComponents.getInstance(context()).getCategoryRepository()
                .setCategories(Collections.singletonMap(bold.getId(), Collections.singleton(workId))).blockingAwait();
    }

    /**
     * Returns -1 when no category has the name; callers that expect a real id check that it is
     * above 0.
     */
    private long categoryId(String name) {
        for (Object c : (List<?>) AppComponents.getInstance(context()).getCategoryRepository().getCategories().blockingGet()) {
            if (((NoteCategory) c).name.equals(name)) {
                return ((NoteCategory) c).id;
            }
        }
        return -1;
    }

    /** The drawer's Backup item, then the screen it starts. */
    static ActivityController<BackupActivity> openBackup(ActivityController<MainActivity> main) {
        // Runs the menu item's action as a tap in the drawer would. The backup screen is then
        // built from the intent the main activity started for a result, so its result can be
        // handed back to main later.
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_backup, 0);
        idle();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BackupActivity> backup = Robolectric.buildActivity(BackupActivity.class, started).setup();
        idle();
        return backup;
    }

    /** Answers the picker the activity started with a picked document. */
    static Intent answerPicker(Activity activity, String action, Uri pickedUri) {
        // Takes the next intent the activity started for a result, checks that its action is the
        // expected picker, and returns RESULT_OK with the picked URI as data, as the system picker
        // would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pickedUri));
        return picker;
    }

    /** waitFor, and on a time-out what the screen and the app's log show. */
    static void await(String what, java.util.function.BooleanSupplier condition) {
        // On a time-out, the failure also reports the latest dialog's text, the latest toast and
        // the app's log; a still-showing alert is closed with its positive button before the
        // rethrow.
        try {
            waitFor(what, condition);
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            String shown = d instanceof AlertDialog ? dialogText((AlertDialog) d) : String.valueOf(d);
            if (d instanceof AlertDialog && d.isShowing()) {
                press((AlertDialog) d, DialogInterface.BUTTON_POSITIVE);
            }
            throw new AssertionError(e.getMessage() + "; shown: " + shown + "; toast: " + ShadowToast.getTextOfLatestToast() + "; log: "
                    + AppComponents.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getDataCache().getContent());
        }
    }

    static AlertDialog waitForDialog(String text) {
        waitForDialogShown(text);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitForDialogShown(String text) {
        // Counts only an AlertDialog that is showing and whose visible text contains the piece, so
        // an earlier dismissed dialog with the same message does not satisfy the wait.
        await("a dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && dialogText((AlertDialog) d).contains(text);
        });
    }

    static String dialogText(AlertDialog dialog) {
        StringBuilder out = new StringBuilder();
        // Walks the dialog window's whole view tree, so the title, the message and the list rows
        // are all searched.
        collectText(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private void saveBackupTo(ActivityController<BackupActivity> backup, String name) {
        backup.get().findViewById(R.id.button_save).performClick();
        // The picker's answer names a document in the picked folder; the press then closes the
        // saved message.
        answerPicker(backup.get(), Intent.ACTION_CREATE_DOCUMENT, TestDocumentsProvider.documentUri(name));
        press(waitForDialog(context().getString(R.string.msg_backup_saved)), DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the file to restore, ticks the options (0 notes, 1 settings/overwrite) and confirms. */
    private void restoreFrom(ActivityController<BackupActivity> backup, Uri file, int... ticks) {
        backup.get().findViewById(R.id.button_restore).performClick();
        answerPicker(backup.get(), Intent.ACTION_OPEN_DOCUMENT, file);
        AlertDialog options = waitForDialog(context().getString(R.string.recover_notes_msg));
        ListView list = options.getListView();
        // Each given index is one click on that row of the options list; the indexes follow the
        // method comment's numbering.
        for (int i : ticks) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        press(options, DialogInterface.BUTTON_POSITIVE);
    }

    private String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        // Lays out the window at 1080 by 2000 first, so list rows exist when the text is
        // collected; collectText skips views that are not visible.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
        collectText(root, out);
        return out.toString();
    }

    /**
     * Saves through the create-document picker and checks the suggested name, the saved message
     * and the last-saved line, then checks the archive's entries and that the save place is still
     * shown when the screen is reopened.
     */
    @Test
    public void savingABackupToAPickedFileWritesTheArchiveAndShowsWhereItWent() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        ActivityController<MainActivity> main = startMain();
        addNotes();
        ActivityController<BackupActivity> backup = openBackup(main);

        backup.get().findViewById(R.id.button_save).performClick();
        Intent picker = answerPicker(backup.get(), Intent.ACTION_CREATE_DOCUMENT,
                TestDocumentsProvider.documentUri("mine.nf1"));
        // The suggested name must match notepadfree_, two runs of digits and _86.nf1; the test
        // does not fix the values of the digits.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("notepadfree_\\d+_\\d+_86\\.nf1"));
        // The saved message is followed directly by the chosen name, mine.nf1.
        AlertDialog done = waitForDialog(context().getString(R.string.msg_backup_saved) + "mine.nf1");
        assertEquals(String.format(context().getString(R.string.last_saved_msg), "mine.nf1"),
                ((TextView) backup.get().findViewById(R.id.last_saved)).getText().toString());
        press(done, DialogInterface.BUTTON_POSITIVE);

        List<String> entries = new ArrayList<>();
        // Read straight from the picked folder, which shows the provider wrote the archive there.
        try (ZipFile zip = new ZipFile(new File(picked(), "mine.nf1"))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                entries.add(e.getName());
            }
        }
        TextNote bold = noteTitled("Bold");
        TextNote list = noteTitled("Shopping");
        assertTrue(entries.toString(), entries.contains("var/info.json"));
        assertTrue(entries.toString(), entries.contains("var/notes_meta_data.json"));
        assertTrue(entries.toString(), entries.contains("var/db/app.db"));
        assertTrue(entries.toString(), entries.contains(bold.getId()));
        assertTrue(entries.toString(), entries.contains("var/frmt/" + bold.getId()));
        assertTrue(entries.toString(), entries.contains("var/chklst/" + list.getId()));

        // the place is remembered for the next visit
        backup.pause().stop().destroy();
        ActivityController<BackupActivity> again = openBackup(main);
        assertTrue(((TextView) again.get().findViewById(R.id.last_saved)).getText().toString().contains("mine.nf1"));
    }

    @Test
    public void restoringABackupBringsBackNotesFormattingChecklistsColoursAndCategories() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        ActivityController<MainActivity> main = startMain();
        addNotes();
        ActivityController<BackupActivity> backup = openBackup(main);
        saveBackupTo(backup, "all.nf1");
        // after the backup: the notes are lost, and one is changed
        TextNote bold = noteTitled("Bold");
        // The id is kept because the restore is checked by id after every note, this one included,
        // is deleted below.
        String boldId = bold.getId();
        notes().deleteNotes(new ArrayList<>(notes().getNoteIds()));
        AppComponents.getInstance(context()).getCategoryRepository()
                .deleteCategory(new NoteCategory(categoryId("Work"), "Work", 0)).blockingAwait();
        TextNote other = storeNote("Written later", "");

        // Only row 0, the notes, is ticked.
        restoreFrom(backup, TestDocumentsProvider.documentUri("all.nf1"), 0);
        press(waitForDialog(context().getString(R.string.msg_recover_finished)), DialogInterface.BUTTON_POSITIVE);

        TextNote restored = notes().getTextNote(boldId);
        assertEquals("Bold", restored.getTitle());
        assertTrue(restored.hasFormatting());
        StyleSpan[] spans = restored.toSpanned(AppComponents.getInstance(context()).getDataCache(), null).getSpans(0, 15, StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Integer.valueOf(Color.RED), restored.getColor());
        Checklist list = noteTitled("Shopping").getChecklist();
        assertEquals("milk", list.getItems().get(0).getText());
        assertTrue(list.getItems().get(1).isChecked());
        assertNotNull(noteTitled("Plain"));
        // A note written after the backup is still there after restoring, so this restore adds
        // notes back rather than replacing the store.
        assertNotNull(noteTitled("Written later"));
        // The category is recreated, possibly under a new id, so it is looked up by name again; a
        // positive id rules out the -1 of a missing name.
        long workId = categoryId("Work");
        assertTrue(workId > 0);
        assertEquals(Collections.singletonList(boldId),
                AppComponents.getInstance(context()).getCategoryRepository()
                        .getNoteIds(new NoteCategory(workId, "Work", 0)).blockingGet());

        // back on the main screen the list shows the restored notes
        backup.get().finish();
        // Hands the backup screen's result to the main screen as the system would after finish;
        // that result carries notesListChanged set to true.
        shadowOf(main.get()).receiveResult(new Intent(context(), BackupActivity.class),
                shadowOf(backup.get()).getResultCode(), shadowOf(backup.get()).getResultIntent());
        assertTrue(shadowOf(backup.get()).getResultIntent().getBooleanExtra("notesListChanged", false));
        // Waits rather than checks at once, since the main list refills while the main looper and
        // background work run.
        await("the restored notes listed", () -> screenText(main.get()).contains("Shopping"));
    }

    @Test
    public void restoringAFileThatIsNotABackupFailsWithAMessageAndKeepsTheNotes() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        try (FileOutputStream out = new FileOutputStream(new File(picked(), "notes.txt"))) {
            out.write("not a backup".getBytes());
        }
        ActivityController<MainActivity> main = startMain();
        addNotes();
        int count = notes().getNoteCount();
        ActivityController<BackupActivity> backup = openBackup(main);

        // Both options are ticked, and the failure must still leave the note count unchanged.
        restoreFrom(backup, TestDocumentsProvider.documentUri("notes.txt"), 0, 1);

        press(waitForDialog(context().getString(R.string.msg_recover_failed)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(count, notes().getNoteCount());
        assertNotNull(noteTitled("Bold"));
        // its Help button opens the help page at the question on restoring
        Intent help = shadowOf(backup.get()).getNextStartedActivity();
        assertEquals(com.quanedex.notepat.ui.activities.HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringArrayExtra("urls")[0].endsWith("#q7"));
    }

    /**
     * Saves twice to a local drive server, restores both options, then signs in, deletes the
     * backup, signs out and signs in again in the backup settings.
     */
    @Test
    public void cloudBackupIsSavedWithTheDateConfirmationRestoredAndDeletedInSettings() throws Exception {
        server.DriveServer drive = new server.DriveServer();
        // The property sends the app's drive requests to the local server; the finally block
        // clears it and stops the server, so later tests do not reach it.
        System.setProperty("notepat.drive.rootUrl", drive.rootUrl());
        try {
            ActivityController<MainActivity> main = startMain();
            addNotes();
            ActivityController<BackupActivity> backup = openBackup(main);

            backup.get().findViewById(R.id.saveToCloud).performClick();
            await("the cloud backup saved", () -> context().getString(R.string.msg_cloud_backup_saved)
                    .equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, drive.files().size());
            assertEquals("cloud_bkp.nf1", drive.files().get(0).name);
            byte[] first = drive.files().get(0).content;
            // A zip file starts with the bytes P and K, so this checks that the cloud copy is a
            // zip archive.
            assertTrue(first.length > 0 && first[0] == 'P' && first[1] == 'K');

            // a second save asks first, naming the date of the backup it replaces
            TextNote later = storeNote("Later", "");
            ShadowToast.reset();
            backup.get().findViewById(R.id.saveToCloud).performClick();
            // The confirmation names the replaced backup's modified time in the default locale's
            // format, so the dialog is found by that exact string.
            String date = new java.util.Date(drive.files().get(0).modifiedTime).toLocaleString();
            press(waitForDialog(date), DialogInterface.BUTTON_POSITIVE);
            await("the cloud backup replaced", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(1, drive.files().size());
            // The replacing archive is larger because it also holds the note written after the
            // first save.
            assertTrue(drive.files().get(0).content.length > first.length);

            notes().deleteNotes(new ArrayList<>(notes().getNoteIds()));
            backup.get().findViewById(R.id.restoreFromCloud).performClick();
            AlertDialog options = waitForDialog(context().getString(R.string.recover_notes_msg));
            ListView list = options.getListView();
            // Rows 0 and 1, notes and settings/overwrite, are both ticked.
            for (int i = 0; i < 2; i++) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
            press(options, DialogInterface.BUTTON_POSITIVE);
            press(waitForDialog(context().getString(R.string.msg_recover_finished)), DialogInterface.BUTTON_POSITIVE);
            assertNotNull(noteTitled("Later"));
            assertEquals(Integer.valueOf(Color.RED), noteTitled("Bold").getColor());

            // backup settings: signed in; delete the cloud backup after confirming
            ActivityController<com.quanedex.notepat.ui.activities.SettingsActivity> settings =
                    Robolectric.buildActivity(com.quanedex.notepat.ui.activities.SettingsActivity.class).setup();
            idle();
            androidx.preference.PreferenceFragmentCompat root = (androidx.preference.PreferenceFragmentCompat)
                    settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
            androidx.preference.Preference backupPref = null;
            // Scans the root screen's top-level preferences for the one that opens
            // BackupSettingsFragment; if several do, the last one wins.
            for (int i = 0; i < root.getPreferenceScreen().getPreferenceCount(); i++) {
                androidx.preference.Preference p = root.getPreferenceScreen().getPreference(i);
                if (com.quanedex.notepat.ui.fragments.BackupSettingsFragment.class.getName().equals(p.getFragment())) {
                    backupPref = p;
                }
            }
            assertNotNull(backupPref);
            backupPref.performClick();
            idle();
            // Looked up again because the click replaced the root fragment in the container with
            // the backup settings fragment.
            androidx.preference.PreferenceFragmentCompat prefs = (androidx.preference.PreferenceFragmentCompat)
                    settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
            androidx.preference.Preference account = prefs.findPreference(context().getString(R.string.pref_backup_app_google_account));
            await("signed in shown", () -> context().getString(R.string.pref_backup_app_google_account_status_signed_in)
                    .equals(String.valueOf(account.getSummary())));
            prefs.findPreference(context().getString(R.string.pref_backup_app_backup)).performClick();
            press(waitForDialog(context().getString(R.string.app_backup_delete_msg)), DialogInterface.BUTTON_POSITIVE);
            await("the cloud backup deleted", () -> drive.files().isEmpty());
            await("deleted message", () -> context().getString(R.string.app_backup_delete_success)
                    .equals(ShadowToast.getTextOfLatestToast()));

            // sign out, then sign in again: the consent screen the app starts answers for the user
            account.performClick();
            await("signed out shown", () -> context().getString(R.string.pref_backup_app_google_account_status_signed_out)
                    .equals(String.valueOf(account.getSummary())));
            // This click signs in again; the consent screen starts through an intent sender, and
            // the test answers that request with RESULT_OK.
            account.performClick();
            idle();
            org.robolectric.shadows.ShadowActivity.IntentSenderRequest consent = shadowOf(settings.get()).getLastIntentSenderRequest();
            assertNotNull(consent);
            shadowOf(settings.get()).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, new Intent());
            await("signed in shown again", () -> context().getString(R.string.pref_backup_app_google_account_status_signed_in)
                    .equals(String.valueOf(account.getSummary())));
        } finally {
            System.clearProperty("notepat.drive.rootUrl");
            drive.stop();
        }
    }

    @Test
    public void aProgressDialogRestoredInANewProcessIsClosed() throws Exception {
        ActivityController<BackupActivity> backup = openBackup(startMain());
        // Observable.never() keeps the progress dialog open until the state is saved.
        ProgressBarDialogFragment.show(backup.get(), Observable.never(), "x");
        idle();
        Bundle state = new Bundle();
        backup.pause().stop().saveInstanceState(state).destroy();
        // Clears the app's services before the screen is rebuilt from the saved bundle, as a new
        // process would.
        restartProcess();

        ActivityController<BackupActivity> again = Robolectric.buildActivity(BackupActivity.class, backup.getIntent()).setup(state);
        idle();
        // The fragment manager brings the dialog fragment back from the bundle; it must be gone
        // once the new screen is set up.
        assertNull(again.get().getSupportFragmentManager().findFragmentByTag("progressBarTag"));
    }

    @Test
    public void cancellingTheConsentScreenOfACloudSaveShowsTheFailure() throws Exception {
        ActivityController<BackupActivity> backup = openBackup(startMain());
        // Signing out first makes the cloud save start the consent screen.
        com.google.android.gms.auth.api.identity.Identity.getSignInClient(context()).signOut();

        backup.get().findViewById(R.id.saveToCloud).performClick();
        await("the consent screen", () -> shadowOf(backup.get()).getLastIntentSenderRequest() != null);
        shadowOf(backup.get()).callOnActivityResult(shadowOf(backup.get()).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        press(waitForDialog(context().getString(R.string.msg_recover_failed)), DialogInterface.BUTTON_POSITIVE);
    }
}
