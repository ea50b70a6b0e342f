/*
 * Runs a query two ways. It filters the note list to notes whose title, text or checklist items
 * contain the query, keeping a snippet per note. It also finds every occurrence of the query in
 * the texts set for the open note. search joins both on an IO thread and posts the SearchResult to
 * the view model and a MatchList to the editor on the main thread. Each new query disposes the
 * search still running, and setTexts must have run for in-note spans to be found.
 */
package search;

import app.notes.list.NotesViewModel;

import logging.Logger2;

import android.text.TextUtils;
import android.util.Pair;

import androidx.appcompat.widget.SearchView;

import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.notes.checklist.ChecklistItem;
import com.quanedex.notepat.storage.StorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

public class SearchController implements SearchView.OnQueryTextListener {

    public interface SearchListener {

        void onSearchFinished();
        void onSearchStarted();

    }

    /**
     * Subscription of the latest search, disposed before each new one and on clearSearch.
     */
    private Disposable pendingSearch;
    /**
     * Texts scanned for in-note spans; an entry's index becomes the group of its spans, and null
     * entries are skipped.
     */
    private CharSequence[] texts;
    private final NoteRepository2 noteRepository;
    private final NotesViewModel viewModel;
    private final TextNoteEditor editor;
    private SearchListener listener;
    private final Logger2 logger;

    public SearchController(
            NoteRepository2 noteRepository,
            NotesViewModel viewModel,
            TextNoteEditor textEditor,
            Logger2 logger
    ) {
        this.noteRepository = noteRepository;
        this.viewModel = viewModel;
        this.editor = textEditor;
        this.logger = logger;
    }

    private void cancelSearch() {
        if (pendingSearch != null && !pendingSearch.isDisposed()) {
            pendingSearch.dispose();
        }
    }

    public void clearSearch() {
        cancelSearch();
        viewModel.setSearchResult(new SearchResult());
        editor.setActionEvent(new MatchList(new ArrayList()));
    }

    /**
     * Adds the note's SearchHighlights to map under its id when the title or body contains the
     * query. For a checklist, only the first item containing the query gives a match and snippet;
     * when none does, no body match is recorded. matchTitle is the first operand below, so it runs
     * for every note and records title spans.
     */
    private void collectNoteMatches(String query, Map map, TextNote note) {
        List matches = new ArrayList();
        SearchHighlights highlights = new SearchHighlights();
        String normalizedQuery = normalize(query);
        List itemmatches2 = new ArrayList();
        if (note.getChecklist() != null) {
            Iterator it = note.getChecklist().getItems().iterator();
            // Stop at the first checklist item that contains the query
            do {
                if (!it.hasNext()) {
                    break;
                }
                List itemmatches = matchText(highlights, normalize(((ChecklistItem) it.next()).getText()), normalizedQuery);
                matches = itemmatches;
            } while (matches.size() <= 0);
            itemmatches2.addAll(matches);
        } else {
            itemmatches2.addAll(matchText(highlights, normalize(note.getText()), normalizedQuery));
        }
        if (matchTitle(note, highlights, normalizedQuery).isEmpty() && itemmatches2.isEmpty()) return;
        map.put(note.getId(), highlights);
    }

    /**
     * Cuts about snipsize characters around the first match and wraps them in "...": with snipsize
     * 26 and a match from 10 to 14, diff is 11 and the cut is substring(0, 25). A match as long as
     * snipsize or longer keeps only its first snipsize characters. Newlines become an ellipsis
     * character; any exception is logged and an empty snippet is returned.
     */
    private String buildSnippet(String text, List matches, int snipsize) {
        String snippet = "";
        try {
            if (matches.size() > 0) {
                int matchsize
                        = ((MatchList.MatchSpan) matches.get(0)).end
                        - ((MatchList.MatchSpan) matches.get(0)).start;
                if (matchsize < snipsize) {
                    int diff = snipsize - matchsize;
                    diff /= 2;
                    snippet = String.format("...%s...", text.substring(
                            Math.max(0, ((MatchList.MatchSpan) matches.get(0)).start - diff),
                            Math.min(text.length(), ((MatchList.MatchSpan) matches.get(0)).end + diff)));
                } else {
                    snippet = String.format("...%s...",
                            text.substring(((MatchList.MatchSpan) matches.get(0)).start,
                                    snipsize + ((MatchList.MatchSpan) matches.get(0)).start));
                }
                snippet = snippet.replace("\n", "\u2026");
            }
        } catch (Exception e){
            logger.log("[NoFi] geTePr, " + e);
        }
        return snippet;
    }

    /**
     * Trims and lowercases with the default locale; body offsets found with it refer to the
     * trimmed text and are used only for snippets.
     */
    public static String normalize(String text) {
        return text.trim().toLowerCase();
    }

