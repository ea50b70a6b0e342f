/*
 * Writes the note collection into a set of zip-backed stores and reads it back, merging with local
 * notes and the remote note list on restore. createBackup runs strictly in sequence: an info
 * record, every note, the formatting and checklist entries of the notes that have them, the
 * extracted app database files, and finally a metadata index. restoreBackup runs the other way: it
 * optionally deletes remote notes that collide with the backup, gathers metadata, local ids,
 * remote ids, formats and checklists into one BackupContent, rebuilds notes from those, and then
 * restores categories and category links from the backed-up database. Each step is a Completable
 * or Single chained with andThen or flatMap, so a failing step stops the ones after it.
 */
package app.storage.ops;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.support.AppUtils;

import app.diagnostics.DiagnosticsReport;

import app.notelist.NoteTransactions;

import app.notes.batch.AbstractZipStorage;

import app.storage.FileStorable;

import app.categories.CategoryRepository;
import app.categories.CategoryItem;

import logging.Logger2;

import database.DbArchive;

import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.AbstractNote;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.notes.NoteSaver;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.SpanJsonCodec;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.storage.StorageException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Saves and restores notes to/from a {@link AbstractZipStorage} backup.
 */
public class BackupCopy {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd_HHmmss", Locale.ENGLISH);
    /**
     * Path of the metadata index inside the archive; loadMetaData builds the NoteIndex under this
     * path when saving, and restoreBackup looks it up by the same path, so both sides must agree.
     */
    static String metaDataPath = "var/notes_meta_data.json";

    private final NoteSaver noteRepo;
    /**
     * Each store holds one kind of entry: note bodies in noteStore, the metadata index in
     * metaStore, entries under "var/frmt/" in formatStore, entries under "var/chklst/" in
     * checklistStore, and info.json plus the "var/db/" files in dbStore.
     */
    private final AbstractZipStorage noteStore;
    private final AbstractZipStorage metaStore;
    private final AbstractZipStorage formatStore;
    private final AbstractZipStorage checklistStore;
    private final AbstractZipStorage dbStore;
    /**
     * The app database file that backupAppDb extracts from; nothing is saved for it when it is
     * missing or empty.
     */
    private final File backupFile;
    private final CategoryRepository categoryStore;
    /**
     * The note collection a restore merges into; its ids decide which backed-up notes are skipped,
     * and which remote notes are deleted first.
     */
    private final NoteTransactions remoteStore;
    private final Logger2 logger;

    public BackupCopy(NoteSaver noteRepo,
                      AbstractZipStorage noteStore,
                      AbstractZipStorage metaStore,
                      AbstractZipStorage formatStore,
                      AbstractZipStorage checklistStore,
                      AbstractZipStorage dbStore,
                      File backupFile,
                      CategoryRepository categoryStore,
                      NoteTransactions remoteStore,
                      Logger2 logger) {
        this.noteRepo = noteRepo;
        this.noteStore = noteStore;
        this.metaStore = metaStore;
        this.formatStore = formatStore;
        this.checklistStore = checklistStore;
        this.dbStore = dbStore;
        this.backupFile = backupFile;
        this.categoryStore = categoryStore;
        this.remoteStore = remoteStore;
        this.logger = logger;
    }

    /**
     * The BackupInfo is created inside fromCallable so each subscription gets a fresh backup id
     * and timestamp. Every later step is chained with andThen, so it starts only after the
     * previous one completes, and the format and checklist id queries run when their step is
     * reached.
     */
    public Completable createBackup() {
        return Single.fromCallable(() -> {
                    BackupInfo copyInfo = new BackupInfo();
                    logger.log("[BaCo] save, bkpId:" + copyInfo.getBkpId());
                    return copyInfo;
                })
                .flatMapCompletable(copyInfo -> copyInfo.writeInfo(dbStore))
                .andThen(StorableOpExecutor
                        .createOperation(makeNoteWriter(), logger))
                .andThen(loadFormatIds()
                        .map(this::makeFormatWriter)
                        .flatMapCompletable(formatOp -> StorableOpExecutor
                                .createOperation(formatOp, logger)))
                .andThen(loadNoteIds()
                        .map(this::makeChecklistWriter)
                        .flatMapCompletable(chklstOp -> StorableOpExecutor
                                .createOperation(chklstOp, logger)))
                .andThen(backupAppDb())
                .andThen(saveMetaData());
    }

