package app.db;

import androidx.room.RoomDatabase;

import T.k_2;

public abstract class EntityInsertionAdapter extends SharedSQLiteStatement {
    protected abstract void bind(k_2 sqliteStatement, Object obj);

    public EntityInsertionAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    /**
     * The statement is released in finally, so a failing bind still frees the shared statement for
     * later callers.
     */
    public final void insert(Object obj) {
        k_2 statement = acquire();
        try {
            bind(statement, obj);
            statement.A0();
        } finally {
            release(statement);
        }
    }

    /**
     * One statement serves every element and is rebound on each pass. An empty array still
     * acquires and releases it.
     */
    public final void insertAll(Object[] objs) {
        k_2 statement = acquire();
        try {
            for (Object obj : objs) {
                bind(statement, obj);
                statement.A0();
            }
        } finally {
            release(statement);
        }
    }
}
