/*
 * Per-note search details kept by SearchResult: the snippet around the first body match, spans
 * inside that snippet, and spans in the title. Both lists start empty, and the snippet stays null
 * until a body match sets it.
 */
package search;

import java.util.ArrayList;
import java.util.List;

public class SearchHighlights {

    private String snippet;
    private List snippetMatches;
    private List titleMatches;

    public SearchHighlights() {
        titleMatches = new ArrayList();
        snippetMatches = new ArrayList();
    }

    public String getSnippet() {
        return snippet;
    }

    public List getSnippetMatches() {
        return snippetMatches;
    }

    public List getTitleMatches() {
        return titleMatches;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setSnippetMatches(List snippetMatches) {
        this.snippetMatches = snippetMatches;
    }

    public void setTitleMatches(List titleMatches) {
        this.titleMatches = titleMatches;
    }

}
