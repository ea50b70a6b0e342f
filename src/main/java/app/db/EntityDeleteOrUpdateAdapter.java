package app.db;

import androidx.room.RoomDatabase;

import T.k_2;

public abstract class EntityDeleteOrUpdateAdapter extends SharedSQLiteStatement {
    public EntityDeleteOrUpdateAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    protected abstract void bind(k_2 sqliteStatement, Object obj);

    /**
     * Binds obj to the shared statement and always releases it, even when binding or running
     * throws.
     */
    public final int handle(Object obj) {
        k_2 statement = acquire();
        try {
            bind(statement, obj);
            return statement.A();
        } finally {
            release(statement);
        }
    }
}
