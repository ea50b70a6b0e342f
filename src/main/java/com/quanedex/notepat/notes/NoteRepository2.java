/*
 * Builds NoteSaver stores for live notes and for trash, each pairing a compressed folder of note
 * objects with a compressed JSON metadata index, and offers create, save, load, trash, restore,
 * purge and listing operations over them. Single reads and saves go through a
 * BlockingStorageAdapter around the live-notes saver, held as both metadataStore and noteCache.
 * Trash moves, restores and purges go through NoteTransactions, built from both stores. Those
 * operations and the saves block on their Rx result and then call notifyListeners; failures are
 * wrapped in StorageException.
 */
package com.quanedex.notepat.notes;

import app.categories.CategoryRepository;

import logging.Logger2;

import app.notelist.NoteTransactions;

import app.notes.batch.BlockingStorageAdapter;
import app.notes.batch.ObjectFileBase;
import app.notes.batch.Repository;
import app.notes.batch.RxStorageAdapter;
import app.notes.batch.ScheduledSingleRepository;
import app.notes.batch.SyncStorage;

import io.reactivex.schedulers.Schedulers;

import app.storage.file.FolderStorage;
import app.storage.file.FolderStorageConfig;

import app.support.AppUtils;

import android.content.Context;

import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


@SuppressWarnings("unused")
public class NoteRepository2 {
  private final NoteTransactions notesStorage;
  private final Collection<NoteChangeListener> listeners;
  private SyncStorage noteCache = null;
  private BlockingStorageAdapter metadataStore;
  private Logger2 logger;

  public NoteRepository2(final Context context, final CategoryRepository categoryRepository,
                        Logger2 logger) {
    // Both stores keep their metadata under "var" but use different index files,
    // notes_meta_data.json and trash_meta_data.json, so live and trashed notes keep separate
    // indexes.
    this(categoryRepository,
            createNotesSaver(context, logger),
            createSaver(context, "notesTrash", "var", "trash_meta_data.json", logger),
            logger
    );
  }

  private static NoteSaver createNotesSaver(Context context, Logger2 logger) {
    return createSaver(context, "../app_TextNotes", "var", "notes_meta_data.json", logger);
  }

  /**
   * Creates one FolderStorage for the note objects and another whose serializer loads the
   * NoteIndex JSON file. Each is wrapped in an RxStorageAdapter, and the metadata side is also
   * wrapped in a ScheduledSingleRepository named after the index file.
   */
  static NoteSaver createSaver(Context context, String notesFolderName, String metaDataFolderName, String noteMetaDataFileName, Logger2 logger) {
    final FolderStorage rawNotesStorage = new FolderStorage(notesFolderName, FolderStorageConfig.forContextCompressed(context));
    final Repository notesStorageAdapter = new RxStorageAdapter(rawNotesStorage);
    final FolderStorage rawMetaDataStorage = new FolderStorage(metaDataFolderName, FolderStorageConfig.forContextWithSerializerCompressed(context, NoteIndex.jsonLoader(noteMetaDataFileName)));
    final Repository metaDataAdapter = new RxStorageAdapter(rawMetaDataStorage);
    final NoteSaver noteSaver = new NoteSaver(notesStorageAdapter, createMetadataRepository(noteMetaDataFileName, metaDataAdapter), logger);
    // The validator answers from the raw note folder, not the metadata index, so isNoteStored
    // reports whether the note file itself exists.
    noteSaver.setValidator(id -> rawNotesStorage.exists((String) id));
    return noteSaver;
  }

  private static ScheduledSingleRepository createMetadataRepository(String dbName, Repository repository) {
    return new ScheduledSingleRepository(repository, dbName, NoteSaver.newStore(dbName));
  }

  /**
   * metadataStore and noteCache are set to the same adapter here and are null until this runs.
   * Calling it later redirects reads and saves, but NoteTransactions keeps the store given to the
   * constructor.
   */
  public void setMetadataSource(NoteSaver noteSaver) {
    this.metadataStore = new BlockingStorageAdapter(noteSaver);
    noteCache = metadataStore;
  }

  public NoteRepository2(final CategoryRepository categoryRepository, final NoteSaver noteStore, final NoteSaver trashStore,
                        final Logger2 loggerOneTwo) {
    logger = loggerOneTwo;
    // Runs before NoteTransactions is built, so the cache fields are ready for any method called
    // once the constructor returns.
    setMetadataSource(noteStore);
    this.notesStorage = new NoteTransactions(trashStore, noteStore, categoryRepository, loggerOneTwo);
    this.listeners = new ArrayList<>();
  }

  public void deleteNote(final String id) throws StorageException {
    deleteNotes(Collections.singleton(id));
  }

  public void deleteNotes(final Collection<String> collection) throws StorageException {
    try {
      // blockingAwait rethrows a failed move; every exception is reported as
      // FileCouldNotBeDeleted, and listeners are notified only when the move succeeds.
      notesStorage.moveToTrash(collection).blockingAwait();
    } catch (Exception e) {
      throw new StorageException(StorageExceptionType.FileCouldNotBeDeleted, e);
    }
    notifyListeners();
  }

  public void restoreNotes(final Collection<String> collection)
          throws StorageException {
    // A non-null Throwable from the blocking get marks a failure; in that case the exception is
    // thrown and listeners are not notified.
    Throwable t = notesStorage.undeleteNotes(collection).blockingGet();
    if (t != null)
      throw new StorageException(StorageExceptionType.FileCouldNotBeDeleted, t);
    notifyListeners();
  }

  // ===============================================================================================
  // ========================================== API ================================================

  public void addListener(final NoteChangeListener listener) {
    // Null listeners are skipped; duplicates are kept in the list, so a listener added twice is
    // called twice per change.
    if (listener != null)
      listeners.add(listener);
  }

