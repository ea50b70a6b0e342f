/*
 * Base for serializable notes whose title and timestamps come from an attached NoteMetadata when
 * there is one, and otherwise from the note's own fields. setMetadata attaches metadata only when
 * its id equals this note's id, and it copies the metadata's dates and title into the fields.
 * setTitle and setLastEditTime write to both places, so the values stay in step. Several interface
 * methods (setItemId, setId(Object), load, save, getBytes) simply delegate to these.
 */
package com.quanedex.notepat.notes;

import java.io.Serializable;
import java.util.Date;

import app.storage.StorageSerializer;

import com.quanedex.notepat.storage.StorageException;

public abstract class AbstractNote implements StorableItem, Serializable {

    /**
     * Fixed so that bytes written earlier still deserialize. Changing it makes Java
     * deserialization reject them.
     */
    private static final long serialVersionUID = 161654466L;

    protected String id = "";
    protected String title = "";
    private Date creationTime = new Date();
    private Date lastEditTime = new Date();
    /**
     * Java serialization skips this field, so a deserialized note has null metadata and falls back
     * to its fields until setMetadata is called.
     */
    private transient NoteMetadata metadata;

    AbstractNote() {
        // no op
    }

    /**
     * Date objects are shared with the source, not cloned, while metadata is duplicated through
     * copy().
     */
    AbstractNote(AbstractNote source) {
        id = source.id;
        title = source.title;
        creationTime = source.creationTime;
        lastEditTime = source.lastEditTime;
        if (source.metadata != null) {
            metadata = source.metadata.copy();
        }
    }

    @Override
    public void setItemMetadata(NoteMetadata item) {
        setMetadata(item);
    }

    @Override
    public byte[] toBytes() throws StorageException {
        return StorageSerializer.serialize(this);
    }

    @Override
    public byte[] getBytes() throws StorageException {
        return toBytes();
    }

    @Override
    public String getTitle() {
        return metadata != null ? metadata.getTitle() : title;
    }

    @Override
    public Date getLastEditTime() {
        return metadata != null ? metadata.getLastEditDate() : lastEditTime;
    }

    @Override
    public Date getCreationTime() {
        return metadata != null ? metadata.getCreationDate() : creationTime;
    }

    @Override
    public void setItemId(Object id) {
        // A non-String id throws ClassCastException.
        setId((String) id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public NoteMetadata getMetadata() {
        return metadata;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setId(Object id) {
        setId((String) id);
    }

    /** The metadata's edit timestamp (millis); without metadata, the last edit time. */
    @Override
    public long getTimestamp() {
        return metadata != null ? metadata.getMetaEditTimestamp() : lastEditTime.getTime();
    }

    @Override
    public Deletable load() {
        // Returns null when no metadata is attached.
        return metadata;
    }

    @Override
    public void save(Deletable note) {
        // A value that is not NoteMetadata throws ClassCastException. A value with a mismatched id
        // is silently ignored.
        setMetadata((NoteMetadata) note);
    }

    public void setLastEditTime(Date date) {
        if (metadata != null) {
            metadata.setLastEditDate(date);
        }
        lastEditTime = date;
    }

    public void setMetadata(NoteMetadata metadata) {
        // Metadata that is null, has a null id, or has a different id leaves the note unchanged.
        // For example, a note with id "a" ignores metadata with id "b".
        if (metadata != null && metadata.getId() != null && metadata.getId().equals(id)) {
            this.metadata = metadata;
            lastEditTime = metadata.getLastEditDate();
            creationTime = metadata.getCreationDate();
            title = metadata.getTitle();
        }
    }

    public void setTitle(String title) {
        if (metadata != null) {
            metadata.setTitle(title);
        }
        this.title = title;
    }
}
