package app.categories;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Assigns one note to one category: one row of the note_category_link table.
 */
@Entity(tableName = "note_category_link", primaryKeys = {"noteId", "categoryId"})
public class NoteCategoryLink {
    @NonNull
    public String noteId;

    public long categoryId;

    public NoteCategoryLink(@NonNull String noteId, long categoryId) {
        this.noteId = noteId;
        this.categoryId = categoryId;
    }
}
