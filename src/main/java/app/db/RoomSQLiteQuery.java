/*
 * Carries a SQL string plus typed argument values so a query can be filled first and bound later.
 * Each bind call records a type code and a value for a 1-based index, and bindTo replays them in
 * order onto a real program. acquire and release recycle instances through a static pool keyed by
 * capacity, so repeated queries avoid allocating new arrays.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pooled holder of a query string and its argument slots, which bindTo replays onto another program.
 */
public class RoomSQLiteQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    final byte[][] blobArgs;
    final int capacity;
    /**
     * Type code per argument index: 0 means never bound, then 1 null, 2 long, 3 double, 4 string
     * and 5 blob; the value itself lives at the same index in the matching typed array.
     */
    private final int[] argTypes;
    int argCount;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    private volatile String query;
    // Released queries, keyed by capacity
    static final TreeMap queryPool = new TreeMap();

    @Override
    public void close() {
    }

    /**
     * Reuses the pooled query with the smallest capacity that is at least argCount and removes it
     * from the pool. For example, a pool holding capacities 2, 5 and 8 with argCount 3 hands out
     * the 5; when nothing fits, a new query of exactly argCount is built.
     */
    public static RoomSQLiteQuery acquire(String query, int argCount) {
        TreeMap treeMap = queryPool;
        synchronized (treeMap) {
            Map.Entry ceilingEntry = treeMap.ceilingEntry(argCount);
            if (ceilingEntry != null) {
                treeMap.remove(ceilingEntry.getKey());
                RoomSQLiteQuery roomSQLiteQuery = (RoomSQLiteQuery) ceilingEntry.getValue();
                roomSQLiteQuery.init(query, argCount);
                return roomSQLiteQuery;
            }
        }
        RoomSQLiteQuery roomSQLiteQuery2 = new RoomSQLiteQuery(argCount);
        roomSQLiteQuery2.init(query, argCount);
        return roomSQLiteQuery2;
    }

    // Shrinks the pool to 10 entries once it holds more than 15
    private static void trimPool() {
        TreeMap treeMap = queryPool;
        if (treeMap.size() > 15) {
            int size = treeMap.size() - 10;
            // Walks from the largest key down, so the biggest-capacity queries are dropped first;
            // with 16 entries, six are removed.
            Iterator descendingIterator = treeMap.descendingKeySet().iterator();
            while (true) {
                int remaining = size - 1;
                if (size > 0) {
                    descendingIterator.next();
                    descendingIterator.remove();
                    size = remaining;
                } else {
                    return;
                }
            }
        }
    }

    private RoomSQLiteQuery(int capacity) {
        this.capacity = capacity;
        // Slot 0 goes unused because SQLite argument indices start at 1, so index capacity itself
        // must still fit.
        int size = capacity + 1;
        this.argTypes = new int[size];
        this.longArgs = new long[size];
        this.doubleArgs = new double[size];
        this.stringArgs = new String[size];
        this.blobArgs = new byte[size][];
    }

    void init(String query, int argCount) {
        this.query = query;
        this.argCount = argCount;
    }

    public void release() {
        TreeMap treeMap = queryPool;
        synchronized (treeMap) {
            // Keyed only by capacity, so releasing a second query of the same capacity replaces
            // the first one in the pool.
            treeMap.put(Integer.valueOf(this.capacity), this);
            trimPool();
        }
    }

    @Override
    public void bindNull(int index) {
        // Code 1 stores no value. bindTo replays it through bindNull.
        this.argTypes[index] = 1;
    }

    @Override
    public void bindLong(int index, long value) {
        this.argTypes[index] = 2;
        this.longArgs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        this.argTypes[index] = 3;
        this.doubleArgs[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        this.argTypes[index] = 4;
        this.stringArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.argTypes[index] = 5;
        this.blobArgs[index] = value;
    }

    @Override
    public void bindTo(SupportSQLiteProgram sqliteProgram) {
        // Indices whose type code is 0 are skipped, leaving that slot unbound on the target
        // program.
        for (int i = 1; i <= this.argCount; i++) {
            int type = this.argTypes[i];
            if (type == 1) {
                sqliteProgram.bindNull(i);
            } else if (type == 2) {
                sqliteProgram.bindLong(i, this.longArgs[i]);
            } else if (type == 3) {
                sqliteProgram.bindDouble(i, this.doubleArgs[i]);
            } else if (type == 4) {
                sqliteProgram.bindString(i, this.stringArgs[i]);
            } else if (type == 5) {
                sqliteProgram.bindBlob(i, this.blobArgs[i]);
            }
        }
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public int getArgCount() {
        return this.argCount;
    }

    @Override
    public void clearBindings() {
        // Only the type codes are reset; stored values stay in their arrays, but bindTo ignores
        // them until they are bound again.
        java.util.Arrays.fill(this.argTypes, 0);
    }
}
