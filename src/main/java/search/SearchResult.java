/*
 * Outcome of a note search: a filter for the note list and a map from note id to SearchHighlights.
 * A new instance accepts every note and has no highlights, which is what clearSearch posts.
 */
package search;

import app.notes.list.NoteSorter;

import filtering.NoteFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResult {
    private Map highlights;
    private NoteFilter filter;

    public SearchResult() {
        this.filter = NoteSorter.ACCEPT_ALL;
        highlights = new HashMap();
    }

    public NoteFilter getFilter() {
        return this.filter;
    }

    public Map getHighlights() {
        return highlights;
    }

    /**
     * True only when the note has snippet matches, so a note matched by its title alone returns
     * false.
     */
    public boolean hasHighlights(String noteId) {
        if (highlights != null && highlights.containsKey(noteId)) {
            List matches = ((SearchHighlights) highlights.get(noteId)).getSnippetMatches();
            return matches != null && ! matches.isEmpty();
        }
        return false;
    }

    public void setFilter(NoteFilter filter) {
        this.filter = filter;
    }

    public void setHighlights(Map highlights) {
        this.highlights = highlights;
    }
}
