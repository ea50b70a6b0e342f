/*
 * Declares the storage contract for note categories and the links between notes and categories,
 * implemented by RoomCategoryDao. Writes return Completable; reads return Single, Maybe or
 * Observable. observeAllCategories returns LiveData, which redelivers the category list.
 */
package app.categories;

import androidx.lifecycle.LiveData;

import com.quanedex.notepat.categories.NoteCategory;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

public interface CategoryDao {

    Completable insertLinks(NoteCategoryLink[] links);

    Single findIdByName(String name);

    Completable deleteCategory(NoteCategory category);

    Completable updateCategory(NoteCategory category);

    Single findAllCategories();

    LiveData observeAllCategories();

    Single findLinksByNoteId(String noteId);

    Maybe findCategoryById(long id);

    Single findLinkedNoteIds();

    Observable findCategoryLinks();

    Completable deleteLinksByCategoryId(long categoryId);

    Completable deleteLinksByNoteId(String noteId);

    Single findNoteIdsByCategory(long categoryId);

    /**
     * Both shift methods take a start and end position of one category move; see RoomCategoryDao
     * for how each one orders and rewrites the rows.
     */
    Completable shiftPositionsDown(long startPos, long endPos);

    Completable shiftPositionsUp(long startPos, long endPos);
}
