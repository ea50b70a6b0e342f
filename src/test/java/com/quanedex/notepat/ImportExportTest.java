/*
 * Drives the import and export flows end to end under Robolectric. A menu item on the main or note
 * screen starts ImportExportActivity. The test reads the document-picker request that screen
 * launches and answers it with URIs from TestDocumentsProvider. It then waits for the screen to
 * finish and checks the stored notes, the written files and the latest toast. The picked()
 * directory is where both sides meet: write() puts the source files for an import there, and
 * exports land there so they can be read back with plain java.io. Each test installs the provider
 * on that directory before it starts the app, because the document and tree URIs it answers with
 * are made by that provider.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.TestConfig;

import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.NoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/** Import and export. */
public class ImportExportTest extends AppTestCase {

    /**
     * Resolved again on each call from the app's external files directory. write(), the provider
     * and the export checks therefore all point at the same place.
     */
    private File picked() {
        return new File(context().getExternalFilesDir(null), "picked");
    }

    private void write(String name, String text) throws Exception {
        // The directory is created first, so the first write of a test does not fail on a missing
        // parent; mkdirs is harmless when the directory already exists.
        picked().mkdirs();
        // FileOutputStream truncates, so writing the same name twice leaves only the second text.
        try (FileOutputStream out = new FileOutputStream(new File(picked(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }



    /** The screen the activity started, run as the system would. */
    private ActivityController<ImportExportActivity> next(Activity from) {
        // Robolectric records started activities without running them. The intent is therefore
        // taken from the starting activity's shadow and checked to target the import/export
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ImportExportActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with that intent, as the system would. idle() then
        // runs queued main-looper work, so the picker request is already recorded when the caller
        // asks for it.
        ActivityController<ImportExportActivity> screen = Robolectric.buildActivity(ImportExportActivity.class, intent).setup();
        idle();
        return screen;
    }

    @Test
    public void importingPickedTextFilesMakesNotesTitledByFileNameAndRefusesOneTooBig() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        write("Recipe.txt", "flour and water");
        write("Diary.txt", "dear diary");
        // This text is 100 characters long, above the limit of 50 set below, so this is the file
        // refused. The other two texts are 15 and 10 characters.
        write("Huge.txt", "0123456789".repeat(10));
        ActivityController<MainActivity> main = startMain();
        // The limit is set after startMain() has run, so the refusal below depends on the limit
        // being read when an import runs.
        TestConfig.set(context(), AppConfigParam.MAX_TXT_SIZE, 50L);

        shadowOf(main.get()).clickMenuItem(R.id.note_list_menu_import);
        ActivityController<ImportExportActivity> screen = next(main.get());
        // The import screen asks for files with a request for a result. Its recorded request is
        // kept so the answer below can be matched to it.
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Without EXTRA_ALLOW_MULTIPLE a picker returns one URI, not the multi-item ClipData built
        // below.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        // A multi-file pick comes back as ClipData with one item per document; only the URIs in it
        // are read here.
        ClipData clip = ClipData.newRawUri("", TestDocumentsProvider.documentUri("Recipe.txt"));
        clip.addItem(new ClipData.Item(TestDocumentsProvider.documentUri("Diary.txt")));
        result.setClipData(clip);
        // RESULT_OK with this intent reaches the screen's onActivityResult as if the picker had
        // returned. The import is then awaited through isFinishing(), since the screen closes
        // itself when it is done.
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, result);
        waitFor("the import done", () -> screen.get().isFinishing());

        assertEquals("flour and water", noteTitled("Recipe.txt").getText());
        assertEquals("dear diary", noteTitled("Diary.txt").getText());
        // imprtd is a format string that takes the number of notes imported: 2 here, for Recipe
        // and Diary.
        assertEquals(String.format(context().getString(R.string.imprtd), 2), ShadowToast.getTextOfLatestToast());

        // a file over the configured limit is refused with its message
        int count = notes().getNoteCount();
        shadowOf(main.get()).clickMenuItem(R.id.note_list_menu_import);
        ActivityController<ImportExportActivity> second = next(main.get());
        picker = shadowOf(second.get()).getNextStartedActivityForResult().intent;
        // A single pick comes back as the result's data URI rather than as ClipData, so this
        // covers the other way of reading the picker's answer.
        shadowOf(second.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(TestDocumentsProvider.documentUri("Huge.txt")));
        waitFor("the import done", () -> second.get().isFinishing());
        // An unchanged note count shows the refused file added nothing.
        assertEquals(count, notes().getNoteCount());
        assertEquals(context().getString(R.string.file_too_big), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileTooBigDoesNotStopTheImportOfTheFilesPickedAfterIt() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        // The oversized file comes first in the pick order. If the import stopped at the first
        // refusal, Recipe.txt would never be read.
        write("Huge.txt", "0123456789".repeat(10));
        write("Recipe.txt", "flour and water");
        ActivityController<MainActivity> main = startMain();
        TestConfig.set(context(), AppConfigParam.MAX_TXT_SIZE, 50L);

        shadowOf(main.get()).clickMenuItem(R.id.note_list_menu_import);
        ActivityController<ImportExportActivity> screen = next(main.get());
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", TestDocumentsProvider.documentUri("Huge.txt"));
        clip.addItem(new ClipData.Item(TestDocumentsProvider.documentUri("Recipe.txt")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, result);
        waitFor("the import done", () -> screen.get().isFinishing());

        TextNote recipe = noteTitled("Recipe.txt");
        assertNotNull("the file after the big one not imported", recipe);
        assertEquals("flour and water", recipe.getText());
    }

    @Test
    public void exportingOneNoteWritesItsTextOrChecklistToThePickedFile() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        // Two items; the second, "bread", is then checked and the note is saved again, so the
        // stored checklist mixes checked and unchecked items.
        TextNote list = storeChecklist("Shopping", "milk", "bread");
        list.getChecklist().getItems().get(1).setChecked(true);
        notes().saveNote(list, true);
        ActivityController<MainActivity> main = startMain();

        // the note opened from the list, then its menu: Export
        RecyclerView rows = main.get().findViewById(R.id.listViewNotes);
        // The list fills after startMain() returns, so the row is waited for before it is clicked.
        waitFor("the note listed", () -> row(rows, "Shopping") != null);
        row(rows, "Shopping").performClick();
        idle();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        idle();
        ((androidx.appcompat.widget.Toolbar) note.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_export_note, 0);
        idle();
        ActivityController<ImportExportActivity> screen = next(note);
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Exporting one note asks for a new document to create. EXTRA_TITLE proposes the note's
        // title as the file name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Shopping", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(TestDocumentsProvider.documentUri("Shopping.txt")));
        waitFor("the export done", () -> screen.get().isFinishing());

        String written = new String(Files.readAllBytes(new File(picked(), "Shopping.txt").toPath()), StandardCharsets.UTF_8);
        // One line per checklist item. trim() drops a trailing newline, so two items must give
        // exactly two lines.
        assertEquals(list.getChecklist().size(), written.trim().split("\n").length);
        assertTrue(written, written.contains("milk") && written.contains("bread"));
        // exprtd takes the number of notes exported: 1 for a single note.
        assertEquals(String.format(context().getString(R.string.exprtd), 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportingAllNotesWritesOneTextFileEachWithRepeatedTitlesNumbered() throws Exception {
        TestDocumentsProvider.install(context(), picked());
        ActivityController<MainActivity> main = startMain();
        // Every note present at start is deleted, one id at a time, so only the four notes stored
        // below are exported.
        for (String id : notes().getNoteIds()) {
            notes().deleteNotes(java.util.Collections.singletonList(id));
        }
        storeNote("Idea", "first");
        storeNote("Idea", "second");
        storeNote("Idea", "third");
        storeNote("List", "other");

        shadowOf(main.get()).clickMenuItem(R.id.note_list_menu_export);
        ActivityController<ImportExportActivity> screen = next(main.get());
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Exporting all notes asks for a directory tree instead of a single document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestDocumentsProvider.treeUri()));
        waitFor("the export done", () -> screen.get().isFinishing());

        // The first "Idea" file keeps its plain name and the repeats become Idea(1).txt and
        // Idea(2).txt. Sets are compared because the listing order is unspecified and which note
        // gets which number is not checked.
        assertEquals(new TreeSet<>(Arrays.asList("Idea.txt", "Idea(1).txt", "Idea(2).txt", "List.txt")),
                new TreeSet<>(Arrays.asList(picked().list())));
        TreeSet<String> texts = new TreeSet<>();
        // Texts are gathered into a set, so each note's text must appear in one file, without
        // tying any text to a file name.
        for (String name : picked().list()) {
            texts.add(new String(Files.readAllBytes(new File(picked(), name).toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(new TreeSet<>(Arrays.asList("first", "second", "third", "other")), texts);
        assertEquals(String.format(context().getString(R.string.exprtd), 4), ShadowToast.getTextOfLatestToast());
    }
}
