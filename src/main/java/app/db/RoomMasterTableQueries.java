/*
 * Builds the statement that stores the given identity hash in row 42 of room_master_table,
 * replacing any row already there.
 */
package app.db;

public abstract class RoomMasterTableQueries {
    public static String createMasterTableInsert(String hash) {
        return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) " + "VALUES(" + 42 + ", '" + hash + "')";
    }
}
