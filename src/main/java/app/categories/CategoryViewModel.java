/*
 * Delegates category operations to the CategoryRepository obtained from AppComponents, adding only
 * a count on top. The category LiveData is fetched once in the constructor, so every caller of
 * getCategories observes that same source.
 */
package app.categories;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.quanedex.notepat.categories.NoteCategory;

import app.core.AppComponents;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * For performing operations on categories.
 */
public class CategoryViewModel extends AndroidViewModel {

    private final CategoryRepository repository;
    LiveData categories;

    public CategoryViewModel(Application app) {
        super(app);

        repository = AppComponents.getInstance(app).getCategoryRepository();
        categories = repository.observeCategories();
    }

    public Single createCategory(String name) { return repository.createCategory(name); }

    public Completable deleteCategory(NoteCategory category) {
        return repository.deleteCategory(category); }

    public Single countCategories() {
        // Counts by loading the full list once and mapping it to its size rather than reading the
        // LiveData, so it gives a result even before any observer has received a value.
        return repository.getCategories().subscribeOn(Schedulers.io()).map(list -> ((List) list).size());
    }

    public Single getCategoriesFor(String noteId) {
        return repository.getCategoriesFor(noteId);
    }

    public LiveData getCategories() { return categories; }

    public Completable moveCategory(NoteCategory category, long position) {
        return repository.moveCategory(category, position);
    }

    public Completable setCategories(Map<String, Set<Long>> catIdsByNoteId) {
        return repository.setCategories(catIdsByNoteId);
    }

    public Completable updateCategory(NoteCategory category) {
        return repository.updateCategory(category);
    }
}
