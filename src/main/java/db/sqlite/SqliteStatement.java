/*
 * Bindable program executed either as update/delete yielding an int, or as insert yielding a long.
 */
package db.sqlite;

public interface SqliteStatement extends SqliteProgram {

    int executeUpdateDelete();

    long executeInsert();
}
