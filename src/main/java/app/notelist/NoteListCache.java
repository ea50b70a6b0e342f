package app.notelist;

import app.logging.Logger2;

import com.quanedex.notepat.notes.NoteComparator;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteMetadataCollection;
import com.quanedex.notepat.notes.NoteSortingMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reactive.n_2;

/**
 * Holds note ids ordered by the BY_EDIT_TIME_DESC comparator, plus an id-to-position map used by
 * indexOf.
 */
public class NoteListCache
{
    private List notes;
    private final NoteTransactions repository;
    private final Logger2 logger;
    private final Map indexById;

    public NoteListCache(NoteTransactions repository, Logger2 logger)
    {
        this.repository = repository;
        this.logger = logger;
        // Starts empty so getNotes is non-null even if the first reload fails.
        final ArrayList list = new ArrayList();
        notes = list;
        indexById = new HashMap();
        reload();

    }

    /**
     * Each id is resolved to its metadata only so it can be sorted by edit time. The last lambda
     * then reduces each note back to its id.
     */
    private List sortNotes(Collection ids)
    {
        return (List) n_2.w(ids)
                .u(id -> repository.getNoteList()
                        .s(notes -> ((NoteMetadataCollection) notes).findMetadata((String) id)))
                .H(new NoteComparator(NoteSortingMethod.BY_EDIT_TIME_DESC))
                .A(note -> ((NoteMetadata) note).getId())
                .P()
                .g(e -> logger.log("[TrNoLiMo] sort, " + e))
                .e();
    }

    List getNotes()
    {
        return notes;
    }

    /**
     * Returns -1 for an id that is not in the map.
     */
    int indexOf(String noteId)
    {
        Object index = indexById.get(noteId);
        return index == null ? -1 : (int)index;
    }

    public void reload()
    {
        try
        {
            // notes is assigned only if the whole chain succeeds. On failure the previous list
            // stays in place and the error is only logged.
            notes = (List) repository.getAllNotes()
                    .s(ids -> sortNotes((Collection) ids))
                    .s(list -> Collections.unmodifiableList((List) list))
                    .e();

            // Keys are ids, because the sorted list holds ids rather than metadata.
            for (int i = 0; i < notes.size(); i++)
            {
                indexById.put(notes.get(i), i);
            }

        } catch (Exception e) {
            logger.log("[TrNoLiMo] update, " + e.getMessage());
        }
    }
}
