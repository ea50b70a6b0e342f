/*
 * Immutable filter value naming either one note category or the uncategorized bucket; EMPTY
 * selects neither, and the public constructors set at most one of the two.
 */
package app.notes.list;

import androidx.annotation.NonNull;

import com.quanedex.notepat.categories.NoteCategory;

public class CategorySelection {
    private final NoteCategory category;
    private final Boolean uncategorized;

    public static final CategorySelection EMPTY = new CategorySelection();

    public CategorySelection() {
        this(null, false);
    }

    public NoteCategory getCategory() {
        return category;
    }

    public boolean isUncategorized() {
        // A null flag, reachable only through the package-private constructor, reads as not
        // uncategorized.
        return uncategorized != null ? uncategorized : false;
    }

    @NonNull
    @Override
    public String toString() {
        return "[NoteCatSel] cat=" + (category != null? category.id: "-1") + ", isUncat=" + uncategorized;
    }

    /**
     * Package-private, so same-package code can set both fields or pass a null flag.
     */
    CategorySelection(NoteCategory category, Boolean uncategorized) {
        this.category = category;
        this.uncategorized = uncategorized;
    }

    public CategorySelection(NoteCategory category) {
        this(category, false);
    }

    public CategorySelection(boolean uncategorized) {
        this(null, uncategorized);
    }
}
