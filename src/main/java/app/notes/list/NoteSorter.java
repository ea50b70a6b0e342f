/*
 * Keeps the list of note ids to show, filtered and sorted, together with an index from id to
 * position. reload takes the ids from the repository, keeps those both filters accept, and orders
 * them by their metadata using the comparator for the current sorting method. It then stores the
 * result as an unmodifiable list and rebuilds the position map that indexOf reads. The sorting
 * method is read from preferences at construction; setter changes take effect at the next reload,
 * and saveSortingMethod persists the method.
 */
package app.notes.list;

import filtering.NoteFilter;
import logging.Logger2;

import android.content.SharedPreferences;

import com.quanedex.notepat.notes.NoteComparator;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteSortingMethod;
import com.quanedex.notepat.storage.StorageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteSorter {

    private final NoteRepository2 noteRepository;
    private final SharedPreferences preferences;
    private final Logger2 logger;

    /**
     * Maps each note id to its index in notes; it is rebuilt together with notes in reload.
     */
    private final Map positions;

    private NoteSortingMethod sortingMethod;
    private NoteComparator comparator;
    private NoteFilter filter;
    private NoteFilter extraFilter;

    /**
     * A filter that accepts every id, suitable for setFilter or setExtraFilter.
     */
    public static final NoteFilter ACCEPT_ALL = s -> true;

    private List notes;

    public NoteSorter(NoteRepository2 noteRepository, SharedPreferences preferences, Logger2 logger){

        this.noteRepository = noteRepository;
        this.preferences = preferences;
        this.logger = logger;

        this.notes = new ArrayList<>();
        this.positions = new HashMap<>();

        loadSortingMethod();

        reload();
    }

    private List applyFilters(List<String> notes) {
        List filtered = new ArrayList<>();
        for (String noteId : notes) {
            // An id is kept only when it passes both filters; a null filter counts as accepting.
            boolean isAccepted =
                    (filter == null || filter.test(noteId)) &
                    (extraFilter == null || extraFilter.test(noteId));
            if (noteId != null && isAccepted) {
                filtered.add(noteId);
            }
        }
        return filtered;
    }

    private void loadSortingMethod(){
        // The method is stored as an enum ordinal, defaulting to BY_EDIT_TIME_DESC, so reordering
        // the enum constants changes what stored values mean.
        int sortingMethodOrdinal = preferences.getInt("sortingMethod",
                NoteSortingMethod.BY_EDIT_TIME_DESC.ordinal());
        sortingMethod = NoteSortingMethod.values()[sortingMethodOrdinal];
        comparator = new NoteComparator(sortingMethod);
    }

    private List sortNotes(List notes){
        try {
            // If metadata cannot be loaded, the error is logged and the filtered ids come back in
            // repository order, unsorted.
            NoteIndex index = noteRepository.loadNotesMetadata();
            return sortIds(notes, index, comparator);
        } catch (StorageException exc) {
            logger.log("[NoLiMo] sort " + exc);
        }
        return notes;
    }

    private List sortIds(Collection<String> noteIds, NoteIndex index, NoteComparator comparator) {
        List sorted = new ArrayList<>();
        List<NoteMetadata> metadata = new ArrayList<>();
        // Ids with no metadata in the index are dropped, so the result can be shorter than the
        // input.
        for (String id : noteIds) {
            NoteMetadata md = index.findMetadata(id);
            if (md != null) {
                metadata.add(md);
            }
        }
        // Collections.sort is stable, so notes the comparator ranks equal keep their filtered
        // order.
        Collections.sort(metadata, comparator);
        for (NoteMetadata md : metadata) {
            sorted.add(md.getId());
        }
        return sorted;
    }

    List getNotes() {
        return notes;
    }

    int indexOf(String noteId){
        // Ids not in the current list give -1.
        Integer position = ((Integer)positions.get(noteId));
        if (position == null) {
            return -1;
        } else {
            return position.intValue();
        }
    }

    public NoteSortingMethod getSortingMethod(){
        return sortingMethod;
    }

    public void saveSortingMethod(){
        // commit writes synchronously before returning.
        preferences.edit()
                .putInt("sortingMethod", sortingMethod.ordinal())
                .commit();
    }

    void setExtraFilter(NoteFilter filter){
        this.extraFilter = filter;
    }

    void setFilter(NoteFilter filter){
        this.filter = filter;
    }

    public void setSortingMethod(NoteSortingMethod method){
        // The list is not re-sorted until the next reload, and the method is only persisted by
        // saveSortingMethod.
        this.sortingMethod = method;
        this.comparator = new NoteComparator(method);
    }

    public void reload(){

        List noteIds = noteRepository.getNoteIds();
        noteIds = applyFilters(noteIds);
        noteIds = sortNotes(noteIds);

        // Wrapped so callers of getNotes cannot change the list.
        notes = Collections.unmodifiableList(noteIds);

        // Cleared first so ids dropped since the last reload lose their old positions; for
        // example, [c, a] gives c→0 and a→1.
        positions.clear();
        for(int i = 0; i < notes.size(); i++){
            positions.put(notes.get(i), i);
        }
    }
}
