/*
 * Declares the Room database, its two DAOs, and the migration steps that take the schema from
 * version 1 up to version 4.
 */
package com.quanedex.notepat.db;

import androidx.room.migration.Migration;

import app.categories.CategoryDao;
import app.inapp.MessageDao;

import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {

    public abstract CategoryDao getCategoryDao();
    public abstract MessageDao getInAppMessageDao();

    /**
     * Adds the position column and numbers existing categories in id order.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            String addColumnQuery = "ALTER TABLE note_category ADD COLUMN position INTEGER NOT NULL DEFAULT 0";
            // Each row gets the count of rows with a smaller id, so ids 3, 7 and 9 get positions
            // 0, 1 and 2. The ALTER must run first so the column exists.
            String setColumnValuesQuery = "UPDATE note_category " +
                    "SET position = (SELECT COUNT(*) FROM note_category T2 WHERE T2.id < note_category.id)";
            database.execSQL(addColumnQuery);
            database.execSQL(setColumnValuesQuery);
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The table has the version 3 shape here; lastReadTimestamp is added by the next
            // migration.
            String query = "CREATE TABLE IF NOT EXISTS `in_app_msgs` (`id` TEXT NOT NULL, `readCount` INTEGER NOT NULL, `isBlockedByUser` INTEGER NOT NULL, PRIMARY KEY(`id`))";
            database.execSQL(query);
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get 0, because SQLite needs a non-null default to add a NOT NULL
            // column to a table that already has rows.
            String query = "ALTER TABLE in_app_msgs ADD COLUMN lastReadTimestamp INTEGER NOT NULL DEFAULT 0";
            database.execSQL(query);
        }
    };
}
