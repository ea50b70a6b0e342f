package com.quanedex.notepat.categories;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A user-defined note category: one row of the note_category table. position orders the
 * categories (0 first).
 */
@Entity(tableName = "note_category")
public class NoteCategory implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String name;

    public long position;

    public NoteCategory(long id, String name, long position) {
        this.id = id;
        this.name = name;
        this.position = position;
    }

    @NonNull
    @Override
    public String toString() {
        return "NoteCategory{id=" + id + ", name=" + name + ", position=" + position + "}";
    }
}
