/*
 * Wraps CategoryDao calls in RxJava types that subscribe on the io scheduler and log failures, and
 * keeps the selected category filter in SharedPreferences. Category-to-note links are rewritten
 * per note by deleting them and inserting the new set. Deleting a category removes its links after
 * the category itself. The selection is stored as one long: a category id, or -1 and -2 for all
 * and uncategorized notes, which getSelectedCategory and setSelectedCategory map to and from
 * CategorySelection.
 */
package app.categories;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.quanedex.notepat.categories.NoteCategory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.notes.list.CategorySelection;
import logging.Logger;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Manages the category database. A thin facade to the CategoryDao.
 */
public class CategoryRepository {
    private final CategoryDao dataSource;
    private final SharedPreferences prefs;
    private final Logger logger;

    public CategoryRepository(CategoryDao dataSource, SharedPreferences prefs, Logger logger) {
        this.dataSource = dataSource;
        this.prefs = prefs;
        this.logger = logger;
    }

    /**
     * Turns a note's category ids into links inserted in a single insertLinks call. For note "n1"
     * and ids {3, 7} it inserts (n1, 3) and (n1, 7). An empty set passes an empty array.
     */
    private Completable buildCategories(String noteId, Set categories) {
        return Observable.fromIterable(categories)
                .map(catId -> new NoteCategoryLink(noteId, (Long) catId))
                .toList()
                .map(catList -> ((List) catList).toArray(new NoteCategoryLink[0]))
                .flatMapCompletable((catArray) -> dataSource.insertLinks((NoteCategoryLink[]) catArray));
    }

    /**
     * Builds a log string with one bracketed entry per note and skips notes whose set is null;
     * {"a": {1, 2}} gives "[a:1,2]".
     */
    private String describeMap(Map<String, Set<Long>> categories) {
        StringBuilder sb = new StringBuilder();
        for (String key: categories.keySet()) {
            if (categories.get(key) != null) {
                sb.append("[");
                sb.append(key);
                sb.append(":");
                sb.append(TextUtils.join(",", categories.get(key)));
                sb.append("]");
            }
        }
        return sb.toString();
    }


    public Single getLinkedNoteIds() {
        return dataSource.findLinkedNoteIds();
    }

    public Maybe getCategoryById(long catId) {
        return dataSource.findCategoryById(catId).subscribeOn(Schedulers.io())
            .doOnError((t) -> logger.log("[CaSe] geCaById, " + catId + ", " + t));
    }

    public Single getNoteIds(NoteCategory category) {
        return dataSource.findNoteIdsByCategory(category.id).subscribeOn(Schedulers.io())
                .doOnError(err -> logger.log("[CaSe] getNoteIds for " + category.id + ", " +  err));
    }

    public Observable getCategoryLinks() {
        return dataSource.findCategoryLinks().subscribeOn(Schedulers.io())
                .doOnError(err -> logger.log("[CaSe] geNoWCats, " + err));
    }

    public Single getSelectedCategory() {
        Single selected;
        if (prefs.contains("selectedCategory")) {
            // -1 selects all notes, -2 the uncategorized ones, anything else a stored category
            long catId = prefs.getLong("selectedCategory", -1L);
            selected = catId == -1L ? Single.just(new CategorySelection()) :
                    catId == -2L ? Single.just(new CategorySelection(true)) :
                    dataSource.findCategoryById(catId)
                            .map(stored -> new CategorySelection((NoteCategory) stored))
                            .switchIfEmpty(Single.just(new CategorySelection()));
        } else {
            // No stored value yet also means all notes.
            selected = Single.just(new CategorySelection());
        }

        return selected.subscribeOn(Schedulers.io()).doOnError(err -> logger.log("[CaSe] loSelCat " + err));
    }

    public Completable moveCategory(NoteCategory category, long newPosition) {
        // look up the stored position, then shift the range between it and the new position
        return dataSource.findCategoryById(category.id)
            .flatMapCompletable((stored) -> {
                long oldPosition = ((NoteCategory) stored).position;
                // The direction picks the DAO shift. Moving from 2 to 5 calls
                // shiftPositionsDown(2, 5), and moving from 5 to 2 calls shiftPositionsUp(5, 2).
                // If the stored category is not found, the Maybe completes without any shift.
                return oldPosition < newPosition ?
                        dataSource.shiftPositionsDown(oldPosition, newPosition) :
                        dataSource.shiftPositionsUp(oldPosition, newPosition);
        })
            .subscribeOn(Schedulers.io())
            .doOnError((t) -> logger.log("[CaSe] move " + category.id + "->" + newPosition));
    }

    public void setSelectedCategory(CategorySelection selection) {
        // A category takes precedence over the uncategorized flag; with neither, -1 stores the
        // all-notes selection.
        long catId = selection.getCategory()!= null ? selection.getCategory().id :
                (selection.isUncategorized() ? -2L : -1L);

        // commit writes synchronously on the caller's thread, so a following getSelectedCategory
        // sees the new value.
        prefs.edit().putLong("selectedCategory", catId).commit();
    }

    /**
     * Replaces the category links of each note with the supplied category ids.
     */
    public Completable setCategories(Map<String, Set<Long>> categories) {
        // Each note's old links are deleted before its new ones are inserted, so the given set
        // replaces the note's links and an empty set clears them. Notes absent from the map are
        // left as they are.
        return Observable.fromIterable(categories.keySet()).subscribeOn(Schedulers.io())
            .flatMapCompletable((noteId) -> dataSource.deleteLinksByNoteId((String) noteId)
                    .andThen(buildCategories((String) noteId, categories.get(noteId))))
            .doOnComplete(() -> logger.log("[CaSe] setCat " + describeMap(categories)))
            .doOnError((t) -> logger.log("[CaSe] setCat, " + t));
    }

    public Completable updateCategory(NoteCategory category) {
        return dataSource.updateCategory(category).subscribeOn(Schedulers.io())
                .doOnError((t) -> logger.log("[CaSe] updCat " + category));
    }


    public Single createCategory(String name) {
        return dataSource.findIdByName(name)
            .subscribeOn(Schedulers.io())
            .doOnSuccess(id -> logger.log("[CaSe] crCat id:" + id))
            .doOnError((t) -> logger.log("[CaSe] crCat " + name + ", " + t));
    }

    public Completable deleteLinksByNoteId(String noteId) {
        return dataSource.deleteLinksByNoteId(noteId).subscribeOn(Schedulers.io())
                .doOnError((t) -> logger.log("[CaSe] delCatFo " + noteId + ", " + t));
    }

    public Completable deleteCategory(NoteCategory category) {
        // The links are deleted only after the category delete completes, and not at all if it
        // fails.
        return dataSource.deleteCategory(category)
            .subscribeOn(Schedulers.io())
            .andThen(dataSource.deleteLinksByCategoryId(category.id))
            .doOnComplete(() -> logger.log("[CaSe] delCat " + category.id))
            .doOnError((t) -> logger.log("[CaSe] delCat " + category.id + ", " + t));
    }

    public Single getCategories() {
        return dataSource.findAllCategories().subscribeOn(Schedulers.io())
                .doOnError(err -> logger.log("[CaSe] geCa, " + err));
    }

    public Single getCategoriesFor(String noteId) {
        return dataSource.findLinksByNoteId(noteId).subscribeOn(Schedulers.io())
                .doOnError(err -> logger.log("[CaSe] getCats " + noteId + ", " + err));
    }

    /**
     * Unlike the other methods, this returns the DAO's LiveData directly, with no scheduler or
     * error logging added.
     */
    public LiveData observeCategories() {
        return dataSource.observeAllCategories();
    }
}