    /**
     * Deletes remote notes that also exist in the backup; does nothing unless overwrite is set.
     */
    private Completable syncNoteIds(boolean overwrite) {
        Completable deleteCommon = ((Single<Collection<String>>) remoteStore.getAllNotes())
                .zipWith(noteStore.getAll(), Pair::create)
                .map(pair -> {
                    // Intersecting the two id sets leaves only ids present both remotely and in
                    // the backup's note store; remote {a,b} and backup {b,c} give {b}, the only
                    // note deleted.
                    Set<String> remoteIds = new HashSet<>(pair.first);
                    Set<String> localIds = new HashSet<>(pair.second);
                    localIds.retainAll(remoteIds);
                    return localIds;
                })
                .doOnSuccess(localIds -> {
                    String desc = AppUtils.abbreviateCollection(localIds);
                    logger.log("[BaCo] clTrBeLo ids: " + desc);
                })
                .flatMapCompletable(remoteStore::deleteNotes);
        // The deletion chain is always built, but it is only returned when overwrite is set.
        // Otherwise a value from Completable.complete() is returned instead.
        if (overwrite) {
            return deleteCommon;
        }
        return Completable.complete();
    }

    /**
     * Builds the operation that turns backed-up note entries into TextNotes and saves them through
     * noteRepo. Each note takes its metadata from the backup index, then its formatting, then its
     * checklist, then the color from metadata; findMetadata can return null, and only the color
     * step checks for that.
     */
    private OperationFactory makeRestoreWriter(BackupContent data, boolean overwrite, boolean deleteAbsent) {
        NoteIndex metaData = data.metadata;
        Collection<String> remoteNoteIds = data.noteIds;
        Map<String, String> formats = data.formats;
        Map<String, Checklist> checklists = data.checklists;
        SpanJsonCodec formatting = new SpanJsonCodec();
        return OperationFactory.createWithFlags(noteStore, noteRepo,
                restoredNote -> {
                    TextNoteEntry entry = (TextNoteEntry) restoredNote;
                    NoteMetadata meta = metaData.findMetadata(entry.getId());
                    TextNote restored = entry.toTextNote(meta);
                    if (formats.containsKey(restored.getId())) {
                        String markup = formats.get(restored.getId());
                        // The markup is decoded against the restored plain text, so formats and
                        // text have to come from the same backup.
                        Spanned spans = formatting.fromMarkup(markup, restored.getText());
                        restored.setFormattedText(spans);
                    }
                    if (checklists.containsKey(restored.getId())) {
                        Checklist list = checklists.get(restored.getId());
                        restored.setChecklist(list);
                    }
                    if (meta != null && meta.getColor() != null) {
                        restored.setColor(meta.getColor());
                    }

                    return restored;
                },
                id -> {
                    boolean restore;
                    // A note is restored when overwrite is set or the remote store does not hold
                    // its id yet; with overwrite off and remote holding "n1", "n1" is skipped
                    // while "n2" is restored.
                    restore = overwrite || !remoteNoteIds.contains(id);
                    // Ids beginning with "var", the prefix used for formats, checklists, metadata
                    // and database entries, are never treated as notes.
                    boolean absent = !((String) id).startsWith("var");
                    return absent && restore;
                }, overwrite, deleteAbsent);
    }

    /**
     * Writes a checklist entry under "var/chklst/<id>" for each note whose id is in ids;
     * createBackup passes the ids from loadNoteIds, which are the notes that have a checklist.
     */
    private OperationFactory makeChecklistWriter(List<String> ids) {
        return OperationFactory.createFiltered(noteRepo, checklistStore,
                note -> new ChecklistEntry((TextNote) note),
                ids::contains, id -> "var/chklst/" + id);
    }

    /**
     * Same pattern for formatting: entries go to "var/frmt/<id>", and only the ids from
     * loadFormatIds, the notes with formatting, are written.
     */
    private OperationFactory makeFormatWriter(Collection<String> ids) {
        return OperationFactory.createFiltered(noteRepo, formatStore,
                note -> new JsonNoteEntry((TextNote) note),
                ids::contains, id -> "var/frmt/" + id);
    }

    /**
     * Writes every note in noteRepo to noteStore as a TextNoteEntry.
     */
    private OperationFactory makeNoteWriter() {
        return OperationFactory.create(noteRepo, noteStore,
                note -> new TextNoteEntry((TextNote) note));
    }