  public void clearListeners() {
    listeners.clear();
  }

  public TextNote createChecklistNote() throws StorageException {
    final TextNote note = new TextNote();
    note.setId(ObjectFileBase.randomObjectName());
    note.setChecklist(new Checklist());
    // The note is read back through the cache by the id that add returns, and the result is cast
    // to TextNote. No listeners are notified for a new note.
    String id = (String) noteCache.add(note);
    return (TextNote) noteCache.get(id);
  }

  public TextNote createTextNote() throws StorageException {
    final AbstractNote note = new TextNote();
    note.setId(ObjectFileBase.randomObjectName());
    String id = (String) noteCache.add(note);
    return (TextNote) noteCache.get(id);
  }

  public void deleteNotesInBackground(final Collection<String> collection)
          throws StorageException {
    // The delete is subscribed on the io scheduler, but blockingGet still makes the caller wait.
    // Success and failure are both logged, a non-null Throwable becomes an IOException-type
    // StorageException, and listeners are not notified.
    Throwable throwable = getMetadataStore().deleteAll(collection)
            .subscribeOn(Schedulers.io())
            .doOnComplete(() -> logger.log("[NoMa] delNotes " + AppUtils.abbreviateCollection(collection)))
            .doOnError((t) -> logger.log("[NoMa] delNotes, " + AppUtils.abbreviateCollection(collection) + ", " + t)
            ).blockingGet();
    if (throwable != null) {
      throw new StorageException(StorageExceptionType.IOException, throwable);
    }
  }

  public void purgeNote(final String id) throws StorageException {
    purgeNotes(Collections.singleton(id));
  }

  public void purgeNotes(final Collection<String> collection) throws StorageException {
    Throwable t = notesStorage.deleteNotes(collection).blockingGet();
    if (t != null)
      throw new StorageException(StorageExceptionType.FileCouldNotBeDeleted, t);
    notifyListeners();
  }

  public List<String> getNoteIds() {
    // The ids are copied into a new list, so callers can change it without altering the cache's
    // own collection.
    return new ArrayList<>(noteCache.listIds());
  }

  public int getNoteCount() {
    return countNotes();
  }

  public NoteIndex loadNotesMetadata() throws StorageException {
    // The two references collect either the loaded index or the error from the subscribe
    // callbacks. They are read as soon as subscribe returns, so if neither callback has run by
    // then the method returns null.
    AtomicReference<Throwable> t = new AtomicReference<>();
    AtomicReference<NoteIndex> n = new AtomicReference<>();
    try {
      getMetadataStore().getOrLoad().subscribe(i -> n.set((NoteIndex) i), e -> t.set((Throwable) e));
    } catch (Exception e) {
      t.set(e);
    }
    Throwable th = t.get();
    if (th != null)
      throw new StorageException(StorageExceptionType.NotesMetadataException, th);
    else
      return n.get();
  }

  public NoteSaver getMetadataStore() {
    // The cast relies on the adapter's storage being the NoteSaver passed to setMetadataSource.
    return (NoteSaver) metadataStore.getStorage();
  }

  public int countNotes() {
    return noteCache.listIds().size();
  }

  public NoteTransactions getStorage() {
    return notesStorage;
  }

  public boolean isNoteStored(String id) {
    boolean flag = false;
    if (id != null) {
      Boolean valid = null;
      try {
        // If validate throws, valid stays null and the check falls back to whether the cache lists
        // the id; a null id is always reported as not stored.
        valid = getMetadataStore().validate(id);
      } catch (StorageException e) {
        logger.log(String.format("[NoMa] isNoSa(id=%s), err %s", id, e));
      }
      flag = valid != null ? valid : noteCache.listIds().contains(id);
    }
    return flag;
  }

  public void notifyListeners() {
    for (NoteChangeListener listener : listeners) {
      if (listener != null)
        listener.onChanged();
    }
  }

  public NoteSummary getNote(String id) throws StorageException {
    return (NoteSummary) metadataStore.get(id);
  }

  public TextNote getTextNote(String id) throws StorageException {
    return (TextNote) getNote(id);
  }

  public void removeListener(final NoteChangeListener listener) {
    listeners.remove(listener);
  }

  public void saveNoteAndNotify(final TextNote note) {
    saveNote(note, true);
  }

  public void saveNote(final TextNote note, final boolean updateLastEditedTime) {
    // The edit time is stamped only when requested, so saveNoteAndNotify always stamps it and
    // saveNote(note, false) keeps the old time.
    if (note != null && updateLastEditedTime)
      note.setLastEditTime(new Date());
    metadataStore.putEntry(note.getId(), note);
    // The log entry reads id|textLength|formatLength|progress|, for example "abc|12|0|2/5|", with
    // an empty progress field when the note has no checklist.
    final String sa = String.format("%s|%d|%d|%s|", note.getId(), note.getTextLength(), note.getFormatInfoLength(),
            note.getChecklist() != null ? note.getChecklist().getProgress() : "");
    logger.log("[NtMng]svNt, " + sa);
    notifyListeners();
  }

  public void saveNotesSilently(final Collection<TextNote> collection) {
    final Collection<TextNote> batch = collection;
    // Writes the whole batch through the NoteSaver without touching edit times, waits for
    // completion, then logs the count and notifies listeners.
    getMetadataStore().putAll(batch).blockingAwait();
    logger.log("[NtMng]svNtWoutEdTi, count: " + collection.size());
    notifyListeners();
  }

  // ===============================================================================================
  // ======================================= CLASSES ===============================================

  public interface NoteChangeListener {
    /**
     * Called with no arguments after each notifying change, so listeners must reload whatever
     * state they need.
     */
    public void onChanged();
  }


}
