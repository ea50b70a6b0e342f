/*
 * Hands out a compiled statement for the query a subclass supplies, compiling it lazily and
 * caching one instance. acquire gives the cached statement to a caller when it is free and a
 * freshly compiled one while it is held, and release frees the cached one for the next caller.
 */
package app.db;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSQLiteStatement {
    private final RoomDatabase database;
    private volatile SupportSQLiteStatement statement;
    /**
     * True while some caller holds the cached statement; compareAndSet in acquire lets exactly one
     * caller take it at a time.
     */
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    protected abstract String createQuery();

    public SharedSQLiteStatement(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
    }

    private SupportSQLiteStatement createStatement() {
        String query = createQuery();
        return database.compileStatement(query);
    }

    private SupportSQLiteStatement obtainStatement(boolean canUseCached) {
        if (canUseCached) {
            if (statement == null) {
                statement = createStatement();
            }
            return statement;
        }
        return createStatement();
    }

    // The shared statement is reused unless another caller still holds it
    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        return obtainStatement(inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        database.assertNotMainThread();
    }

    public void release(SupportSQLiteStatement sqliteStatement) {
        // Statements compiled for concurrent callers are never cached, so releasing one of them
        // leaves the flag untouched.
        if (sqliteStatement == statement) {
            inUse.set(false);
        }
    }
}