    /**
     * Writes the backed-up database files beside baseDbFile, which the caller then opens with
     * DbArchive. For each storable the text after the first ".db" in its id must be one of
     * DbArchive.SUFFIXES; the bytes go to baseDbFile's absolute path plus that same text, and ids
     * without ".db" or with an unknown ending are skipped. The returned list is what the caller
     * deletes afterwards.
     */
    private static List<File> extractDbFiles(List<FileStorable> dbStorables, File baseDbFile) throws StorageException {
        List<File> extractedFiles = new ArrayList<>();
        Set<String> suffixes = new HashSet<>(Arrays.asList(DbArchive.SUFFIXES));
        for (FileStorable storable : dbStorables) {
            int suffixIndex = storable.getId().indexOf(".db");
            if (suffixIndex != -1) {
                String rest = storable.getId().substring(suffixIndex + 3);
                if (suffixes.contains(rest)) {
                    String path = baseDbFile.getAbsolutePath() + rest;
                    File dbFile = new File(path);
                    AppUtils.writeBytes(storable.getBytes(), dbFile);
                    extractedFiles.add(dbFile);
                }
            }
        }
        return extractedFiles;
    }

    /**
     * Builds the archive name from the current time in milliseconds and the two counts;
     * backupFileName(3, 5) gives "notepadfree_<millis>_3_5.nf1". Locale.ENGLISH keeps the digits
     * ASCII whatever the device locale.
     */
    public static String backupFileName(int categoriesCount, int categoryLinks) {
        String str = "notepadfree_%d_%d_%d.nf1";
        return String.format(Locale.ENGLISH, str, System.currentTimeMillis(), categoriesCount, categoryLinks);
    }

    /**
     * Groups the backed-up category links by the note id held in each link's label, then adds an
     * empty set for every note in the backup metadata that has no links. With links (n1,A), (n1,B)
     * and metadata for n1 and n2 the result is {n1:{A,B}, n2:{}}, so restoreCategoryLinks also
     * sends an empty category set for n2.
     */
    private Map<String, Set<CategoryItem>> groupLinksByNote(BackupContent data, List<CategoryItem> itemLinks) {
        Map<String, Set<CategoryItem>> noteCategories = new HashMap<>();
        for (CategoryItem itemLink : itemLinks) {
            if (!noteCategories.containsKey(itemLink.label)) {
                noteCategories.put(itemLink.label, new HashSet<>());
            }
            Set<CategoryItem> categoryItems = noteCategories.get(itemLink.label);
            categoryItems.add(itemLink);
            noteCategories.put(itemLink.label, categoryItems);
        }
        for (NoteMetadata metadata : (Collection<NoteMetadata>) data.metadata.getAll()) {
            if (!noteCategories.containsKey(metadata.getId())) {
                noteCategories.put(metadata.getId(), new HashSet<>());
            }
        }
        return noteCategories;
    }

    /**
     * Yields only the ids of notes whose checklist is non-null; each note is fetched by id, and
     * flatMapSingle does not keep the order of getAll.
     */
    private Single<List<String>> loadNoteIds() {
        return ((Single<Collection<String>>) noteRepo.getAll())
                .flatMapObservable(ids -> Observable.fromIterable(ids).flatMapSingle(id -> (Single<TextNote>) noteRepo.get(id)))
                .filter(note -> note.getChecklist() != null)
                .map(AbstractNote::getId)
                .toList();
    }

    /**
     * Reads every checklist entry from store and keys it by the note id after the "var/chklst/"
     * prefix, so "var/chklst/abc" becomes key "abc", matching the ids makeRestoreWriter looks up.
     * The prefix filter keeps other entries out of the cast to ChecklistEntry.
     */
    private Single<Map<String, Checklist>> loadChecklistMap(AbstractZipStorage store) {
        return store.getAll()
                .flattenAsObservable(ids -> ids)
                .filter(id -> id.startsWith("var/chklst"))
                .toList().flatMapObservable(ids -> (Observable<Object>) store.getAll(ids))
                .<Map<String, Checklist>>reduce(new HashMap<>(), (chklstMap, storable) -> {
                    ChecklistEntry entry = (ChecklistEntry) storable;
                    String id = entry.getId().substring("var/chklst/".length());
                    chklstMap.put(id, entry.getChecklist());
                    return chklstMap;
                });
    }

    /**
     * Like loadNoteIds, but keeps the ids of notes for which hasFormatting is true.
     */
    private Single<List<String>> loadFormatIds() {
        return ((Single<Collection<String>>) noteRepo.getAll())
                .flatMapObservable(ids -> Observable.fromIterable(ids).flatMapSingle(id -> (Single<TextNote>) noteRepo.get(id)))
                .filter(TextNote::hasFormatting)
                .map(AbstractNote::getId)
                .toList();
    }


