package db.sqlite;

/**
 * Parameters for SQL statement execution.
 */
public final class SqlStatementArgs implements SqliteQuery {

    /**
     * Has no bind arguments, so bindTo binds nothing.
     */
    public SqlStatementArgs(String sql) {
        this(sql, null);
    }

    /**
     * bindArgs may be null, meaning no arguments. The array is stored as given, not copied, so
     * changes made to it before bindTo are what get bound.
     */
    public SqlStatementArgs(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    /**
     * Binds a single argument at the given position.
     *
     * @param sqliteProgram Program to bind the argument to.
     * @param position      The index of the argument to bind. This is a positive ordinal
     *                      starting at 1.
     * @param arg           Either null, or one of the following types:
     *                      <ul>
     *                      <li>{@code byte[]} is bound as a blob.
     *                      <li>Floats and doubles are bound as doubles.
     *                      <li>Longs, ints, shorts and bytes are bound as longs.
     *                      <li>{@code String} is bound as a string.
     *                      <li>{@code Boolean} is bound as 1 or 0.
     *                      <li>Anything else throws an exception.
     *                      </ul>
     */
    private static void bindArg(SqliteProgram sqliteProgram, int position, Object arg) {
        if (arg == null) {
            sqliteProgram.bindNull(position);
        } else if (arg instanceof byte[]) {
            sqliteProgram.bindBlob(position, (byte[]) arg);
        } else if (arg instanceof Float) {
            // Float widens to double, so 0.1f binds as 0.10000000149011612, not 0.1.
            sqliteProgram.bindDouble(position, (Float) arg);
        } else if (arg instanceof Double) {
            sqliteProgram.bindDouble(position, (Double) arg);
        } else if (arg instanceof Long) {
            sqliteProgram.bindLong(position, (Long) arg);
        } else if (arg instanceof Integer) {
            sqliteProgram.bindLong(position, (Integer) arg);
        } else if (arg instanceof Short) {
            sqliteProgram.bindLong(position, (Short) arg);
        } else if (arg instanceof Byte) {
            sqliteProgram.bindLong(position, (Byte) arg);
        } else if (arg instanceof String) {
            sqliteProgram.bindString(position, (String) arg);
        } else if (arg instanceof Boolean) {
            // true binds as 1 and false as 0.
            sqliteProgram.bindLong(position, (Boolean) arg ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + position
                    + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    public static void bindAll(SqliteProgram sqliteProgram, Object[] bindArgs) {
        // A null array binds nothing instead of throwing.
        final int count = bindArgs != null ? bindArgs.length : 0;

        // Positions are 1-based. arg is read at index i, then ++i passes i + 1, so element 0 binds
        // at position 1.
        for (int i = 0; i < count; ) {
            final Object arg = bindArgs[i];
            bindArg(sqliteProgram, ++i, arg);
        }
    }

    @Override
    public void bindTo(SqliteProgram sqliteProgram) {
        bindAll(sqliteProgram, bindArgs);
    }

    @Override
    public String getSql() {
        return sql;
    }

    private final String sql;
    private final Object[] bindArgs;
}
