/*
 * Keeps a note's plain text as bytes under the note's id; toTextNote rebuilds a TextNote from them
 * with the given metadata.
 */
package app.storage.ops;

import app.storage.AbstractStorable;
import app.storage.StorageSerializer;

import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.TextNote;

public class TextNoteEntry extends AbstractStorable {

    public TextNoteEntry(String id, Byte[] data) {
        super(id, StorageSerializer.unboxBytes(data));
    }

    /**
     * Decodes with the default charset, the same one getBytes used when encoding.
     */
    TextNote toTextNote(NoteMetadata metadata) {
        TextNote textNote = new TextNote(getId());
        textNote.setMetadata(metadata);
        textNote.setText(new String(getBytes()));
        return textNote;
    }

    TextNoteEntry(TextNote textNote) {
        super(textNote.getId(), textNote.getText().getBytes());
    }
}