    /**
     * Pulls the "var/db" entries from dbStore and restores categories from them. No entries means
     * the backup has no app database and the step only logs; up to three entries are written to a
     * temp base file and its siblings, read through DbArchive and deleted again; more than three
     * fails the restore with the storables in the message. Categories are created before links
     * because links are matched to local categories by name.
     */
    private Completable restoreDatabases(BackupContent data, boolean overwriteCategories) {
        return dbStore.getAll().flatMapObservable(ids -> {
                    List<String> appDbIds = ids.stream()
                            .filter(id -> id.startsWith("var/db"))
                            .collect(Collectors.toList());
                    return (Observable<FileStorable>) dbStore.getAll(appDbIds);
                }).toList()
                .flatMapCompletable(appDbFileStorables -> {
                    if (appDbFileStorables.isEmpty()) {
                        logger.log("[BaCo] loAppDb, no app.db");
                        return Completable.complete();
                    } else if (appDbFileStorables.size() <= 3) {
                        File baseDbFile = File.createTempFile("bkp_ld_app", ".db");
                        List<File> extractedFiles = BackupCopy.extractDbFiles(appDbFileStorables, baseDbFile);
                        DbArchive dbArchive = new DbArchive(baseDbFile);
                        List<NoteCategory> bkpCategories = dbArchive.categories();
                        List<CategoryItem> bkpCatLinks = dbArchive.categoryLinks();
                        // The extracted files are removed as soon as categories and links have
                        // been read, before anything is written to categoryStore.
                        for (File file : extractedFiles) {
                            file.delete();
                        }
                        logger.log("[BaCo] loAppDb, bkpCats: " + DiagnosticsReport.buildCategoriesJson(bkpCategories));
                        logger.log("[BaCo] loAppDb, bkpCatLinks: " + DiagnosticsReport.buildCategoryLinksJson(bkpCatLinks));

                        return restoreCategories(bkpCategories)
                                .andThen(restoreCategoryLinks(data, bkpCatLinks, overwriteCategories));
                    } else {
                        String idCsv = TextUtils.join(",", appDbFileStorables);
                        return Completable.error(new IllegalStateException("BackupCopy::loadAppDb, err dbFileStorables: " + idCsv));
                    }
                }).andThen(logCategories("aft loApDb"));
    }

    /**
     * Creates each backup category whose name no local category has; names are compared exactly
     * and collected in a set, so a name repeated in the backup is created once.
     */
    private Completable restoreCategories(List<NoteCategory> bkpCategories) {
        return ((Single<List<NoteCategory>>) categoryStore
                .getCategories()).flattenAsObservable(categories -> {
                    Set<String> localNames = new HashSet<>();
                    for (NoteCategory category : categories) {
                        localNames.add(category.name);
                    }
                    Set<String> restorable = new HashSet<>();
                    for (NoteCategory bkpCat : bkpCategories) {
                        if (!localNames.contains(bkpCat.name)) {
                            restorable.add(bkpCat.name);
                        }
                    }
                    return restorable;
                })
                .flatMapSingle(categoryStore::createCategory)
                .ignoreElements();
    }

    /**
     * Reloads the local categories after restoreCategories so each backup category name maps to a
     * local id; ids from the backup database are not used. A note that already existed locally is
     * left alone unless overwriteCategories is set, and link names with no local category are
     * dropped. All note-to-id sets go to setCategories in one call.
     */
    private Completable restoreCategoryLinks(BackupContent data, List<CategoryItem> bkpCatLinks, boolean overwriteCategories) {
        return ((Single<List<NoteCategory>>) categoryStore.getCategories())
                .map(cats -> {
                    Map<String, NoteCategory> nameCategories = new HashMap<>();
                    for (NoteCategory category : cats) {
                        nameCategories.put(category.name, category);
                    }
                    return nameCategories;
                })
                .flatMapCompletable(nameCategories -> {
                    Map<String, Set<Long>> categoryIdsNotes = new HashMap<>();
                    Map<String, Set<CategoryItem>> noteCategories = groupLinksByNote(data, bkpCatLinks);
                    for (String noteId : noteCategories.keySet()) {
                        if (data.existingIds.contains(noteId) && !overwriteCategories) {
                            continue;
                        }
                        Set<CategoryItem> noteLinks = noteCategories.get(noteId);
                        Set<Long> categoryIds = new HashSet<>();
                        for (CategoryItem noteLink : noteLinks) {
                            if (nameCategories.containsKey(noteLink.category.name)) {
                                long catId = nameCategories.get(noteLink.category.name).id;
                                categoryIds.add(catId);
                            }
                        }
                        categoryIdsNotes.put(noteId, categoryIds);
                    }
                    return categoryStore.setCategories(categoryIdsNotes);
                });
    }

