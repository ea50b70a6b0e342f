/*
 * Opens a note by launching NoteActivity as its own screen, with the request packed into a bundle
 * extra. Closing does no UI work and just runs the callback at once. openNote reports success as
 * soon as the launch is requested, so callers such as NoteOpener record the note as current before
 * the new activity has loaded it.
 */
package app.notes.open;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.support.AppUtils;

import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.ui.activities.NoteActivity;

import com.quanedex.notepat.utils.functional.Consumer;

public class ActivityNoteNavigator implements NoteNavigator
{
    private final AppCompatActivity activity;

    public ActivityNoteNavigator(AppCompatActivity activity)
    {
        this.activity =activity;
    }

    @Override
    public void closeThen(Runnable doOnClose)
    {
        if ( doOnClose != null)
        {
            doOnClose.run();
        }
    }

    @Override
    public void openNote(NoteRequest currentNote, NoteRequest noteToLoad, Consumer<Boolean> onOpenResult)
    {
        Intent intent = new Intent();
        Bundle args = new Bundle();
        // The note request travels as a nested bundle under txtNoteOpenReqBundle, so the receiving
        // activity must read that key rather than top-level extras.
        intent.setClass(activity, NoteActivity.class);
        if ( AppUtils.isLargeScreen(activity) )
        {
            intent.putExtra("finishOnLandscapeChange", true);
        }
        noteToLoad.writeToBundle(args);
        intent.putExtra("txtNoteOpenReqBundle", args);
        // Request code 1001 is the value the launching activity sees in onActivityResult when
        // NoteActivity returns.
        activity.startActivityForResult(intent, 1001);
        // The result is always true here, even if the started activity later fails to show the
        // note.
        if (onOpenResult != null)
        {
            onOpenResult.accept(true);
        }
    }

    @Override
    public void clearNoteFragment()
    {
        // Passing null means no follow-up runs after the removal commits.
        NoteFragmentUtil.removeNoteFragment(activity.getSupportFragmentManager(), null);
    }
}
