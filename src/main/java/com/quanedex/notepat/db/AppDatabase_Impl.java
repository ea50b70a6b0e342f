/*
 * Implements the database for Room. DAOs are created lazily, once per instance, and the open
 * helper built in createOpenHelper creates, drops or validates the three tables against schema
 * version 4. On open it records the database, starts the invalidation tracker and forwards
 * lifecycle events to any registered callbacks. The table names recur in the tracker, creation,
 * dropping, validation and clearing, so a table change must be made in each place and in the
 * migrations.
 */
package com.quanedex.notepat.db;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import app.categories.CategoryDao;
import app.categories.RoomCategoryDao;
import app.inapp.MessageDao;
import app.inapp.RoomMessageDao;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile, so a DAO stored under the lock in a getter is seen fully built by threads that
     * read it without the lock.
     */
    private volatile CategoryDao _categoryDao;
    private volatile MessageDao _inAppMessageDao;

    @Override
    public MessageDao getInAppMessageDao() {
        // The unlocked read is the fast path once the DAO is set, and the second check under the
        // lock stops two racing threads from each building a DAO.
        if (_inAppMessageDao != null) {
            return _inAppMessageDao;
        } else {
            synchronized(this) {
                if(_inAppMessageDao == null) {
                    _inAppMessageDao = new RoomMessageDao(this);
                }
                return _inAppMessageDao;
            }
        }
    }

    @Override
    public CategoryDao getCategoryDao() {
        // Uses the same double-checked pattern as getInAppMessageDao, guarded by the same lock on
        // this instance.
        if (_categoryDao != null) {
            return _categoryDao;
        } else {
            synchronized(this) {
                if(_categoryDao == null) {
                    _categoryDao = new RoomCategoryDao(this);
                }
                return _categoryDao;
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps are empty; the listed tables are
        // the ones observers can be notified about.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "note_category","note_category_link", "in_app_msgs");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 4 is the schema version. A file at an older version reaches it through migrations,
        // and this delegate decides how tables are created, dropped and checked.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // These statements must produce exactly the columns onValidateSchema expects, and
                // the migrations must end at the same shape.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `note_category` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `position` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `note_category_link` (`noteId` TEXT NOT NULL, `categoryId` INTEGER NOT NULL, PRIMARY KEY(`noteId`, `categoryId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `in_app_msgs` (`id` TEXT NOT NULL, `readCount` INTEGER NOT NULL, `isBlockedByUser` INTEGER NOT NULL, `lastReadTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored identity hash is the same string passed to RoomOpenHelper below, so a
                // file created here passes Room's identity check when it is reopened.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'be7763560cd96404a8706b3ba8ba5801')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used when Room rebuilds the database destructively; callbacks are told about it
                // after the tables are gone.
                _db.execSQL("DROP TABLE IF EXISTS `note_category`");
                _db.execSQL("DROP TABLE IF EXISTS `note_category_link`");
                _db.execSQL("DROP TABLE IF EXISTS `in_app_msgs`");
                // The callback list can be null, hence the check before each loop over it.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }

            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // The tables already exist at this point; this only forwards the creation event.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the tracker initialized before callbacks run, so
                // callbacks that work through this instance find it ready.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }

            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration step; with no FTS tables here, there are no matching
                // sync triggers to remove.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The Column arguments are name, type, not-null, primary key position (0 for
                // none), default value and origin; id is the only key column of note_category.
                HashMap<String, TableInfo.Column> _columnsNoteCategory = new HashMap(3);
                _columnsNoteCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String)null, 1));
                _columnsNoteCategory.put("name", new TableInfo.Column("name", "TEXT", false, 0, (String)null, 1));
                _columnsNoteCategory.put("position", new TableInfo.Column("position", "INTEGER", true, 0, (String)null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysNoteCategory = new HashSet(0);
                HashSet<TableInfo.Index> _indicesNoteCategory = new HashSet(0);
                TableInfo _infoNoteCategory = new TableInfo("note_category", _columnsNoteCategory, _foreignKeysNoteCategory, _indicesNoteCategory);
                // Reads the schema actually in the file and compares it with the expected columns,
                // foreign keys and indices.
                TableInfo _existingNoteCategory = TableInfo.read(_db, "note_category");
                if (!_infoNoteCategory.equals(_existingNoteCategory)) {
                    // Checking stops at the first table that differs, and the message shows the
                    // expected and found schemas; RoomOpenHelper raises an error on an invalid
                    // result.
                    return new RoomOpenHelper.ValidationResult(false, "note_category(com.quanedex.notepat.categories.NoteCategory).\n Expected:\n" + _infoNoteCategory + "\n Found:\n" + _existingNoteCategory);
                } else {
                    HashMap<String, TableInfo.Column> _columnsNoteCategoryLink = new HashMap(2);
                    _columnsNoteCategoryLink.put("noteId", new TableInfo.Column("noteId", "TEXT", true, 1, (String)null, 1));
                    // Key positions 1 and 2 make noteId and then categoryId the composite primary
                    // key, matching the CREATE statement.
                    _columnsNoteCategoryLink.put("categoryId", new TableInfo.Column("categoryId", "INTEGER", true, 2, (String)null, 1));
                    HashSet<TableInfo.ForeignKey> _foreignKeysNoteCategoryLink = new HashSet(0);
                    HashSet<TableInfo.Index> _indicesNoteCategoryLink = new HashSet(0);
                    TableInfo _infoNoteCategoryLink = new TableInfo("note_category_link", _columnsNoteCategoryLink, _foreignKeysNoteCategoryLink, _indicesNoteCategoryLink);
                    TableInfo _existingNoteCategoryLink = TableInfo.read(_db, "note_category_link");
                    if (!_infoNoteCategoryLink.equals(_existingNoteCategoryLink)) {
                        return new RoomOpenHelper.ValidationResult(false, "note_category_link(com.quanedex.notepat.categories.NoteCategoryLink).\n Expected:\n" + _infoNoteCategoryLink + "\n Found:\n" + _existingNoteCategoryLink);
                    } else {
                        HashMap<String, TableInfo.Column> _columnsInAppMsgs = new HashMap(4);
                        _columnsInAppMsgs.put("id", new TableInfo.Column("id", "TEXT", true, 1, (String)null, 1));
                        _columnsInAppMsgs.put("readCount", new TableInfo.Column("readCount", "INTEGER", true, 0, (String)null, 1));
                        _columnsInAppMsgs.put("isBlockedByUser", new TableInfo.Column("isBlockedByUser", "INTEGER", true, 0, (String)null, 1));
                        _columnsInAppMsgs.put("lastReadTimestamp", new TableInfo.Column("lastReadTimestamp", "INTEGER", true, 0, (String)null, 1));
                        HashSet<TableInfo.ForeignKey> _foreignKeysInAppMsgs = new HashSet(0);
                        HashSet<TableInfo.Index> _indicesInAppMsgs = new HashSet(0);
                        TableInfo _infoInAppMsgs = new TableInfo("in_app_msgs", _columnsInAppMsgs, _foreignKeysInAppMsgs, _indicesInAppMsgs);
                        TableInfo _existingInAppMsgs = TableInfo.read(_db, "in_app_msgs");
                        if (!_infoInAppMsgs.equals(_existingInAppMsgs)) {
                            return new RoomOpenHelper.ValidationResult(false, "in_app_msgs(com.quanedex.notepat.messages.InAppMessageDbState).\n Expected:\n" + _infoInAppMsgs + "\n Found:\n" + _existingInAppMsgs);
                        } else {
                            // The schema is accepted only when all three tables match.
                            return new RoomOpenHelper.ValidationResult(true, (String)null);
                        }
                    }
                }
            }
        }, "be7763560cd96404a8706b3ba8ba5801", "51d74b64c75cac5756139f79ffa3b4a0");
        // The helper is given the database file name from the configuration and the callback
        // above, and the configured factory builds it.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No automatic migrations are declared, so schema changes need explicit Migration objects.
        return Arrays.asList();
    }

    @Override
    public void clearAllTables() {
        // The flag is false because none of these tables declares foreign keys, as the empty
        // foreign key sets show.
        performClear(false, "note_category", "note_category_link", "in_app_msgs");
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the list its Room class returns from emptyList().
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap();
        _typeConvertersMap.put(MessageDao.class, RoomMessageDao.emptyList());
        _typeConvertersMap.put(CategoryDao.class, RoomCategoryDao.emptyList());
        return _typeConvertersMap;
    }

}
