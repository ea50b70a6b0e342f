package app.db;

import androidx.room.RoomDatabase;

import T.k_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches one statement per query. Callers that arrive while it is held get a fresh statement that
 * is never cached.
 */
public abstract class SharedSQLiteStatement {
    private final RoomDatabase database;
    private volatile k_2 statement;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    protected abstract String createQuery();

    public SharedSQLiteStatement(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
    }

    private k_2 createStatement() {
        String query = createQuery();
        return database.f(query);
    }

    private k_2 obtainStatement(boolean z) {
        if (z) {
            if (statement == null) {
                statement = createStatement();
            }
            return statement;
        }
        return createStatement();
    }

    // The shared statement is reused unless another caller still holds it
    public k_2 acquire() {
        assertNotMainThread();
        // Only the caller that flips inUse from false to true gets the cached statement. The
        // others get a new one each time.
        return obtainStatement(inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        database.c();
    }

    public void release(k_2 sqliteStatement) {
        // Only handing back the cached statement clears inUse. Fresh statements are simply dropped
        // here.
        if (sqliteStatement == statement) {
            inUse.set(false);
        }
    }
}
