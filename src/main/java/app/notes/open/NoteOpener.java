/*
 * Decides which note to show and sends every actual open through a NoteNavigator, keeping in
 * currentNote the request the navigator last reported as opened. Entry points are handleIntent
 * (shared text, widget extra or reopening the current note), openNoteFromList and showNote; each
 * path that opens a note ends in showNote, which checks the request and lets the navigator's
 * callback update currentNote. Static helpers build and commit the note fragment under the tag
 * that NoteFragmentUtil looks up. Saved state leaves through saveCurrentNote and returns through
 * restoreCurrentNote. The reopen branch of handleIntent only has something to reopen if
 * restoreCurrentNote or an earlier open has already set currentNote.
 */
package app.notes.open;

import app.notes.list.NotesViewModel;

import app.core.AppComponents;

import app.navdrawer.ErrorReporter;

import app.support.AppUtils;

import notes.repair.NoteRepairer;

import logging.Logger2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.MainActivity;
import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.FileTooBigException;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.notes.AbstractNote;
import com.quanedex.notepat.notes.NoteEventLogger;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;
import com.quanedex.notepat.ui.fragments.BaseNoteFragment;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;
import com.quanedex.notepat.ui.fragments.TextNoteFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;
import com.google.firebase.analytics.FirebaseAnalytics;

public class NoteOpener
{
    private final AppCompatActivity activity;

    private final NoteRepository2 noteStore;

    /**
     * Set by the navigator's success callback in showNote and by restoreCurrentNote, and cleared
     * by closeCurrentNote; null means no note counts as open.
     */
    private NoteRequest currentNote;

    private final NotesViewModel noteViewModel;

    private final TextNoteEditor editor;

    /**
     * Gates the repair check in openNoteFromList: the check runs only while this is 0 and then
     * sets it to 1, and only a declined repair sets it back to 0.
     */
    private int pendingSaves = 0;

    private final FirebaseAnalytics analytics;

    private final NoteNavigator navigator;

    private final Logger2 logger;

    private final NoteEventLogger noteTracker;

    private final ErrorReporter errorHandler;

    public NoteOpener(AppCompatActivity activity, NoteNavigator navigator, NoteEventLogger noteTracker, ErrorReporter errorHandler)
    {
        this.activity = activity;
        noteViewModel = new ViewModelProvider(activity).get(NotesViewModel.class);
        editor = new ViewModelProvider(activity).get(TextNoteEditor.class);
        noteStore = AppComponents.getInstance(activity).getNotesController();
        this.navigator = navigator;
        this.logger = AppComponents.getInstance(activity).getDataCache();
        this.noteTracker = noteTracker;
        this.errorHandler = errorHandler;
        this.analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
    }


    /**
     * currentNote is cleared at once, although the navigator may run doOnClose later;
     * SavingNoteNavigator waits for a prompt and a fragment commit first.
     */
    private void closeCurrentNote(Runnable doOnClose)
    {
        navigator.closeThen(doOnClose);
        currentNote = null;
    }

    public void closeNote()
    {
        closeCurrentNote(null);
    }

    public NoteRequest getCurrentNote()
    {
        return currentNote;
    }

    public String getCurrentNoteId()
    {
        return currentNote != null ? currentNote.noteId : null;
    }

    /**
     * Matches ACTION_SEND with type text/plain, or ACTION_VIEW whose type is text/plain or whose
     * data string ends in .txt; for example, a VIEW intent with no type and data ending in
     * notes.txt matches, but a SEND of image/png does not.
     */
    private boolean isNoteIntent(Intent intent)
    {
        String action = intent.getAction();
        String type = intent.getType();
        String data = intent.getDataString();
        boolean isSendText = Intent.ACTION_SEND.equals(action) && "text/plain".equals(type);
        boolean isOpenPlainText = "text/plain".equals(type) ||
            (data != null && data.endsWith(".txt"));
        boolean isOpenText = Intent.ACTION_VIEW.equals(action) && isOpenPlainText;
        return isSendText || isOpenText;
    }

