/*
 * Inserts objects through the shared compiled statement, with a subclass binding each object's
 * values before execution; the row ids that executeInsert returns are discarded.
 */
package app.db;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter extends SharedSQLiteStatement {
    protected abstract void bind(SupportSQLiteStatement sqliteStatement, Object obj);

    public EntityInsertionAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    public final void insert(Object obj) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, obj);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }

    /**
     * All objects reuse one acquired statement, each bind overwriting the values of the one
     * before; an empty array runs nothing but still acquires and releases the statement.
     */
    public final void insertAll(Object[] objs) {
        SupportSQLiteStatement statement = acquire();
        try {
            for (Object obj : objs) {
                bind(statement, obj);
                statement.executeInsert();
            }
        } finally {
            release(statement);
        }
    }
}
