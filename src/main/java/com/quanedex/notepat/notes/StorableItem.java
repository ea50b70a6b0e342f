package com.quanedex.notepat.notes;

/**
 * A stored note item: its body (Note), its listing summary (NoteSummary) and the metadata the
 * index keeps for it.
 */
public interface StorableItem extends Note, NoteSummary {
    void setItemMetadata(NoteMetadata metadata);

    void setItemId(Object id);

    NoteMetadata getMetadata();
}
