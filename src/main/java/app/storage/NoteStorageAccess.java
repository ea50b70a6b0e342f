/*
 * Loads and saves a single Deletable note; neither method declares a checked exception.
 */
package app.storage;

import com.quanedex.notepat.notes.Deletable;

public interface NoteStorageAccess
{
    Deletable load();
    void save(Deletable note);
}
