/*
 * Stores and retrieves note metadata by note id through Object-typed methods, and can derive
 * metadata from an item or list all entries.
 */
package com.quanedex.notepat.notes;

import app.storage.Identifiable;

import java.util.Collection;

public interface MetadataStore extends Identifiable {

    Object getMetadata(Object noteId);

    Object createMetadata(Object noteId);

    Collection getAll();

    Object metadataFrom(Object item);

    void putMetadata(Object noteId, Object meta);
}
