package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.categories.CategoryItem;
import app.support.AppUtils;

import com.quanedex.notepat.categories.NoteCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A copy of the app's Room database file (app.db) together with the files SQLite keeps beside it,
 * and the categories and links read from such a copy.
 */
public class DbArchive {

    /**
     * Name suffixes of the database file ("") and of its write-ahead log and shared-memory files.
     */
    public static final String[] SUFFIXES = {"", "-wal", "-shm"};

    private final File dbFile;
    private final List<File> extractedFiles;

    public DbArchive(File dbFile) {
        this(dbFile, Collections.<File>emptyList());
    }

    private DbArchive(File dbFile, List<File> extractedFiles) {
        this.dbFile = dbFile;
        this.extractedFiles = extractedFiles;
    }

    /**
     * Copies the database file and each of its companion files that exists to baseFile plus the
     * same suffix. The result describes the copies.
     */
    public DbArchive extractTo(File baseFile) throws IOException {
        List<File> copies = new ArrayList<>();
        for (String suffix : SUFFIXES) {
            File source = new File(dbFile.getPath() + suffix);
            if (source.exists()) {
                File target = new File(baseFile.getPath() + suffix);
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(target)) {
                    AppUtils.copyStream(in, out);
                }
                copies.add(target);
            }
        }
        return new DbArchive(baseFile, copies);
    }

    public List<File> extractedFiles() {
        return extractedFiles;
    }

    /**
     * The categories stored in this database file, in position order.
     */
    public List<NoteCategory> categories() {
        List<NoteCategory> result = new ArrayList<>();
        SQLiteDatabase db = open();
        try (Cursor cursor = db.rawQuery("SELECT * FROM note_category ORDER BY position", null)) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int positionIndex = cursor.getColumnIndexOrThrow("position");
            while (cursor.moveToNext()) {
                String name = cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex);
                result.add(new NoteCategory(cursor.getLong(idIndex), name, cursor.getLong(positionIndex)));
            }
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * The note-category links stored in this database file: each item's label is the note id and
     * its category the linked category.
     */
    public List<CategoryItem> categoryLinks() {
        List<CategoryItem> result = new ArrayList<>();
        SQLiteDatabase db = open();
        try (Cursor cursor = db.rawQuery("SELECT noteId, id, name, position FROM note_category_link INNER JOIN note_category WHERE note_category_link.categoryId = note_category.id", null)) {
            while (cursor.moveToNext()) {
                CategoryItem item = new CategoryItem();
                item.label = cursor.isNull(0) ? null : cursor.getString(0);
                String name = cursor.isNull(2) ? null : cursor.getString(2);
                item.category = new NoteCategory(cursor.getLong(1), name, cursor.getLong(3));
                result.add(item);
            }
        } finally {
            db.close();
        }
        return result;
    }

    private SQLiteDatabase open() {
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}
