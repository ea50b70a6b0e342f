package db.sqlite;

/**
 * A query that supplies its SQL and binds its own arguments to a program.
 */
public interface SqliteQuery {

    String getSql();

    void bindTo(SqliteProgram sqliteProgram);
}
