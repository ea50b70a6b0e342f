/*
 * Implements CategoryDao on a Room database for categories and note-to-category links. Each write
 * is a deferred Rx callable that opens its own transaction. Each public read acquires its
 * RoomSQLiteQuery when the method is called, binds it then, and releases it from the callable's
 * finalize. The returned Single, Maybe or Observable can therefore be subscribed more than once
 * with the same query. observeAllCategories and findCategoryLinks query again whenever the tables
 * they name are invalidated. Category order is kept in the position column: the insert statement
 * appends after the highest position, and the two shift statements move one category while sliding
 * the rows in between by one.
 */
package app.categories;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quanedex.notepat.categories.NoteCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Every write runs between database.beginTransaction() and database.endTransaction() inside a
 * finally block. setTransactionSuccessful() is reached only when the write returned without throwing.
 */
public final class RoomCategoryDao implements CategoryDao {
  /**
   * Every query, transaction, invalidation-backed stream and prepared statement in this class runs
   * against this database.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<NoteCategoryLink> linkInsertAdapter;

  private final EntityInsertionAdapter<NoteCategory> categoryInsertAdapter;

  private final EntityDeletionOrUpdateAdapter<NoteCategory> categoryDeleteAdapter;

  private final EntityDeletionOrUpdateAdapter<NoteCategory> categoryUpdateAdapter;

  /**
   * Each SharedSQLiteStatement below is acquired per call and released in a finally block, so one
   * compiled statement is reused across calls.
   */
  private final SharedSQLiteStatement insertCategoryStatement;

  private final SharedSQLiteStatement deleteLinksByNoteStatement;

  private final SharedSQLiteStatement deleteLinksByCategoryStatement;

  private final SharedSQLiteStatement shiftDownStatement;

  private final SharedSQLiteStatement shiftUpStatement;

  public RoomCategoryDao(RoomDatabase __db) {
    this.database = __db;
    this.categoryInsertAdapter = new EntityInsertionAdapter<NoteCategory>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new row id instead of inserting
        // id 0.
        return "INSERT OR ABORT INTO `note_category` (`id`,`name`,`position`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteCategory value) {
        bindCategory(stmt, value);
      }

