/*
 * Keeps a note as its id plus the SpanJsonCodec markup bytes of its spanned text.
 */
package app.storage.ops;

import app.storage.AbstractStorable;
import app.storage.StorageSerializer;

import com.quanedex.notepat.notes.SpanJsonCodec;
import com.quanedex.notepat.notes.TextNote;

public class JsonNoteEntry extends AbstractStorable {

    public JsonNoteEntry(String key, Byte[] data) {
        super(key, StorageSerializer.unboxBytes(data));
    }

    JsonNoteEntry(TextNote textNote) {
        super(textNote.getId(), new SpanJsonCodec().toMarkup(textNote.toSpanned(null, null)).getBytes());
    }

    /**
     * Decodes with the platform default charset, the same one used when encoding.
     */
    String getJson() {
        return new String(getBytes());
    }
}
