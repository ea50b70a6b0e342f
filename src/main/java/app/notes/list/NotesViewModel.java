/*
 * Backs the notes list screen, holding the sorted note ids, the selected category, the selection
 * set and the loading and selection-mode flags as LiveData. For the current CategorySelection a
 * NoteFilter is built and handed to NoteSorter, and the sorter's result is posted as note ids.
 * reloadNotes repeats this on repository changes, on category-link changes and after deletions.
 * In-app message reads and blocks are forwarded to InAppMessageManager. onCleared disposes the
 * collected Rx subscriptions and removes the repository listener.
 */
package app.notes.list;

import app.categories.CategoryRepository;
import app.core.AppComponents;
import app.inapp.InAppMessageManager;
import logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import filtering.NoteFilter;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import search.SearchResult;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class NotesViewModel extends AndroidViewModel
        implements NoteRepository2.NoteChangeListener {

    /**
     * Receives each value of the message manager's observed stream once the refresh completes;
     * getCategories exposes it.
     */
    private final MutableLiveData categories;
    private final CategoryRepository categoryRepository;
    private final Collection<Disposable> subscriptions = new ArrayList<Disposable>();
    /**
     * Starts at the same placeholder string that setSelectedCategoryId posts for an empty id, so
     * observers do not get null from it.
     */
    private final MutableLiveData<String> selectedCategoryId = new MutableLiveData<String>("#$@#@$undefined_id_&&(&(&&%%^");
    /**
     * Synchronized because it is changed from the main thread and also from pruneSelection, which
     * runs after reloadNotes' io work. selectedNotes posts this same instance, not a copy.
     */
    private final Set<String> selectedNoteIds = Collections.synchronizedSet(new HashSet<String>());
    private final MutableLiveData<Boolean> loading;
    private final InAppMessageManager messageManager;
    private final NoteRepository2 repository;
    private final NoteSorter noteSorter;
    private final SharedPreferences preferences;
    private final Logger2 logger;
    /**
     * Holds the selectedNoteIds instance itself, so its contents change even before a new value is
     * posted.
     */
    private final MutableLiveData<Set<String>> selectedNotes = new MutableLiveData<>(selectedNoteIds);
    private final MutableLiveData<Boolean> selectionMode = new MutableLiveData<>(false);
    private final MutableLiveData<CategorySelection> selectedCategory;
    private final MutableLiveData<List<String>> noteIds = new MutableLiveData<>(new ArrayList<>());
    private SearchResult searchResult;

    public NotesViewModel(Application application) {
        this(application, AppComponents.getInstance(application).getNotesController());
    }

    NotesViewModel(Application application, NoteRepository2 notesController) {
        super(application);

        this.repository = notesController;
        this.logger = AppComponents.getInstance(application).getDataCache();
        // Registering here makes repository changes call onChanged; onCleared removes the
        // listener.
        this.repository.addListener(this);
        this.noteSorter = new NoteSorter(
                this.repository, PreferenceManager.getDefaultSharedPreferences(application), this.logger);
        this.categoryRepository = AppComponents.getInstance(application).getCategoryRepository();
        this.messageManager = AppComponents.getInstance(application).getInAppMessageManager();
        this.categories = new MutableLiveData();

        // Refreshes the messages first and then streams them; an error in either step is only
        // logged and ends the stream.
        this.subscriptions.add(this.messageManager.refreshMessages()
                .andThen(this.messageManager.observeMessages())
                .subscribe(value -> categories.postValue(value),
                        error -> this.logger.log("[NoLiViMo] getToolbMsgs " + error)));

        this.selectedCategory = new MutableLiveData<CategorySelection>(new CategorySelection());
        this.loading = new MutableLiveData<Boolean>(true);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
        this.searchResult = new SearchResult();

        // On first launch the stored selected category drives the first load. Otherwise notes
        // reload with the in-memory selection, which starts as a default CategorySelection.
        if (this.isFirstLaunch()) {
            this.subscribeToSelectedCategory();
        } else {
            this.reloadNotes();
        }

        // Every emission of category links triggers a reload, so linking or unlinking notes
        // updates the filtered list.
        this.subscribeToCategories();
    }

    private boolean isFirstLaunch() {
        return this.preferences.getBoolean(getApplication()
                .getString(R.string.pref_first_launch_key), false);
    }

    private void subscribeToCategories() {
        var disposable = this.categoryRepository.getCategoryLinks()
                .subscribe((value) -> this.reloadNotes());

        this.subscriptions.add(disposable);
    }

    /**
     * Loads notes for the stored selected category.
     */
    private void subscribeToSelectedCategory() {
        var disposable = this.categoryRepository
                .getSelectedCategory()
                .flatMapCompletable(value -> {
                    // Each stored selection is applied by loadNotes, after which reloadNotes runs
                    // again.
                    return this.loadNotes((CategorySelection) value);
                })
                .subscribe(() -> {
                    this.reloadNotes();
                }, (error) -> this.logger.log("[NoLiViMo] loading sel cat in constr, " + error));
        this.subscriptions.add(disposable);
    }

    /**
     * Builds the filter on io, then in one action applies it to the sorter, persists the
     * selection, posts it and refreshes the ids. Errors are logged and still passed downstream.
     */
    private Completable loadNotes(CategorySelection selection) {
        return this.createNotesSource(selection)
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(value ->
                        Completable
                                .fromAction(() -> {
                                    this.noteSorter.setExtraFilter(value);
                                    this.categoryRepository.setSelectedCategory(selection);
                                    this.selectedCategory.postValue(selection);
                                    this.refreshNoteIds();
                                    this.logger.log("[NoLiViMo setNoteCat cat=" + selection);
                                })
                )
                .doOnError(error -> {
                    this.logger.log("[NoLiViMo] setNoteCat, " + error);
                });
    }

    /**
     * Drops selected ids that are no longer in the sorted list; for example, selection {a, b} with
     * notes [a, c] leaves {a}.
     */
    private void pruneSelection() {
        if (this.selectedNoteIds != null && this.noteSorter.getNotes() != null) {
            this.selectedNoteIds.retainAll(this.noteSorter.getNotes());
            this.selectedNotes.postValue(this.selectedNoteIds);
        }
    }

    private void refreshNoteIds() {
        this.noteSorter.reload();

        var sortedNotes = this.noteSorter.getNotes();
        this.noteIds.postValue(sortedNotes);
    }

    /**
     * Builds the filter for the selection: notes of one category, notes without a
     * category, or all notes.
     */
    private Single<NoteFilter> createNotesSource(CategorySelection category) {
        // The default filter accepts every note; it is used when the selection names no category
        // and is not uncategorized.
        Single<NoteFilter> rv = Single.just(NoteSorter.ACCEPT_ALL);

        if (category.getCategory() != null) {
            rv = this.categoryRepository.getCategoryById(category.getCategory().id)
                    .flatMapSingle((noteCategory) -> {
                        return this.categoryRepository
                                .getNoteIds((NoteCategory) noteCategory)
                                .map((noteIds) -> {
                                    Objects.requireNonNull(noteIds);
                                    return (NoteFilter) value -> ((Collection) noteIds).contains(value);
                                });
                    });
        } else if (category.isUncategorized()) {
            // Uncategorized means every note id minus the ids linked to any category; for example,
            // notes {a, b, c} with links {b} give {a}.
            rv = this.categoryRepository.getLinkedNoteIds()
                    .subscribeOn(Schedulers.io())
                    .map((categorizedIds) -> {
                        var result = this.repository.getNoteIds();
                        result.removeAll((Collection) categorizedIds);
                        return result;
                    })
                    .map((noteIds) -> {
                        Objects.requireNonNull(noteIds);
                        return (NoteFilter) value -> ((Collection) noteIds).contains(value);
                    });
        }
        return rv;
    }

    public Completable loadAllNotes() {
        return this.loadNotes(new CategorySelection(true));
    }

    public Completable loadDefaultCategory() {
        return this.loadNotes(CategorySelection.EMPTY);
    }

    public void reloadNotes() {
        // Reads the selection on the main thread, builds and applies the filter on io, and prunes
        // the selection once the ids are refreshed.
        var disposable = Single
                .fromCallable(this.selectedCategory::getValue)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap(this::createNotesSource)
                .flatMapCompletable((filter) ->
                        Completable.fromAction(() -> {
                            this.noteSorter.setExtraFilter(filter);
                            this.refreshNoteIds();
                        })
                )
                .subscribe(() -> {
                    this.pruneSelection();
                }, (error) -> this.logger.log("[NoLiViMo] upd, " + error));

        this.subscriptions.add(disposable);
    }

    @Override
    public void onChanged() {
        this.reloadNotes();
    }

    /**
     * Calls deleteNotes on the selection; the selection is cleared and notes are reloaded only if
     * that call does not throw.
     */
    void moveSelectedNotes() throws StorageException {
        this.repository.deleteNotes(this.selectedNoteIds);
        this.replaceSelection(new HashSet<>());
        this.reloadNotes();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        this.repository.removeListener(this);
        // Disposes every collected subscription, including the long-lived message and category
        // streams started in the constructor.
        for (var disposable : this.subscriptions) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    public void toggleSelection(String noteId) {
        this.toggleSelections(Collections.singleton(noteId));
    }

    public void setNoteColor(Set<String> selection,
            Integer color) {
        try {
            // A null or empty selection saves nothing. Saving happens only after the loop, so a
            // StorageException on any note means nothing is saved.
            if (selection != null && selection.size() > 0) {
                Collection<TextNote> notes = new ArrayList<>();
                for (var noteId : selection) {
                    var note = this.repository.getTextNote(noteId);
                    note.setColor(color);
                    notes.add(note);
                }
                this.repository.saveNotesSilently(notes);
            }
        } catch (StorageException ex) {
            this.logger.log("[NoLiViMo] seNoCo, " + ex);
        }
    }

    public void replaceSelection(Collection<String> selection) {
        this.selectedNoteIds.clear();
        this.selectedNoteIds.addAll(selection);
        this.selectedNotes.postValue(this.selectedNoteIds);
    }

    /**
     * Each id flips state; for example, {a} toggled with [a, b] becomes {b}. setValue must run on
     * the main thread, unlike the postValue used elsewhere.
     */
    public void toggleSelections(Collection<String> selection) {
        for (var note : selection) {
            if (this.selectedNoteIds.contains(note)) {
                this.selectedNoteIds.remove(note);
            } else {
                this.selectedNoteIds.add(note);
            }
        }
        this.selectedNotes.setValue(this.selectedNoteIds);
    }

    /**
     * The id given here is the message id passed by the dialog, and it is marked read in the
     * message manager.
     */
    public Completable recordInAppAction(String noteId) {
        return this.messageManager.markRead(noteId);
    }

    public Completable dismissMessage(String noteId) {
        return this.messageManager.blockMessage(noteId);
    }

    public Completable loadNotesForCategory(NoteCategory category) {
        return this.loadNotes(new CategorySelection(category));
    }

    /**
     * Replaces the sorter's search filter and refreshes the ids directly, without rebuilding the
     * category filter or pruning the selection.
     */
    public void setSearchResult(SearchResult order) {
        this.searchResult = order;
        this.noteSorter.setFilter(order.getFilter());
        this.refreshNoteIds();
    }

    void deleteSelectedNotes() throws StorageException {
        // Starts the background deletion, then clears the selection and reloads straight away.
        this.repository.deleteNotesInBackground(this.selectedNoteIds);
        this.replaceSelection(new HashSet<>());
        this.reloadNotes();
    }

    public void setSelectedCategoryId(String newSelectedCategoryId) {
        // A null or empty id becomes the placeholder constant, matching the initial value.
        this.selectedCategoryId.postValue(TextUtils.isEmpty(newSelectedCategoryId) ? "#$@#@$undefined_id_&&(&(&&%%^" :
                newSelectedCategoryId);
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode.setValue(mode);
    }

    public void setLoading(boolean loading) {
        this.loading.postValue(loading);
    }

    public LiveData<Set<String>> getSelectedNotes() {
        return this.selectedNotes;
    }

    public LiveData<String> getSelectedCategoryId() {
        return this.selectedCategoryId;
    }

    public LiveData<Boolean> getSelectionMode() {
        return selectionMode;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public int getNoteIndex(String id) {
        return this.noteSorter.indexOf(id);
    }

    public LiveData<List<String>> getNoteIds() {
        return noteIds;
    }

    public LiveData<CategorySelection> getSelectedCategory() {
        return selectedCategory;
    }

    public SearchResult getSearchResult() {
        return this.searchResult;
    }

    /**
     * Counts the last posted id list, which can lag behind the sorter because ids are posted
     * asynchronously.
     */
    int getNoteCount() {
        return this.getNoteIds().getValue().size();
    }

    /**
     * Maps a list position to its note's metadata; an offset outside 0..count-1, such as 5 with 5
     * notes, throws IdNotFound.
     */
    NoteMetadata getNoteMetadata(int offset) throws StorageException {
        var count = this.getNoteCount();
        String noteId = null;
        if (offset >= 0 && offset < count) {
            noteId = this.getNoteIds().getValue().get(offset);
        }

        if (noteId == null) {
            throw new StorageException(StorageExceptionType.IdNotFound);
        }

        return (NoteMetadata) this.repository.loadNotesMetadata().getMetadata(noteId);
    }

    public NoteSorter getNoteSorter() {
        return this.noteSorter;
    }

    public LiveData getCategories() {
        return categories;
    }

    /**
     * Returns the first non-null color in the iteration order of a snapshot of the selection.
     * Integer.MIN_VALUE means there is no selection, no colored note, or a storage error occurred.
     */
    public int getNoteColor() {
        try {
            Set<String> selection = new HashSet<>(this.selectedNoteIds);
            if (selection.size() > 0) {
                for (var noteId : selection) {
                    var note = this.repository.getTextNote(noteId);
                    var color = note.getColor();
                    if (color != null) {
                        return color;
                    }
                }
            }
        } catch (StorageException ex) {
            this.logger.log("[NoLiViMo] geAcNoCo, " + ex);
        }

        return Integer.MIN_VALUE;
    }

    public HashMap getInAppMessages() {
        return this.messageManager.getCachedMessages();
    }

    public Observable getCategoryObservable() {
        return this.categoryRepository.getCategoryLinks();
    }
}
