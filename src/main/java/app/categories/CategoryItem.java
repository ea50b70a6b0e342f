package app.categories;

import com.quanedex.notepat.categories.NoteCategory;

/**
 * Pairs a label with a note category.
 */
public class CategoryItem {
    /**
     * Both fields stay null until assigned.
     */
    public NoteCategory category;
    public String label;
}
