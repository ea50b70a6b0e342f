/*
 * Runs one delete or update statement per call: handle borrows the shared compiled statement and
 * lets a subclass bind the object's values. It then executes the statement and returns the number
 * of rows changed, and the finally block hands the statement back even when binding or execution
 * throws.
 */
package app.db;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityDeleteOrUpdateAdapter extends SharedSQLiteStatement {
    public EntityDeleteOrUpdateAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    protected abstract void bind(SupportSQLiteStatement sqliteStatement, Object obj);

    public final int handle(Object obj) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, obj);
            return statement.executeUpdateDelete();
        } finally {
            release(statement);
        }
    }
}
