package app.inapp;

import R.c_2;

import T.k_2;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * MessageDao for the in_app_msgs table, whose four columns map one to one onto MessageState
 * fields.
 */
public final class RoomMessageDao implements MessageDao  {
    private final P.g_2 insertAdapter;
    private final RoomDatabase database;
    public RoomMessageDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new P.g_2(database) {

            @Override
            public String d() {
                // INSERT OR REPLACE replaces a row that breaks a uniqueness constraint instead of
                // failing the save.
                return "INSERT OR REPLACE INTO `in_app_msgs` (`id`,`readCount`,`isBlockedByUser`,`lastReadTimestamp`) VALUES (?,?,?,?)";
            }

            @Override
            public void g(k_2 statement, Object value) {
                bindState(statement, (MessageState)value);
            }

             // Bind positions must follow the column list: 1 id, 2 readCount, 3 isBlockedByUser, 4
             // lastReadTimestamp.
             public void bindState(k_2 statement, MessageState entity) {
                 if (entity.id == null) {
                     statement.i0(1);
                 } else {
                     statement.w(1, entity.id);
                 }
                 statement.O(2, (long)entity.readCount);
                 int _tmp;
                 // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as
                 // true when nonzero.
                 _tmp = entity.blockedByUser ? 1 : 0;
                 statement.O(3, (long)_tmp);
                 statement.O(4, entity.lastReadTimestamp);
             }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public p2.i_2 findById(final String messageId) {
        final String _sql = "SELECT * FROM in_app_msgs WHERE id = ?";
        final P.k_2 _statement = P.k_2.d(_sql, 1);
        int _argIndex = 1;
        if (messageId == null) {
            _statement.i0(_argIndex);
        } else {
            _statement.w(_argIndex, messageId);
        }
        return p2.i_2.n(new Callable<MessageState>() {
            @Override
            public MessageState call() {
                final Cursor _cursor = c_2.b(database, _statement, false, null);
                try {
                    // Column positions are resolved by name because SELECT * fixes no column
                    // order.
                    final int _cursorIndexOfId = R.b_2.e(_cursor, "id");
                    final int _cursorIndexOfReadCount = R.b_2.e(_cursor, "readCount");
                    final int _cursorIndexOfIsBlockedByUser = R.b_2.e(_cursor, "isBlockedByUser");
                    final int _cursorIndexOfLastReadTimestamp = R.b_2.e(_cursor, "lastReadTimestamp");
                    final MessageState _result;
                    // Only the first row is read, and no matching row yields null.
                    if (_cursor.moveToFirst()) {
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final int _tmpReadCount;
                        _tmpReadCount = _cursor.getInt(_cursorIndexOfReadCount);
                        // The constructor takes only id and count; the flag and timestamp are set
                        // on the public fields afterwards.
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
                    // The cursor is closed even if reading a column throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.i();
            }
        });
    }

    @Override
    public p2.a_2 save(final MessageState messageState) {
        return p2.a_2.t(new Callable<Void>() {
            @Override
            public Void call() {
                database.e();
                // The finally block runs even when the insert throws.
                try {
                    insertAdapter.h(messageState);
                    database.A();
                    return null;
                } finally {
                    database.i();
                }
            }
        });
    }

    @Override
    public p2.t_2 loadAll() {
        final String _sql = "SELECT * FROM in_app_msgs";
        final P.k_2 _statement = P.k_2.d(_sql, 0);
        return androidx.room.t_2.c(new Callable<List<MessageState>>() {
            @Override
            public List<MessageState> call() {
                final Cursor _cursor = c_2.b(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = R.b_2.e(_cursor, "id");
                    final int _cursorIndexOfReadCount = R.b_2.e(_cursor, "readCount");
                    final int _cursorIndexOfIsBlockedByUser = R.b_2.e(_cursor, "isBlockedByUser");
                    final int _cursorIndexOfLastReadTimestamp = R.b_2.e(_cursor, "lastReadTimestamp");
                    // The list is presized to the row count, and an empty table gives an empty
                    // list, not null.
                    final List<MessageState> _result = new ArrayList<MessageState>(_cursor.getCount());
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
                _statement.i();
            }
        });
    }
}
