/*
 * Holds the spans found for a query and which of them is current; SearchController builds it and
 * HighlightColors paints it and moves its current index.
 */
package search;

import java.util.List;
import java.util.Objects;

public class MatchList {

    /**
     * A half-open range [start, end) of offsets into one searched text; group is that text's index
     * in the array SearchController scans, 0 by default.
     */
    public static class MatchSpan {
        public int start;
        public int end;
        public int group;

        public MatchSpan(int start, int end) {
            this(start, end, 0);
        }

        public MatchSpan(int start, int end, int group) {
            this.start = start;
            this.end = end;
            this.group = group;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MatchSpan matchSpan = (MatchSpan) o;
            return start == matchSpan.start &&
                    end == matchSpan.end &&
                    group == matchSpan.group;
        }

        @Override
        public int hashCode() {
            // Leaves group out, which still gives equal spans equal hashes.
            return Objects.hash(start, end);
        }
    }

    private final List matches;
    private Integer currentIndex;

    /**
     * Keeps the given list itself; the current index starts at 0 when there is a match and stays
     * null for an empty list, which nextMatch and previousMatch treat as nothing to move.
     */
    public MatchList(List matches) {
        this.matches = matches;
        if (matches.size() > 0) {
            this.currentIndex = 0;
        }
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public List getMatches() {
        return matches;
    }

    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MatchList matchList = (MatchList) o;
        return matches.equals(matchList.matches) &&
                Objects.equals(getCurrentIndex(), matchList.getCurrentIndex());
    }

    @Override
    public int hashCode() {
        return Objects.hash(matches, getCurrentIndex());
    }
}
