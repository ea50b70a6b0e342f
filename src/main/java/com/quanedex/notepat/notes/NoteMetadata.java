/*
 * Holds one note's index entry: its id, title, file, deleted flag, metadata edit time, creation
 * and last edit dates, a short text preview, color and cursor position. It converts each entry to
 * and from JSON using the short key names in JsonKey. The deserializer needs only the id and the
 * deleted flag and fills defaults for everything else. toJson and the deserializer together
 * implement copy as a JSON round-trip. textOf picks the text a preview is made from, and truncate
 * shortens it, marking cut text and newlines with an ellipsis.
 */
package com.quanedex.notepat.notes;

import app.notes.batch.JsonConvertible;
import app.storage.ValueSupplier;
import app.json.JsonConverter;

import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.notes.checklist.ChecklistItem;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteMetadata implements JsonConvertible, Deletable, ValueSupplier<NoteMetadata> {

    /**
     * These key strings are the stored field names, so renaming one leaves that field unread in
     * entries written earlier.
     */
    public enum JsonKey {
        NOTE_ID("noteId"),
        TITLE("title"),
        FILE("file"),
        IS_DELETED("isDeleted"),
        META_EDIT_TIMESTAMP("metaTimestamp"),
        CREATION_DATE("creationDate"),
        LAST_EDIT_DATE("lastEditDate"),
        TEXT_PREVIEW("txtPrvw"),
        NOTE_COLOR("col"),
        CURSOR_POSITION("cp");

        private final String jsonKey;

        JsonKey(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    private String noteId;
    private String title;
    private String file;
    private boolean deleted;
    private long metaEditTimestamp; // meta last edit timestamp, millis since epoch
    private Date creationDate;
    private Date lastEditDate;
    /**
     * It holds at most 50 characters plus one ellipsis when set through setTextPreview or built by
     * NoteIndex; the constructor does not enforce this limit.
     */
    private String textPreview;
    private Integer color;
    /**
     * Stored under "cp"; NoteIndex and NoteSaver fill it from the note's highlight value.
     */
    private Integer cursorPosition;

    /**
     * Values are stored as given, so unlike setTextPreview this constructor does not truncate the
     * preview.
     */
    NoteMetadata(final String noteId, final String title, final String file,
                 final boolean deleted, final long metaEditTimestamp,
                 final Date creationDate, final Date lastEditDate,
                 String textPreview, final Integer color, final Integer cursorPos)
    {
        this.noteId = noteId;
        this.title = title;
        this.file = file;
        this.deleted = deleted;
        this.metaEditTimestamp = metaEditTimestamp;
        this.creationDate = creationDate;
        this.lastEditDate = lastEditDate;
        this.textPreview = textPreview;
        this.color = color;
        this.cursorPosition = cursorPos;
    }

    static JsonConverter deserializer() {

        return input -> {
            final JSONObject jsonObject = (JSONObject) input;
            // Only noteId and isDeleted are mandatory; an entry missing either one makes the whole
            // index load fail with a StorageException.
            if (!jsonObject.has(JsonKey.NOTE_ID.getJsonKey()) ||
                !jsonObject.has(JsonKey.IS_DELETED.getJsonKey())) {
                throw new StorageException(StorageExceptionType.JsonException,
                        "Error while deserializing: " + jsonObject.toString());
            }

            try {
                final String noteId = jsonObject.getString(JsonKey.NOTE_ID.getJsonKey());
                // Missing fields get defaults: an empty title, the id as file, a timestamp of 0,
                // and the current time for both dates.
                final String title = jsonObject.optString(JsonKey.TITLE.getJsonKey(), "");
                final String file = jsonObject.optString(JsonKey.FILE.getJsonKey(), noteId);
                final boolean isDeleted = jsonObject.getBoolean(JsonKey.IS_DELETED.getJsonKey());
                final long metaTimestamp = jsonObject.optLong(JsonKey.META_EDIT_TIMESTAMP.getJsonKey(), 0L);
                final Date creationDate = new Date(jsonObject.optLong(
                        JsonKey.CREATION_DATE.getJsonKey(), new Date().getTime()));
                final Date lastEditDate = new Date(jsonObject.optLong(
                        JsonKey.LAST_EDIT_DATE.getJsonKey(), new Date().getTime()));
                // Absent preview, color and cursor stay null, which is distinct from an empty
                // string or 0.
                final String textPreview = jsonObject.has(JsonKey.TEXT_PREVIEW.getJsonKey()) ?
                        jsonObject.getString(JsonKey.TEXT_PREVIEW.getJsonKey()) : null;
                final Integer noteColor = jsonObject.has(JsonKey.NOTE_COLOR.getJsonKey()) ?
                        jsonObject.getInt(JsonKey.NOTE_COLOR.getJsonKey()) : null;
                final Integer cursorPosition = jsonObject.has(JsonKey.CURSOR_POSITION.getJsonKey()) ?
                        jsonObject.getInt(JsonKey.CURSOR_POSITION.getJsonKey()) : null;

                return new NoteMetadata(noteId, title, file, isDeleted, metaTimestamp,
                        creationDate, lastEditDate, textPreview, noteColor, cursorPosition);
            } catch (JSONException e) {
                throw new StorageException(StorageExceptionType.JsonException, e);
            }
        };
    }

    public static String truncate(String text, int length) {
        try {
            // A null or empty text gives "", and so does any exception, such as the one substring
            // throws for a negative length.
            if (text == null || text.isEmpty()) return "";
            else {
                // Trimming runs before newlines are replaced, so newlines at either end of the
                // kept part are dropped instead of becoming ellipses.
                String preview = text.substring(0, Math.min(text.length(), length)).trim();
                preview = preview.replace('\n', '\u2026'); //newline to unicode ellipsis char
                boolean endsWithEllipsis =
                        preview.length() > 0 && preview.charAt(preview.length()-1) == '\u2026';
                // An ellipsis is appended only when the text was cut and the preview does not
                // already end in one; for example, truncate("Buy milk\nand eggs", 10) keeps "Buy
                // milk\na" and returns "Buy milk…a…".
                return length < text.length() && !endsWithEllipsis ? preview + '\u2026' : preview;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the text of the first checklist item of the note, or the note's text
     * if it has no checklist items.
     */
    public static String textOf(TextNote note) {
        if (note != null) {
            Checklist checklist = note.getChecklist();
            // A note whose checklist has items shows only the first item's text; the cast requires
            // that item to be a ChecklistItem.
            if (checklist != null && checklist.getItems().size() > 0) {
                return ((ChecklistItem) checklist.getItems().get(0)).getText();
            } else {
                return note.getText();
            }
        }
        return "";
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setCursorPosition(Integer cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public void setNoteId(String id) {
        noteId = id;
    }

    public void setLastEditDate(Date lastEditDate) {
        this.lastEditDate = lastEditDate;
    }

    public void setMetaEditTimestamp(long metaEditTimestamp) {
        this.metaEditTimestamp = metaEditTimestamp;
    }

    public void setTextPreview(String textPreview) {
        // Truncating here caps the preview at 50 characters, and a null argument stores "" rather
        // than null.
        this.textPreview = truncate(textPreview, 50);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Both dates must be non-null here. org.json's put removes the key when given null, so a
        // null title, file, preview or color is left out of the output.
        final JSONObject jsonObject = new JSONObject()
            .put(JsonKey.NOTE_ID.getJsonKey(), getId())
            .put(JsonKey.TITLE.getJsonKey(), getTitle())
            .put(JsonKey.FILE.getJsonKey(), getFile())
            .put(JsonKey.IS_DELETED.getJsonKey(), isDeleted())
            .put(JsonKey.META_EDIT_TIMESTAMP.getJsonKey(), getMetaEditTimestamp())
            .put(JsonKey.CREATION_DATE.getJsonKey(), getCreationDate().getTime())
            .put(JsonKey.LAST_EDIT_DATE.getJsonKey(), getLastEditDate().getTime())
            .put(JsonKey.TEXT_PREVIEW.getJsonKey(), getTextPreview())
            .put(JsonKey.NOTE_COLOR.getJsonKey(), getColor());
            // The explicit null check for the cursor position ends with the same result as putting
            // null.
            if (getCursorPosition() != null) {
                jsonObject.put(JsonKey.CURSOR_POSITION.getJsonKey(), getCursorPosition());
            }
        return jsonObject;
    }

    @Override
    public void setDeleted(boolean yesNo) {
        deleted = yesNo;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setId(Object id) {
        setNoteId((String) id);
    }

    @Override
    public NoteMetadata copy() {
        try {
            JsonConverter loader = deserializer();
            JSONObject json = toJson();
            return (NoteMetadata) loader.convert(json);
        } catch (StorageException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Integer getColor() {
        return color;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Integer getCursorPosition() {
        return cursorPosition;
    }

    @Override
    public String toString() {
        try {
            // If toJson fails, the fallback text is returned instead of the exception propagating.
            return "[NoteMetadata]: " + toJson().toString();
        } catch (JSONException e) {
            return "[NoteMetadata]: toJsonObject()=null";
        }
    }

    public String getFile() {
        return file;
    }

    @Override
    public String getId() {
        return noteId;
    }

    public Date getLastEditDate() {
        return lastEditDate;
    }

    public long getMetaEditTimestamp() {
        return metaEditTimestamp;
    }

    public String getTextPreview() {
        return textPreview;
    }
}