    /**
     * The note filter and the in-note spans are applied together, then the listener hears the
     * search has finished. An error is logged, the search is cleared and the listener still hears
     * the search has finished.
     */
    private Disposable search(String it) {
        // searchNotes is built on the calling thread, so onSearchStarted fires there first; both
        // scans then run on the IO scheduler, matchingSpans only after searchNotes emits.
        return searchNotes(it)
                .flatMap(result -> matchingSpans(it)
                        .map(spans -> Pair.create(result, spans)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    Pair pair = (Pair) value;
                    SearchResult result = (SearchResult) pair.first;
                    List matches = (List) pair.second;
                    viewModel.setSearchResult(result);
                    editor.setActionEvent(new MatchList(matches));
                    if (listener != null) listener.onSearchFinished();
                }, error -> {
                    logger.log("[NoFi] onQuCh " + error);
                    clearSearch();
                    if (listener != null) listener.onSearchFinished();
                });
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        setTexts(new CharSequence[]{text});
    }

    public void setTexts(CharSequence[] texts) {
        this.texts = texts;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        cancelSearch();

        // Disposing the previous search keeps an older, slower query from overwriting the newer
        // result.
        pendingSearch = search(newText);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        cancelSearch();

        pendingSearch = search(query);

        return true;
    }

    /**
     * Emits every occurrence of the trimmed, lowercased query in each text. The text is lowercased
     * but not trimmed, so offsets line up with the shown text. A blank query or no texts gives an
     * empty list at once.
     */
    protected Single matchingSpans(String query) {
        Single spans = Single.just(new ArrayList());
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(query.trim()) && texts != null) {
            return Single.create(emitter -> {
                String term = query.trim().toLowerCase();
                List matches = new ArrayList();

                for (int g = 0; g < texts.length; ++g) {
                    CharSequence text = texts[g];
                    if (text != null) {
                        for (MatchList.MatchSpan span : (List<MatchList.MatchSpan>) findAll(term, text.toString().toLowerCase())) {
                            span.group = g;
                            matches.add(span);
                        }
                    }
                }
                emitter.onSuccess(matches);
            });
        }
        return spans;

    }

    /**
     * Scans every note id when subscribed; a note that throws StorageException is logged and
     * skipped. A null or empty query gives the default result, which accepts every note, without
     * calling onSearchStarted.
     */
    Single searchNotes(String query) {
        if (query != null && !"".equals(query)) {

            if (listener != null) listener.onSearchStarted();

            return Single.create(emitter -> {
                List<String> noteIds = noteRepository.getNoteIds();
                SearchResult searchResult = new SearchResult();
                Map map = new HashMap();
                for (String it : noteIds) {
                    try {
                        TextNote note = noteRepository.getTextNote(it);
                        if (note != null) {
                            collectNoteMatches(query, map, note);
                        }
                    } catch (StorageException e) {
                        logger.log("[NoFi] seNoLi, " + e);
                    }
                }
                searchResult.setHighlights(map);
                // Accepts an item only if it is a key of map, meaning a note with a title or body
                // match.
                searchResult.setFilter(g -> map.containsKey(g));
                emitter.onSuccess(searchResult);
            });
        } else {
            return Single.just(new SearchResult());
        }
    }

    /**
     * Finds the first occurrence only; when there is one, it stores a 26-character snippet around
     * it and the query's spans inside that snippet. The query is cut to 26 characters so it still
     * fits a snippet clipped from a long match. Snippet spans are offsets into the snippet string,
     * including the "..." prefix.
     */
    private List matchText(SearchHighlights object, String normalizedText, String query) {
        List textmatches = findMatches(query, normalizedText, 1);
        if (textmatches.size() > 0) {
            String snippet = buildSnippet(normalizedText, textmatches, 26);
            String shortquery = query.substring(0,Math.min(query.length(),26));
            object.setSnippetMatches((List) findMatches(shortquery, snippet, 1));
            object.setSnippet(snippet);
        }
        return textmatches;
    }

    private List matchTitle(TextNote object, SearchHighlights highlights, String query) {
        List matches = findMatches(query, normalize(object.getTitle()), 1);
        if (matches.size() > 0) {
            highlights.setTitleMatches(matches);
        }
        return matches;
    }

    private List findAll(String query, String text) {
        return findMatches(query, text, Integer.MAX_VALUE);
    }

    /**
     * Collects up to needed non-overlapping occurrences, resuming after each match's end: "aa" in
     * "aaaa" gives 0-2 and 2-4, and "aa" in "aaa" gives only 0-2. An empty text gives none, and
     * findAll is reached only with a non-empty query, which matchingSpans checks.
     */
    private List findMatches(String query, String text, int needed) {
        List result = new ArrayList();
        if (!TextUtils.isEmpty(text)) {
            int index = 0;
            while (index < text.length() && index != -1 && result.size() < needed) {
                index = text.indexOf(query, index);
                if (index != -1) {
                    result.add(new MatchList.MatchSpan(index, query.length() + index));
                    index += query.length();
                }
            }
        }
        return result;
    }
}