    private void logOpenEvent(String eid)
    {
        if ( analytics != null && !TextUtils.isEmpty(eid) )
        {
            Bundle extras = new Bundle();
            extras.putString("note_open_details", eid);
            analytics.logEvent("note_open", extras);
        }
    }

    /**
     * Turns the shared content into a new saved text note, then opens it like any other note.
     */
    private void importSharedNote(Intent shared)
    {
        try
        {
            Pair<String, String> titleAndText = ImportExportActivity.readSharedContent(activity, shared);
            TextNote note = noteStore.createTextNote();
            // Clearing the action makes isNoteIntent reject this intent afterwards, so handling it
            // again cannot import a second copy; if reading the content throws, the action is left
            // as it was.
            shared.setAction(null);
            note.setTitle(titleAndText.first);
            note.setText(titleAndText.second);
            noteStore.saveNoteAndNotify(note);
            noteTracker.logOpen(note, "Shared");
            logOpenEvent("note_open_intent");
            showNote(new NoteRequest(note.getId()));
        }
        catch ( FileTooBigException e )
        {
            errorHandler.showFileTooBig(e);
        }
        catch ( StorageException e )
        {
            errorHandler.showError(e);
        }
    }

    /**
     * The editor is chosen when the request has editMode set or when reading mode is off; for
     * example, editMode false with reading mode on gives the read-only TextNoteFragment.
     * MainActivity hosts the fragment in its inner container, and any other activity uses
     * note_fragment_container.
     */
    public static void showNoteFragment(NoteRequest currentNote, AppCompatActivity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // An unset preference counts as reading mode off, so notes open for editing by default.
        boolean editNote = ( currentNote != null && currentNote.editMode ) ||
            ( !prefs.getBoolean(activity.getString(R.string.pref_key_reading_mode), false ) );
        int frameId = (activity instanceof MainActivity) ?
                        R.id.inner_note_fragment_container : R.id.note_fragment_container;
        NoteOpener.showNoteFragmentIn(currentNote, activity.getSupportFragmentManager(), frameId, editNote);
    }

    public static void showNoteFragmentIn(NoteRequest currentNote,
        FragmentManager fm, int frameId, boolean editNote)
    {
        commitNoteFragment(currentNote, fm, frameId, editNote, null);
    }

