package db.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

/**
 * Database handle that is released through Closeable. query takes a SqliteQuery, which supplies
 * the SQL and binds its own arguments.
 */
public interface SqliteDatabase extends Closeable {

    SqliteStatement compileStatement(String sql);

    void beginTransaction();

    void execSql(String sql, Object[] bindArgs);

    void endTransaction();

    Cursor rawQuery(String text);

    Cursor query(SqliteQuery sqlQuery);

    void setTransactionSuccessful();

    boolean isOpen();

    Cursor query(SqliteQuery sqlQuery, CancellationSignal signal);

    String getPath();

    boolean inTransaction();

    void beginTransactionNonExclusive();

    List getAttachedDbs();

    boolean isDbLockedByCurrentThread();

    void execPragma(String pragma);
}