    /**
     * Logs the current categories and links as JSON under desc; only the first emission of the
     * links observable is taken, so this step can complete.
     */
    private Completable logCategories(String desc) {
        return ((Single<List<NoteCategory>>) categoryStore.getCategories())
                .zipWith(((Observable<List<CategoryItem>>) categoryStore.getCategoryLinks()).firstOrError(), Pair::create)
                .flatMapCompletable(data -> Completable.fromAction(() -> {
                    String cats = DiagnosticsReport.buildCategoriesJson(data.first);
                    String catLinks = DiagnosticsReport.buildCategoryLinksJson(data.second);
                    logger.log(String.format("[BaCo] %s, cats: %s", desc, cats));
                    logger.log(String.format("[BaCo] %s, catLinks: %s", desc, catLinks));
                }));
    }

    /**
     * Only logs: reads var/info.json when dbStore lists it, otherwise uses an empty object, and
     * writes the restore flags with the backup id, or "null" when the id is absent.
     */
    private Completable loadInfo(boolean overwriteCategories, boolean deleteOrphaned) {
        return dbStore.getAll()
                .flatMap(files -> {
                    Single<JSONObject> infoSingle = Single.just(new JSONObject());
                    if (files.contains("var/info.json")) {
                        infoSingle = dbStore.getById("var/info.json")
                                .map(storable -> new JSONObject(new String(((FileStorable) storable).getBytes())));
                    }
                    return infoSingle;
                })
                .flatMapCompletable(info -> Completable.create(emitter -> {
                    String log = "[BaCo] load, ovrw=%b delAbs=%b bkpId=%s";
                    logger.log(String.format(log, overwriteCategories, deleteOrphaned, info.optString("bkpId", "null")));
                    emitter.onComplete();
                }));
    }

    /**
     * Builds a log line of abbreviated metadata ids; null ids are left out of the list but still
     * counted, so three entries with one null id give "(metaIds:3)" followed by two ids.
     */
    private String describeMetadata(String label, NoteIndex metadata) {
        Collection<NoteMetadata> metaDataSet = metadata.getAll();
        Collection<String> metaIds = new ArrayList<>();
        for (NoteMetadata meta : metaDataSet) {
            if (meta.getId() != null) {
                metaIds.add(AppUtils.abbreviate(meta.getId()));
            }
        }
        String desc = TextUtils.join(",", metaIds);
        return String.format(Locale.getDefault(), "[BaCo] %s, (metaIds:%d):%s", label, metaDataSet.size(), desc);
    }

    /**
     * Emits the files DbArchive extracts from backupFile into a temp location and stores each
     * under "var/db/app.db" plus the suffix its name ends with; empty suffixes are skipped because
     * every name ends with the empty string. A missing or empty backupFile completes without
     * storing anything.
     */
    private Completable backupAppDb() {
        return Observable.<File>create(emitter -> {
            if (backupFile.exists() && backupFile.length() > 0L) {
                DbArchive dbArchive = new DbArchive(backupFile);
                File baseFile = File.createTempFile("bkp_sv_app_", ".db");
                dbArchive = dbArchive.extractTo(baseFile);
                List<File> extracted = dbArchive.extractedFiles();
                if (!extracted.isEmpty()) {
                    for (File extractedFile : extracted) {
                        emitter.onNext(extractedFile);
                    }
                }
                emitter.onComplete();
            } else {
                emitter.onComplete();
            }
        }).flatMapSingle(appDbFile -> {
            String path = "var/db/app.db";
            for (String suffix : DbArchive.SUFFIXES) {
                if (!TextUtils.isEmpty(suffix) && appDbFile.getName().endsWith(suffix)) {
                    path += suffix;
                }
            }
            FileStorable dbStorable = new FileStorable(path, appDbFile);
            // The extracted temp file is deleted once its storable is built, before the store
            // write is subscribed.
            appDbFile.delete();
            return dbStore.create(dbStorable);
        }).ignoreElements();
    }

    /**
     * Saves the metadata index built by loadMetaData into metaStore; this is the last step of
     * createBackup.
     */
    private Completable saveMetaData() {
        return loadMetaData(noteRepo)
                .flatMap(metaStore::create)
                .ignoreElement();
    }

