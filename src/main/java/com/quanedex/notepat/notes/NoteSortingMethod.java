/*
 * Each constant pairs a Comparator over NoteSummary objects with a string resource id, which
 * getNameStringId exposes for display. The time and title comparators read fields directly from
 * the summary and take an ascending flag; descending swaps the operands. The colour ordering reads
 * each summary's metadata and delegates to NoteMetadataSortingMethod.BY_COLOR_ASC. All comparators
 * are raw and cast their arguments to NoteSummary.
 */
package com.quanedex.notepat.notes;

import com.quanedex.notepat.R;

import java.util.Comparator;

/**
 * Defines available note sorting methods and stores a comparison algorithm.
 */
public enum NoteSortingMethod {
    BY_EDIT_TIME_DESC(editTimeDesc(), R.string.sort_edit_time_desc),
    BY_EDIT_TIME_ASC(editTimeAsc(), R.string.sort_edit_time_asc),
    BY_TITLE_ASC(titleAsc(), R.string.sort_title_asc),
    BY_TITLE_DESC(titleDesc(), R.string.sort_title_desc),
    BY_CREATION_TIME_DESC(creationTimeDesc(), R.string.sort_creation_time_desc),
    BY_CREATION_TIME_ASC(creationTimeAsc(), R.string.sort_creation_time_asc),
    BY_COLOR_ASC(byColorAsc(), R.string.sort_color_asc)
    ;

    /**
     * Raw comparator that expects NoteSummary arguments.
     */
    private final Comparator sortingMethod;
    private final int nameStringId;

    NoteSortingMethod(Comparator sortingMethod, int nameStringId) {
        this.sortingMethod = sortingMethod;
        this.nameStringId = nameStringId;
    }

    private static Comparator creationTimeComparator(boolean ascending) {
        return (obj1, obj2) -> {
            NoteSummary noteSummary1 = (NoteSummary) obj1;
            NoteSummary noteSummary2 = (NoteSummary) obj2;
            // A null summary or a null creation time on either side makes the pair compare as 0.
            boolean allDataValid = noteSummary1 != null && noteSummary2 != null;
            boolean datesSet = noteSummary1 != null && noteSummary1.getCreationTime() != null
                    && noteSummary2 != null && noteSummary2.getCreationTime() != null;
            if (allDataValid && datesSet) {
                return ascending ?
                        noteSummary1.getCreationTime().compareTo(noteSummary2.getCreationTime()) :
                        noteSummary2.getCreationTime().compareTo(noteSummary1.getCreationTime());
            }
            return 0;
        };
    }

    private static Comparator creationTimeAsc() {
        return creationTimeComparator(true);
    }

    private static Comparator creationTimeDesc() {
        return creationTimeComparator(false);
    }

    private static Comparator editTimeComparator(boolean ascending) {
        return (obj1, obj2) -> {
            NoteSummary noteSummary1 = (NoteSummary) obj1;
            NoteSummary noteSummary2 = (NoteSummary) obj2;
            boolean allDataValid = noteSummary1 != null && noteSummary2 != null;
            // Same null handling as the creation comparator, keyed on the last edit time.
            boolean datesSet = noteSummary1 != null && noteSummary1.getLastEditTime() != null
                    && noteSummary2 != null && noteSummary2.getLastEditTime() != null;
            if (allDataValid && datesSet) {
                return ascending ?
                        noteSummary1.getLastEditTime().compareTo(noteSummary2.getLastEditTime()) :
                        noteSummary2.getLastEditTime().compareTo(noteSummary1.getLastEditTime());
            }
            return 0;
        };
    }

    private static Comparator editTimeAsc() {
        return editTimeComparator(true);
    }

    private static Comparator editTimeDesc() {
        return editTimeComparator(false);
    }

    private static Comparator titleComparator(boolean ascending) {
        return (obj1, obj2) -> {
            NoteSummary noteSummary1 = (NoteSummary) obj1;
            NoteSummary noteSummary2 = (NoteSummary) obj2;
            boolean allDataValid = noteSummary1 != null && noteSummary2 != null;
            boolean titlesSet = noteSummary1 != null && noteSummary1.getTitle() != null
                    && noteSummary2 != null && noteSummary2.getTitle() != null;
            // Unlike the metadata title ordering, an empty title is not replaced by a text
            // preview, so in ascending order empty titles sort before any non-empty title.
            if (allDataValid && titlesSet) {
                return ascending ?
                        noteSummary1.getTitle().compareToIgnoreCase(noteSummary2.getTitle()) :
                        noteSummary2.getTitle().compareToIgnoreCase(noteSummary1.getTitle());
            }
            return 0;
        };
    }

    private static Comparator titleAsc() {
        return titleComparator(true);
    }

    private static Comparator titleDesc() {
        return titleComparator(false);
    }

    private static Comparator byColorAsc() {
        return (obj1, obj2) -> {
            NoteSummary note1 = (NoteSummary) obj1;
            NoteSummary note2 = (NoteSummary) obj2;
            // Null summaries sort after non-null ones, and two nulls tie. For example, (null,
            // note) returns 1, so the null moves later.
            if (note1 == null || note2 == null) {
                return note1 == null && note2 == null ? 0 : note1 == null ? 1 : -1;
            } else {
                // The result of getMetadata is cast to NoteMetadata. A null metadata is passed on
                // to the delegate, which orders it after any coloured note.
                NoteMetadata metadata1 = (NoteMetadata) note1.getMetadata();
                NoteMetadata metadata2 = (NoteMetadata) note2.getMetadata();
                return NoteMetadataSortingMethod.BY_COLOR_ASC.getSortingMethod().compare(metadata1, metadata2);
            }
        };
    }

    /**
     * String resource id for this ordering's label.
     */
    public int getNameStringId() {
        return nameStringId;
    }
}