    /**
     * replace swaps out whatever fragment is in frameId, and the shared tag lets hasNoteFragment
     * and removeNoteFragment find the new one. The commit runs asynchronously, so hasNoteFragment
     * can still return false right after this call. showNoteFragmentIn always passes a null
     * highlight.
     */
    public static void commitNoteFragment(NoteRequest currentNote,
        FragmentManager fm, int frameId, boolean editNote, Integer highlight)
    {
        final String fragTag = "noteFragmentTag";
        BaseNoteFragment noteFrag =
            editNote ? TextNoteEditFragment.newInstance(currentNote, highlight) :
                TextNoteFragment.newInstance(currentNote, highlight);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(frameId, noteFrag,
            fragTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    public void openNoteFromList(NoteMetadata openNote, String openWithQuery)
    {
        NoteRepairer repairer = new NoteRepairer(
            activity, noteStore.getMetadataStore(), "../app_TextNotes", logger);
        try
        {
            // Stays null on every call after the first, which skips the repair branch below.
            String lastOpenNote = null;
            // only the first open checks whether the last edited note needs repair
            if ( pendingSaves == 0 )
            {
                pendingSaves++;
                lastOpenNote = repairer.checkLastOpenedNote(editor);
            }
            // While a repair is pending, the requested note is not opened on this call; confirming
            // reloads the list, and declining resets pendingSaves so the next open checks again.
            if ( !TextUtils.isEmpty(lastOpenNote) )
            {
                repairer.confirmRepair(activity, lastOpenNote, result -> {
                    if ( result )
                    {
                        noteViewModel.reloadNotes();
                    }
                    else
                    {
                        pendingSaves = 0;
                    }
                });
            }
            else
            {
                AbstractNote note = noteStore.getTextNote(openNote.getId());
                noteTracker.logOpen(note, "List");
                NoteRequest req = new NoteRequest(note.getId());
                // An empty query is not copied, so the request carries no search to highlight.
                if ( !TextUtils.isEmpty(openWithQuery) )
                {
                    req.searchQuery = openWithQuery;
                }
                showNote(req);
            }
        }
        catch ( StorageException e )
        {
            errorHandler.showError(e);
            if ( e.getExceptionType() == StorageExceptionType.OutOfMemory )
            {
                // give up opening the note
            }
            else if ( openNote != null && openNote.getId() != null )
            {
                repairer.confirmRepair(activity, openNote.getId(), result -> {
                    noteViewModel.reloadNotes();
                });
            }
        }
    }

    /**
     * dest is left untouched when no note is open.
     */
    public void saveCurrentNote(Bundle dest)
    {
        if ( currentNote != null )
        {
            currentNote.writeToBundle(dest);
        }
    }

    public void showNote(NoteRequest noteToLoad)
    {
        // Null requests, null ids and the placeholder id that handleIntent also rejects are logged
        // and dropped without calling the navigator.
        if ( noteToLoad == null || noteToLoad.noteId == null
            || "#$@#@$undefined_id_&&(&(&&%%^".equals(noteToLoad.noteId) )
        {
            logger.log("[NotOpe]opNtEd, err, req=" + noteToLoad);
            return;
        }

        NoteRequest req = noteToLoad;
        // currentNote changes only when the navigator reports true. With SavingNoteNavigator that
        // can happen only after the close prompt, so until then currentNote still names the
        // previous note.
        navigator.openNote(currentNote, req, result -> {
            currentNote = result ? req : currentNote;
        });
    }

    /**
     * Tries in order: importing shared or viewed plain text, opening the note named by the noteId
     * extra, reopening currentNote, and otherwise closing.
     */
    public void handleIntent(Intent startIntent)
    {
        if ( startIntent != null && isNoteIntent(startIntent) )
        {
            importSharedNote(startIntent);
        }
        else if ( startIntent != null && startIntent.hasExtra("noteId") )
        {
            String noteId = startIntent.getStringExtra("noteId");
            // A noteId that is empty or not in storage is ignored, and the current note is not
            // closed.
            if ( noteId != null && !noteId.isEmpty() && noteStore.isNoteStored(noteId) )
            {
                try
                {
                    TextNote note = noteStore.getTextNote(noteId);
                    // The widget extra only affects logging; widget and non-widget requests open
                    // the same way.
                    if ( startIntent.hasExtra(TextNoteWidget.widgetIdExtra) )
                    {
                        noteTracker.logOpen(note, "Widget");
                        logOpenEvent("note_open_widget");
                    }
                    showNote(new NoteRequest(noteId));
                    // Removing the extra keeps a later call with the same intent from reopening
                    // the note; if loading throws, the extra stays.
                    startIntent.removeExtra("noteId");
                }
                catch ( StorageException e )
                {
                    errorHandler.showError(e);
                }
            }
        }
        else if ( currentNote != null
            && !TextUtils.isEmpty(currentNote.noteId)
            && !"#$@#@$undefined_id_&&(&(&&%%^".equals(currentNote.noteId)
            && noteStore.getNoteCount() != 0 )
        {
            showNote(currentNote);
        }
        else
        {
            closeNote();
        }
    }

    /**
     * Restores only on large screens and only from a non-null bundle; otherwise currentNote keeps
     * its value.
     */
    public void restoreCurrentNote(Bundle savedState)
    {
        if ( AppUtils.isLargeScreen(activity) && savedState != null )
        {
            currentNote = NoteRequest.fromBundle(savedState);
        }
    }
}
