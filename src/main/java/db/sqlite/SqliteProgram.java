/*
 * Closeable target for positional argument binding of doubles, longs, blobs, strings and nulls by
 * index.
 */
package db.sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {

    void bindDouble(int index, double aDouble);

    void bindLong(int index, long aLong);

    void bindBlob(int index, byte[] bytes);

    void bindNull(int index);

    void bindString(int index, String string);
}