    /**
     * Mirror of loadChecklistMap for formatting: entries under "var/frmt" are keyed by the id
     * after "var/frmt/" and mapped to their JSON markup.
     */
    public Single<Map<String, String>> loadFormatMap(AbstractZipStorage store) {
        return store.getAll()
                .flattenAsObservable(ids -> ids)
                .filter(id -> id.startsWith("var/frmt"))
                .toList().flatMapObservable(ids -> (Observable<Object>) store.getAll(ids))
                .<Map<String, String>>reduce(new HashMap<>(), (acc, storable) -> {
                    JsonNoteEntry entry = (JsonNoteEntry) storable;
                    String id = entry.getId().substring("var/frmt/".length());
                    acc.put(id, entry.getJson());
                    return acc;
                });
    }

    /**
     * Builds a fresh NoteIndex at metaDataPath holding metadata only for the ids noteRepo
     * currently lists; listed ids without metadata are omitted, and metadata for unlisted ids is
     * dropped.
     */
    Single<NoteIndex> loadMetaData(NoteSaver noteRepo) {
        return ((Single<Collection<String>>) noteRepo.getAll())
                .zipWith((Single<NoteIndex>) noteRepo.getOrLoad(), Pair::create)
                .map(pair -> {
                    Map<String, NoteMetadata> metadata = new HashMap<>();
                    Collection<String> noteIds = pair.first;
                    NoteIndex metaSource = pair.second;
                    for (String noteId : noteIds) {
                        NoteMetadata noteMetadata = metaSource.findMetadata(noteId);
                        if (noteMetadata != null) {
                            metadata.put(noteId, noteMetadata);
                        }
                    }
                    return new NoteIndex(metaDataPath, metadata);
                });
    }


    /**
     * syncNoteIds runs before the remote ids are read, so with overwrite set the colliding remote
     * notes are already deleted when the writer runs. BackupContent is then filled with local ids,
     * remote ids, formats and checklists before the note writer runs; categories are restored
     * after the notes, and the final step only logs the reloaded metadata.
     */
    public Completable restoreBackup(boolean overwriteCategories, boolean deleteOrphaned) {
        return loadInfo(overwriteCategories, deleteOrphaned)
                .andThen(syncNoteIds(overwriteCategories))
                .andThen(((Single<Object>) metaStore.getById(metaDataPath))
                        .map(storable -> new BackupContent((NoteIndex) storable))
                        .flatMap(writer -> ((Single<Collection<String>>) noteRepo.getAll())
                                .map(ids -> writer.setExistingIds(ids)))
                        .flatMap(writer -> ((Single<Collection<String>>) remoteStore.getAllNotes())
                                .map(ids -> writer.setNoteIds(ids)))
                        .flatMap(writer -> loadFormatMap(formatStore)
                                .map(map -> writer.setFormats(map)))
                        .flatMap(writer -> loadChecklistMap(checklistStore)
                                .map(map -> writer.setChecklists(map)))
                        .flatMapCompletable(data -> {
                            return StorableOpExecutor
                                    .createOperation(makeRestoreWriter(data, overwriteCategories, deleteOrphaned), logger)
                                    .andThen(logCategories("before loApDb"))
                                    .andThen(restoreDatabases(data, overwriteCategories));
                        })
                ).andThen((Single<NoteIndex>) noteRepo.getOrLoad())
                .flatMapCompletable(metaData -> Completable.create(emitter -> {
                    logger.log(describeMetadata("after load", metaData));
                    emitter.onComplete();
                }));
    }

    /**
     * Mutable holder that restoreBackup fills in successive flatMap steps; each setter returns the
     * same instance so the chain passes one object along. existingIds are the local note ids,
     * noteIds the remote ones.
     */
    private static class BackupContent {
        public Collection<String> noteIds;
        private Map<String, String> formats;
        private Map<String, Checklist> checklists;
        private Collection<String> existingIds;
        public NoteIndex metadata;

        BackupContent(NoteIndex metadata) {
            this.metadata = metadata;
        }

        BackupContent setExistingIds(Collection<String> ids) {
            this.existingIds = ids;
            return this;
        }

        public BackupContent setChecklists(Map<String, Checklist> map) {
            this.checklists = map;
            return this;
        }

        BackupContent setFormats(Map<String, String> map) {
            this.formats = map;
            return this;
        }

        BackupContent setNoteIds(Collection<String> ids) {
            this.noteIds = ids;
            return this;
        }
    }
}
