/*
 * Each constant pairs a Comparator over NoteMetadata objects with a string resource id for its
 * display name. getSortingMethod hands the comparator to callers, such as the colour ordering in
 * NoteSortingMethod. The time and title orderings come from shared factory methods that take an
 * ascending flag, and descending simply swaps the two operands. The comparators are raw and cast
 * both arguments to NoteMetadata, so any other argument type throws ClassCastException. Every
 * comparator except the colour one returns 0 when either note or its compared field is null, so
 * such notes compare equal to everything.
 */
package com.quanedex.notepat.notes;

import android.text.TextUtils;

import com.quanedex.notepat.R;

import java.util.Comparator;
import app.palette.DarkPaletteView;

/**
 * Defines available note sorting methods and stores a comparison algorithm.
 */
public enum NoteMetadataSortingMethod {
    BY_EDIT_TIME_DESC(editTimeDesc(), R.string.sort_edit_time_desc),
    BY_EDIT_TIME_ASC(editTimeAsc(), R.string.sort_edit_time_asc),
    BY_TITLE_ASC(titleAsc(), R.string.sort_title_asc),
    BY_TITLE_DESC(titleDesc(), R.string.sort_title_desc),
    BY_CREATION_TIME_DESC(creationTimeDesc(), R.string.sort_creation_time_desc),
    BY_CREATION_TIME_ASC(creationTimeAsc(), R.string.sort_creation_time_asc),
    BY_COLOR_ASC(byColorAsc(), R.string.sort_color_asc)
    ;

    /**
     * Raw comparator built once per constant when the enum is initialised. It expects NoteMetadata
     * arguments.
     */
    private final Comparator sortingMethod;
    /**
     * Android string resource id naming this ordering.
     */
    private final int nameStringId;

    NoteMetadataSortingMethod(Comparator sortingMethod, int nameStringId) {
        this.sortingMethod = sortingMethod;
        this.nameStringId = nameStringId;
    }

    public Comparator getSortingMethod() {
        return sortingMethod;
    }

    private static Comparator creationTimeComparator(boolean ascending) {
        // Creation dates are compared with their own compareTo. For example, with ascending false,
        // note A created before note B gives a positive result, so B sorts first.
        return (obj1, obj2) -> {
            NoteMetadata noteMetadata1 = (NoteMetadata) obj1;
            NoteMetadata noteMetadata2 = (NoteMetadata) obj2;
            boolean allDataValid = noteMetadata1 != null && noteMetadata2 != null;
            boolean datesSet = noteMetadata1 != null && noteMetadata1.getCreationDate() != null
                    && noteMetadata2 != null && noteMetadata2.getCreationDate() != null;
            if (allDataValid && datesSet) {
                return ascending ?
                        noteMetadata1.getCreationDate().compareTo(noteMetadata2.getCreationDate()) :
                        noteMetadata2.getCreationDate().compareTo(noteMetadata1.getCreationDate());
            }
            // Reached when either note or either creation date is null, and the pair is treated as
            // equal.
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
        // Same shape and null handling as the creation-time comparator, but keyed on the last edit
        // date.
        return (obj1, obj2) -> {
            NoteMetadata noteMetadata1 = (NoteMetadata) obj1;
            NoteMetadata noteMetadata2 = (NoteMetadata) obj2;
            boolean allDataValid = noteMetadata1 != null && noteMetadata2 != null;
            boolean datesSet = noteMetadata1 != null && noteMetadata1.getLastEditDate() != null
                    && noteMetadata2 != null && noteMetadata2.getLastEditDate() != null;
            if (allDataValid && datesSet) {
                return ascending ?
                        noteMetadata1.getLastEditDate().compareTo(noteMetadata2.getLastEditDate()) :
                        noteMetadata2.getLastEditDate().compareTo(noteMetadata1.getLastEditDate());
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
            NoteMetadata noteMetadata1 = (NoteMetadata) obj1;
            NoteMetadata noteMetadata2 = (NoteMetadata) obj2;
            boolean allDataValid = noteMetadata1 != null && noteMetadata2 != null;
            boolean titlesSet = noteMetadata1 != null && noteMetadata1.getTitle() != null
                    && noteMetadata2 != null && noteMetadata2.getTitle() != null;
            // Titles must be non-null to get here, so the text preview fallback below applies only
            // to an empty title, never a null one.
            if (allDataValid && titlesSet) {
                String title1, title2;
                // An empty title falls back to the text preview and then to an empty string. For
                // example, a note with title "" and preview "Milk" sorts as "Milk".
                if (!TextUtils.isEmpty(noteMetadata1.getTitle())) {
                    title1 = noteMetadata1.getTitle();
                } else if (!TextUtils.isEmpty(noteMetadata1.getTextPreview())) {
                    title1 = noteMetadata1.getTextPreview();
                } else {
                    title1 = "";
                }
                if (!TextUtils.isEmpty(noteMetadata2.getTitle())) {
                    title2 = noteMetadata2.getTitle();
                } else if (!TextUtils.isEmpty(noteMetadata2.getTextPreview())) {
                    title2 = noteMetadata2.getTextPreview();
                } else {
                    title2 = "";
                }
                // Case is ignored, so "apple" and "Apple" compare as 0 and have no fixed order
                // between them.
                if (title1 != null && title2 != null) {
                    return ascending ?
                            title1.compareToIgnoreCase(title2) :
                            title2.compareToIgnoreCase(title1);
                }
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

    /**
     * Ascending only, by the colour's index in DarkPaletteView.darkIndexMap. A colour missing
     * from the map gets -1, so it sorts before every mapped colour. A note with a colour sorts
     * before one with no colour or no metadata. Two notes without a colour compare as equal.
     */
    private static Comparator byColorAsc() {
        return (obj1, obj2) -> {
            NoteMetadata metadata1 = (NoteMetadata) obj1;
            NoteMetadata metadata2 = (NoteMetadata) obj2;
            boolean allDataValid = metadata1 != null && metadata2 != null;
            boolean colorsSet = metadata1 != null && metadata1.getColor() != null
                    && metadata2 != null && metadata2.getColor() != null;
            if (allDataValid && colorsSet) {
                // Colour values are looked up as keys in the palette map, and the value found is
                // cast to Integer and used as the sort position.
                int index1 = DarkPaletteView.darkIndexMap.containsKey(metadata1.getColor()) ? (Integer) DarkPaletteView.darkIndexMap.get(metadata1.getColor()) : -1;
                int index2 = DarkPaletteView.darkIndexMap.containsKey(metadata2.getColor()) ? (Integer) DarkPaletteView.darkIndexMap.get(metadata2.getColor()) : -1;
                return Integer.compare(index1, index2);
            } else if (metadata1 != null && metadata1.getColor() != null && (metadata2 == null || metadata2.getColor() == null)) {
                return -1;
            } else if ((metadata1 == null || metadata1.getColor() == null) && metadata2 != null && metadata2.getColor() != null) {
                return 1;
            }
            return 0;
        };
    }
}
