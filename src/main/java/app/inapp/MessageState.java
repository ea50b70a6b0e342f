/*
 * Mutable per-message user state stored through MessageDao: read count, last read time in epoch
 * milliseconds, and whether the user blocked the message. A state built from the id alone starts
 * unread and unblocked with timestamp 0. The fields are public so the Room DAO can read and write
 * them directly.
 */
package app.inapp;

public class MessageState {
    public long lastReadTimestamp;
    public boolean blockedByUser;
    public String id;
    public int readCount;

    public MessageState(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public long getLastReadTimestamp() {
        return lastReadTimestamp;
    }

    public int getReadCount() {
        return readCount;
    }

    public boolean isBlockedByUser() {
        return blockedByUser;
    }


    /*
     * Setters
     * */

    public void setBlockedByUser(boolean isBlockedByUser) {
        this.blockedByUser = isBlockedByUser;
    }

    public void setLastReadTimestamp(long lastReadTimestamp) {
        this.lastReadTimestamp = lastReadTimestamp;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public MessageState(String id, int readCount) {
        this.id = id;
        this.readCount = readCount;
    }
}
