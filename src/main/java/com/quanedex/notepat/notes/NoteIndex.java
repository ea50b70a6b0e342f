/*
 * Keeps the metadata of notes in a map keyed by note id and persists it as a JSON object holding a
 * "notes" array, either as JSON or as the bytes of its string. The loaders rebuild an index from
 * that JSON or those bytes, reading each entry with the NoteMetadata deserializer. findMetadata
 * hands out copies, and puts store a copy stamped with a metadata edit time, so later edits to
 * either side stay separate until written back. The Object-typed MetadataStore methods cast their
 * arguments and forward to the typed ones.
 */
package com.quanedex.notepat.notes;

import app.storage.BinaryStorable;
import app.storage.JsonStorable;
import app.storage.ValueSupplier;
import app.json.JsonConverter;
import app.storage.StorageSerializer;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteIndex implements JsonStorable, MetadataStore, ValueSupplier<NoteIndex>, BinaryStorable {

    /**
     * This is the constructor's map itself, not a copy, so changes made through either the
     * caller's reference or this index are visible to both.
     */
    private final Map<String, NoteMetadata> notesById;
    private String storeId;

    public NoteIndex(String indexId, Map<String, NoteMetadata> notesById) {
        this.notesById = notesById;
        this.storeId = indexId;
    }

    /**
     * Returns a converter that loads a {@link NoteIndex} from a {@link JSONObject}.
     * @param indexName name of index
     * @return converter producing a {@link NoteIndex} deserialized from a given object
     */
    public static JsonConverter jsonLoader(String indexName) {
        return input -> {
            final JSONObject jsonObject = (JSONObject) input;
            // A JSON object without a "notes" key gets an empty array, so it loads as an empty
            // index instead of failing; the input object itself is modified.
            if (!jsonObject.has("notes")) {
                try {
                    jsonObject.put("notes", new JSONArray());
                } catch (JSONException exc) {
                    throw new StorageException(StorageExceptionType.JsonException,
                            "[NotesMetadata] Error while deserializing: " + jsonObject.toString());
                }
            }
            final JsonConverter nmDeserializer = NoteMetadata.deserializer();
            final Map<String, NoteMetadata> notesById = new HashMap<>();
            try {
                final JSONArray metaArr = jsonObject.getJSONArray("notes");
                for (int i = 0; i < metaArr.length(); i++) {
                    final NoteMetadata meta = (NoteMetadata) nmDeserializer.convert(metaArr.getJSONObject(i));
                    // Entries are keyed by each metadata's own noteId, so when two entries share
                    // an id, the later one in the array wins.
                    notesById.put(meta.getId(), meta);
                }
            } catch (JSONException e) {
                throw new StorageException(StorageExceptionType.JsonException, e);
            }
            // The id comes from the loader argument because toJson writes only the notes array and
            // no id.
            return new NoteIndex(indexName, notesById);
        };
    }

    public static JsonConverter bytesLoader(String indexId) {
        return bytes -> {
            try {
                // Expects a Byte[], unboxes it, and decodes it with the platform default charset
                // before reusing the JSON loader.
                byte[] byteArr = StorageSerializer.unboxBytes((Byte[]) bytes);
                JSONObject jsonObj = new JSONObject(new String(byteArr));
                return jsonLoader(indexId).convert(jsonObj);
            } catch (JSONException e) {
                throw new StorageException(StorageExceptionType.JsonException, e);
            }
        };
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONArray jsonArr = new JSONArray();
        // The array follows the map's iteration order; the loaders use a HashMap, so entry order
        // is not kept across a save and load.
        for (final NoteMetadata nMeta : notesById.values()) {
            jsonArr.put(nMeta.toJson());
        }
        return new JSONObject().put("notes", jsonArr);
    }

    @Override
    public byte[] getBytes() throws StorageException {
        try {
            // Encodes with the platform default charset, which matches the decoding in
            // bytesLoader.
            return toJson().toString().getBytes();
        } catch (JSONException e) {
            throw new StorageException(StorageExceptionType.JsonException);
        }
    }

    @Override
    public String getId() {
        return storeId;
    }

    public void setStoreId(String id) {
        storeId = id;
    }

    public NoteMetadata newMetadata(String noteId) {
        final Date now = new Date();
        // Fresh metadata uses the note id as both title and file, is not deleted, and has an empty
        // preview and null color and cursor; the current time fills the metadata stamp and both
        // dates.
        return new NoteMetadata(noteId, noteId, noteId, false, System.currentTimeMillis(),
                now, now, "", null, null);
    }

    public NoteMetadata metadataFromItem(NoteSummary noteSummary) {
        String textPrvw = null;
        Integer color = null;
        Integer cp = null;
        // Only a TextNote supplies a preview (its first checklist item or its text, cut to 50
        // characters), a color and a highlight; other summaries leave all three null.
        if (noteSummary instanceof TextNote) {
            final TextNote note = (TextNote) noteSummary;
            String textPreview = NoteMetadata.textOf(note);
            textPrvw = NoteMetadata.truncate(textPreview, 50);
            color = note.getColor();
            cp = note.getHighlight();
        }
        return new NoteMetadata((String) noteSummary.getId(), noteSummary.getTitle(),
                (String) noteSummary.getId(), false, System.currentTimeMillis(),
                noteSummary.getCreationTime(), noteSummary.getLastEditTime(),
                textPrvw, color, cp);
    }

    public NoteMetadata findMetadata(String noteId) {
        if (notesById.containsKey(noteId)) {
            // Returns a copy, so the caller's changes reach the index only when written back with
            // a put; an unknown id gives null.
            return notesById.get(noteId).copy();
        } else return null;
    }

    public void putNow(String noteId, NoteMetadata noteMetadata) {
        putAt(noteId, noteMetadata, System.currentTimeMillis());
    }

    public void putAt(String noteId, NoteMetadata noteMetadata, long timestamp) {
        // The timestamp is set on the copy, so the caller's object keeps its old
        // metaEditTimestamp.
        NoteMetadata deepCopy = noteMetadata.copy();
        deepCopy.setMetaEditTimestamp(timestamp);
        notesById.put(noteId, deepCopy);
    }

    @Override
    public Object getMetadata(Object noteId) {
        return findMetadata((String) noteId);
    }

    @Override
    public Object createMetadata(Object noteId) {
        return newMetadata((String) noteId);
    }

    @Override
    public Collection getAll() {
        // The new list can be changed without touching the map, but its elements are the stored
        // instances, not copies.
        return new ArrayList<>(notesById.values());
    }

    @Override
    public Object metadataFrom(Object item) {
        return metadataFromItem((NoteSummary) item);
    }

    @Override
    public void setId(Object id) {
        setStoreId((String) id);
    }

    @Override
    public void putMetadata(Object noteId, Object meta) {
        putNow((String) noteId, (NoteMetadata) meta);
    }

    @Override
    public NoteIndex copy() {
        try {
            JsonConverter loader = bytesLoader(storeId);
            return (NoteIndex) loader.convert(StorageSerializer.toByteObjects(getBytes()));
        } catch (StorageException e) {
            e.printStackTrace();
        }
        return null;
    }
}
