/*
 * Room-based MessageDao over table in_app_msgs, with columns id, readCount, isBlockedByUser and
 * lastReadTimestamp. Saves use INSERT OR REPLACE, which overwrites a row whose key already exists.
 * Each query is built and bound when its method is called but runs only when the returned Maybe or
 * Single is subscribed, on the subscribing thread. The blocked flag is stored as the integer 1 or
 * 0.
 */
package app.inapp;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public final class RoomMessageDao implements MessageDao  {
    /**
     * Compiles the insert statement once and reuses it for every save.
     */
    private final EntityInsertionAdapter<MessageState> insertAdapter;
    private final RoomDatabase database;
    public RoomMessageDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<MessageState>(database) {

            @Override
            public String createQuery() {
                // The four placeholders are filled by bindState in this column order, at indices 1
                // to 4.
                return "INSERT OR REPLACE INTO `in_app_msgs` (`id`,`readCount`,`isBlockedByUser`,`lastReadTimestamp`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MessageState value) {
                bindState(statement, value);
            }

             public void bindState(SupportSQLiteStatement statement, MessageState entity) {
                 // A null id is bound as SQL NULL rather than throwing.
                 if (entity.id == null) {
                     statement.bindNull(1);
                 } else {
                     statement.bindString(1, entity.id);
                 }
                 statement.bindLong(2, (long)entity.readCount);
                 int _tmp;
                 // Booleans are stored as 1 or 0; the reads treat any nonzero value as true.
                 _tmp = entity.blockedByUser ? 1 : 0;
                 statement.bindLong(3, (long)_tmp);
                 statement.bindLong(4, entity.lastReadTimestamp);
             }
        };
    }

    /**
     * Returns the shared immutable empty list; adding to it throws UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public Maybe findById(final String messageId) {
        final String _sql = "SELECT * FROM in_app_msgs WHERE id = ?";
        // Reserves one argument slot. The id is bound once here, so every subscription reruns the
        // same query for the same id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (messageId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, messageId);
        }
        // A null return from the callable makes the Maybe complete empty. That is how a missing
        // row reaches the switchIfEmpty fallback in markRead and blockMessage.
        return Maybe.fromCallable(new Callable<MessageState>() {
            @Override
            public MessageState call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // A missing column throws here, and the Maybe reports it as an error.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfReadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "readCount");
                    final int _cursorIndexOfIsBlockedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlockedByUser");
                    final int _cursorIndexOfLastReadTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTimestamp");
                    final MessageState _result;
                    // Only the first matching row is read; further rows with the same id are
                    // ignored.
                    if (_cursor.moveToFirst()) {
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final int _tmpReadCount;
                        _tmpReadCount = _cursor.getInt(_cursorIndexOfReadCount);
                        // The two-argument constructor sets id and read count; the remaining
                        // fields are assigned directly below.
                        _result = new MessageState(_tmpId, _tmpReadCount);
                        final boolean _tmpIsBlockedByUser;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsBlockedByUser);
                        _tmpIsBlockedByUser = _tmp != 0;
                        _result.blockedByUser = _tmpIsBlockedByUser;
                        final long _tmpLastReadTimestamp;
                        _tmpLastReadTimestamp = _cursor.getLong(_cursorIndexOfLastReadTimestamp);
                        _result.lastReadTimestamp = _tmpLastReadTimestamp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing in finally releases the cursor even when reading a column throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled statement goes back to Room only when the callable is finalized, so
                // it stays bound for any number of subscriptions until then.
                _statement.release();
            }
        });
    }

    @Override
    public Completable save(final MessageState messageState) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() {
                // If the insert throws, endTransaction rolls back because the transaction was
                // never marked successful, and the Completable reports the error.
                database.beginTransaction();
                try {
                    insertAdapter.insert(messageState);
                    database.setTransactionSuccessful();
                    return null;
                } finally {
                    database.endTransaction();
                }
            }
        });
    }

    @Override
    public Single loadAll() {
        final String _sql = "SELECT * FROM in_app_msgs";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The list is empty, not null, when the table has no rows.
        return RxRoom.createSingle(new Callable<List<MessageState>>() {
            @Override
            public List<MessageState> call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfReadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "readCount");
                    final int _cursorIndexOfIsBlockedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlockedByUser");
                    final int _cursorIndexOfLastReadTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTimestamp");
                    // Presizes the list to the row count so adding rows does not grow it.
                    final List<MessageState> _result = new ArrayList<MessageState>(_cursor.getCount());
                    // The cursor starts before the first row, so this loop visits every row once.
                    while (_cursor.moveToNext()) {
                        final MessageState _item;
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final int _tmpReadCount;
                        _tmpReadCount = _cursor.getInt(_cursorIndexOfReadCount);
                        _item = new MessageState(_tmpId, _tmpReadCount);
                        final boolean _tmpIsBlockedByUser;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsBlockedByUser);
                        _tmpIsBlockedByUser = _tmp != 0;
                        _item.blockedByUser = _tmpIsBlockedByUser;
                        final long _tmpLastReadTimestamp;
                        _tmpLastReadTimestamp = _cursor.getLong(_cursorIndexOfLastReadTimestamp);
                        _item.lastReadTimestamp = _tmpLastReadTimestamp;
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
}
