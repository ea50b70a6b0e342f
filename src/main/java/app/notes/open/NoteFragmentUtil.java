/*
 * Finds and removes the note fragment through the fixed tag noteFragmentTag, the same tag
 * NoteOpener.commitNoteFragment uses when it adds the fragment.
 */
package app.notes.open;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class NoteFragmentUtil
{
    public static boolean hasNoteFragment(FragmentManager fm)
    {
        return fm.findFragmentByTag("noteFragmentTag") != null;
    }

    /**
     * If no tagged fragment exists, nothing is committed and r never runs; otherwise r runs only
     * after the removal commits.
     */
    public static void removeNoteFragment(FragmentManager fm, Runnable r)
    {
        Fragment frag = fm.findFragmentByTag("noteFragmentTag");
        if ( frag != null )
        {
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(frag);
            if ( r != null )
            {
                trans.runOnCommit(r);
            }
            trans.commit();
        }
    }
}
