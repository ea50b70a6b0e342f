/*
 * Keeps the trashed note ids sorted by last edit, newest first, together with a map from each id
 * to its position. reload fetches all ids, resolves each through the note index to sort by
 * metadata, and stores the ids alone in an unmodifiable list. A failed reload is only logged and
 * keeps the previous list and map.
 */
package app.notelist;

import logging.Logger2;

import com.quanedex.notepat.notes.NoteComparator;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.notes.NoteSortingMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

public class NoteListCache
{
    /**
     * Starts as an empty list and is replaced on each successful reload.
     */
    private List notes;
    private final NoteTransactions repository;
    private final Logger2 logger;
    private final Map indexById;

    public NoteListCache(NoteTransactions repository, Logger2 logger)
    {
        this.repository = repository;
        this.logger = logger;
        final ArrayList list = new ArrayList();
        notes = list;
        indexById = new HashMap();
        reload();

    }

    private List sortNotes(Collection ids)
    {
        // Any id missing from the index fails the whole sort; the comparator runs on metadata, and
        // only the ids are kept afterwards.
        return (List) Observable.fromIterable((Collection<Object>) ids)
                .flatMapSingle(id -> repository.getNoteList()
                        .map(notes -> ((NoteIndex) notes).findMetadata((String) id)))
                .sorted((Comparator) new NoteComparator(NoteSortingMethod.BY_EDIT_TIME_DESC))
                .map(note -> ((NoteMetadata) note).getId())
                .toList()
                .doOnError(e -> logger.log("[TrNoLiMo] sort, " + e))
                .blockingGet();
    }

    List getNotes()
    {
        return notes;
    }

    int indexOf(String noteId)
    {
        Object index = indexById.get(noteId);
        // -1 means the id is not in the current list.
        return index == null ? -1 : (int)index;
    }

    public void reload()
    {
        try
        {
            // Blocks the caller until ids are fetched and sorted; notes is assigned only after
            // that succeeds.
            notes = (List) repository.getAllNotes()
                    .map(ids -> sortNotes((Collection) ids))
                    .map(list -> Collections.unmodifiableList((List) list))
                    .blockingGet();

            // Keys are ids, because the sorted list holds ids rather than metadata. The map is
            // cleared first, so ids gone from the trash keep no stale position.
            indexById.clear();
            for (int i = 0; i < notes.size(); i++)
            {
                indexById.put(notes.get(i), i);
            }

        } catch (Exception e) {
            logger.log("[TrNoLiMo] update, " + e.getMessage());
        }
    }
}