      public void bindCategory(SupportSQLiteStatement stmt, NoteCategory value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.position);
      }
    };
    this.linkInsertAdapter = new EntityInsertionAdapter<NoteCategoryLink>(__db) {
      @Override
      public String createQuery() {
        // A constraint conflict on any link throws, which skips setTransactionSuccessful() for the
        // whole array and goes straight to endTransaction().
        return "INSERT OR ABORT INTO `note_category_link` (`noteId`,`categoryId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteCategoryLink value) {
        bindLink(stmt, value);
      }

      public void bindLink(SupportSQLiteStatement stmt, NoteCategoryLink value) {
        if (value.noteId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.noteId);
        }
        stmt.bindLong(2, value.categoryId);
      }
    };
    this.categoryDeleteAdapter = new EntityDeletionOrUpdateAdapter<NoteCategory>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `note_category` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteCategory value) {
        bindId(stmt, value);
      }

      public void bindId(SupportSQLiteStatement stmt, NoteCategory value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.categoryUpdateAdapter = new EntityDeletionOrUpdateAdapter<NoteCategory>(__db) {
      @Override
      public String createQuery() {
        // The id is written back unchanged and also used in the WHERE clause. Name and position
        // are replaced on the row whose id matches value.id.
        return "UPDATE OR ABORT `note_category` SET `id` = ?,`name` = ?,`position` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteCategory value) {
        bindUpdate(stmt, value);
      }

      public void bindUpdate(SupportSQLiteStatement stmt, NoteCategory value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.position);
        stmt.bindLong(4, value.id);
      }
    };
    this.insertCategoryStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new row goes after the current last position: with positions 0, 1 and 2 it gets 3.
        // On an empty table MAX returns NULL, so IFNULL gives position 0.
        final String _query = "INSERT INTO note_category(name, position) SELECT ?, IFNULL(MAX(position) + 1, 0) FROM note_category";
        return _query;
      }
    };
    this.deleteLinksByNoteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM note_category_link WHERE noteId = ?";
        return _query;
      }
    };
    this.deleteLinksByCategoryStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM note_category_link WHERE categoryId = ?";
        return _query;
      }
    };
    this.shiftDownStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Bound as (start, end, start, end). Rows from startPos to endPos are rewritten: the row
        // at startPos jumps to endPos and the others move back by one. Example with start 1 and
        // end 3: 1→3, 2→1, 3→2. BETWEEN matches nothing when startPos is greater than endPos, so
        // nothing changes then.
        final String _query = "UPDATE note_category SET position = CASE WHEN position = ? THEN ? ELSE position - 1 END WHERE position IN (SELECT position FROM note_category WHERE position BETWEEN ? AND ?)";
        return _query;
      }
    };
    this.shiftUpStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Bound as (start, end, end, start), so rows from endPos up to startPos are rewritten. The
        // row at startPos goes to endPos, clamped to at least 0 by the two-argument MAX, and the
        // others move forward by one. Example with start 3 and end 1: 3→1, 1→2, 2→3.
        final String _query = "UPDATE note_category SET position = CASE WHEN position = ? THEN MAX(?, 0) ELSE position + 1 END WHERE position IN (SELECT position FROM note_category WHERE position BETWEEN ? AND ?)";
        return _query;
      }
    };
  }

  @Override
  public Completable insertLinks(final NoteCategoryLink[] links) {
    // Nothing is inserted until the Completable is subscribed, and each subscription runs the
    // insert again.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        database.beginTransaction();
        try {
          // If any insert throws, the exception skips setTransactionSuccessful() and the finally block
          // still runs endTransaction().
          linkInsertAdapter.insert(links);
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
        }
      }
    });
  }

  @Override
  public Single findIdByName(final String name) {
    // The statement is acquired and bound before the transaction opens, and it is released in the
    // finally block after endTransaction, on both the found and the inserted path.
    return Single.fromCallable(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        SupportSQLiteStatement _stmt = insertCategoryStatement.acquire();
        int _argIndex = 1;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, name);
        }
        database.beginTransaction();
        try {
          // When a category with this name already exists, its id is what the Single emits.
          // Otherwise the row id of the inserted category is emitted.
          final Long _existing = findExistingId(name);
          if (_existing != null) {
            database.setTransactionSuccessful();
            return _existing;
          }
          // executeInsert returns the new row id, which is the category id because the insert
          // leaves id to SQLite.
          Long _result = _stmt.executeInsert();
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
          insertCategoryStatement.release(_stmt);
        }
      }
    });
  }

  /**
   * Runs on the caller's thread inside findIdByName's transaction. It returns the id of the first
   * matching row, or null when no row matches. The cursor and query are released in finally even
   * if reading fails.
   */
  private Long findExistingId(final String name) {
    final RoomSQLiteQuery _query = RoomSQLiteQuery.acquire("SELECT id FROM note_category WHERE name = ?", 1);
    if (name == null) {
      _query.bindNull(1);
    } else {
      _query.bindString(1, name);
    }
    final Cursor _cursor = DBUtil.query(database, _query, false, null);
    try {
      if (_cursor.moveToFirst()) {
        return _cursor.getLong(0);
      }
      return null;
    } finally {
      _cursor.close();
      _query.release();
    }
  }

  @Override
  public Completable deleteCategory(final NoteCategory category) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        database.beginTransaction();
        try {
          // The DELETE matches only on id, so name and position of the passed object do not
          // matter. It names only note_category; deleteLinksByCategoryId is the separate call that
          // clears a category's link rows.
          categoryDeleteAdapter.handle(category);
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable updateCategory(final NoteCategory category) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        database.beginTransaction();
        try {
          // The row is found by category.id; if no row has that id, nothing is updated and the
          // Completable still completes.
          categoryUpdateAdapter.handle(category);
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
        }
      }
    });
  }

  @Override
  public Single findAllCategories() {
    // Ordered by position, so callers receive categories in display order; an empty table yields
    // an empty list.
    final String _sql = "SELECT * FROM note_category ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<NoteCategory>>() {
      @Override
      public List<NoteCategory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final List<NoteCategory> _result = new ArrayList<NoteCategory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NoteCategory _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final long _tmpPosition;
            _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
            _item = new NoteCategory(_tmpId,_tmpName,_tmpPosition);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData observeAllCategories() {
    final String _sql = "SELECT * FROM note_category ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means the query is not run in a transaction. The LiveData runs the query
    // again each time note_category is invalidated by a write.
    return database.getInvalidationTracker().createLiveData(new String[] {"note_category"}, false, new Callable<List<NoteCategory>>() {
      @Override
      public List<NoteCategory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final List<NoteCategory> _result = new ArrayList<NoteCategory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NoteCategory _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final long _tmpPosition;
            _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
            _item = new NoteCategory(_tmpId,_tmpName,_tmpPosition);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single findLinksByNoteId(final String noteId) {
    // A null noteId binds NULL, which matches no row, so the result is an empty list.
    final String _sql = "SELECT * FROM note_category_link WHERE noteId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (noteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, noteId);
    }
    return RxRoom.createSingle(new Callable<List<NoteCategoryLink>>() {
      @Override
      public List<NoteCategoryLink> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "noteId");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final List<NoteCategoryLink> _result = new ArrayList<NoteCategoryLink>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NoteCategoryLink _item;
            final String _tmpNoteId;
            if (_cursor.isNull(_cursorIndexOfNoteId)) {
              _tmpNoteId = null;
            } else {
              _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
            }
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            _item = new NoteCategoryLink(_tmpNoteId,_tmpCategoryId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe findCategoryById(final long id) {
    final String _sql = "SELECT * FROM note_category WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Maybe.fromCallable completes without a value when the callable returns null, so a missing id
    // gives an empty Maybe, not an error.
    return Maybe.fromCallable(new Callable<NoteCategory>() {
      @Override
      public NoteCategory call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final NoteCategory _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final long _tmpPosition;
            _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
            _result = new NoteCategory(_tmpId,_tmpName,_tmpPosition);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single findLinkedNoteIds() {
    // DISTINCT lists a note once even when it is linked to several categories.
    final String _sql = "SELECT DISTINCT noteId FROM note_category_link";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Observable findCategoryLinks() {
    // The columns are read by position in the SELECT order: noteId, then the category's id, name
    // and position. The inner join leaves out links whose categoryId has no category row.
    final String _sql = "SELECT noteId, id, name, position FROM note_category_link INNER JOIN note_category WHERE note_category_link.categoryId = note_category.id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits a new list whenever either named table is invalidated, so both link and category edits
    // refresh subscribers.
    return RxRoom.createObservable(database, false, new String[] {"note_category_link","note_category"}, new Callable<List<CategoryItem>>() {
      @Override
      public List<CategoryItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final List<CategoryItem> _result = new ArrayList<CategoryItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CategoryItem _item;
            _item = new CategoryItem();
            final String _tmpLabel;
            if (_cursor.isNull(0)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(0);
            }
            // The item's label holds the link's noteId, not a category name.
            _item.label = _tmpLabel;
            final NoteCategory _tmpCategory;
            // A category object is built only when at least one of its three columns is non-null.
            if ((_cursor.isNull(1) && _cursor.isNull(2) && _cursor.isNull(3))) {
              _tmpCategory = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(1);
              final String _tmpName;
              if (_cursor.isNull(2)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(2);
              }
              final long _tmpPosition;
              _tmpPosition = _cursor.getLong(3);
              _tmpCategory = new NoteCategory(_tmpId,_tmpName,_tmpPosition);
            }
            _item.category = _tmpCategory;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Completable deleteLinksByCategoryId(final long categoryId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        SupportSQLiteStatement _stmt = deleteLinksByCategoryStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, categoryId);
        database.beginTransaction();
        try {
          // Removes every link to the category in one statement; no error is raised when no rows
          // match.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
          deleteLinksByCategoryStatement.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable deleteLinksByNoteId(final String noteId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        SupportSQLiteStatement _stmt = deleteLinksByNoteStatement.acquire();
        int _argIndex = 1;
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, noteId);
        }
        database.beginTransaction();
        try {
          // A null noteId binds NULL, which matches no row, so nothing is deleted.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
          deleteLinksByNoteStatement.release(_stmt);
        }
      }
    });
  }

  @Override
  public Single findNoteIdsByCategory(final long categoryId) {
    // There is no DISTINCT here; each link row for the category gives one entry.
    final String _sql = "SELECT noteId FROM note_category_link WHERE categoryId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    return RxRoom.createSingle(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Completable shiftPositionsDown(final long startPos, final long endPos) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        SupportSQLiteStatement _stmt = shiftDownStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, startPos);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, endPos);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, startPos);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, endPos);
        database.beginTransaction();
        try {
          // Both parts of the move are done by one UPDATE inside the transaction, so they commit
          // together.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
          shiftDownStatement.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable shiftPositionsUp(final long startPos, final long endPos) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        SupportSQLiteStatement _stmt = shiftUpStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, startPos);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, endPos);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, endPos);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, startPos);
        database.beginTransaction();
        try {
          // The row selection for the shift up is endPos to startPos, the reverse of the shift
          // down, because the category moves toward a lower position.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
          shiftUpStatement.release(_stmt);
        }
      }
    });
  }

  /**
   * Returns the shared immutable Collections.EMPTY_LIST; adding to it throws
   * UnsupportedOperationException.
   */
  public static List emptyList() {
    return Collections.EMPTY_LIST;
  }
}
