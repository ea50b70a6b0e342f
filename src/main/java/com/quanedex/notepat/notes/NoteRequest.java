/*
 * Identifies one request to open a note: a random request id paired with the note id, an edit-mode
 * flag and an optional search query. Requests travel through Bundles under fixed keys. They also
 * travel as string keys of the form noteId_requestId, which NoteRepository uses to name working
 * copies.
 */
package com.quanedex.notepat.notes;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

public class NoteRequest {

    /**
     * Random per request, so two openings of the same note produce different keys and separate
     * working copies.
     */
    final String requestId;
    public final String noteId;
    public final boolean editMode;
    public String searchQuery;

    private NoteRequest(String requestId, String noteId, boolean editMode) {
        this.requestId = requestId;
        this.noteId = noteId;
        this.editMode = editMode;
    }

    public NoteRequest(String noteId) {
        this(UUID.randomUUID().toString(), noteId, false);
    }

    public NoteRequest(String noteId, boolean editMode) {
        this(UUID.randomUUID().toString(), noteId, editMode);
    }

    /**
     * Splits at underscores, taking the first part as the note id and the second as the request
     * id. For example, "n1_r2" gives noteId "n1" and requestId "r2". Edit mode and the search
     * query are not part of the key, so they come back as false and null.
     */
    static NoteRequest fromKey(String key) {
        String[] parts = key.split("_");
        return new NoteRequest(parts[1], parts[0], false);
    }

    /**
     * Returns null unless both ids are present in the bundle. A missing edit-mode entry reads as
     * false.
     */
    public static NoteRequest fromBundle(Bundle bundle) {
        NoteRequest host = null;
        if (bundle != null
                && bundle.containsKey("noteId")
                && bundle.containsKey("noteReqId")) {
            host = new NoteRequest(bundle.getString("noteReqId"),
                    bundle.getString("noteId"),
                    bundle.getBoolean("frcEdMd"));
            if (bundle.containsKey("srchQuery")) {
                host.searchQuery = bundle.getString("srchQuery");
            }
        }
        return host;
    }

    public static String toKey(NoteRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.noteId);
        sb.append("_");
        sb.append(request.requestId);
        return sb.toString();
    }

    /**
     * Rewrites the request bundle with the search query set to null, so a later fromBundle on the
     * same intent yields no search query.
     */
    public static void stripSearchFromIntent(Intent intent) {
        //strip search query from this noteid+reqId
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getBundleExtra("txtNoteOpenReqBundle");
            NoteRequest request = NoteRequest.fromBundle(bundle);
            if (request != null && request.hasSearchQuery()) {
                request.searchQuery = null;
                request.writeToBundle(bundle);
                intent.putExtra("txtNoteOpenReqBundle", bundle);
            }
        }
    }

    public Bundle writeToBundle(final Bundle dst) {
        if (dst != null) {
            dst.putString("noteReqId", requestId);
            dst.putString("noteId", noteId);
            dst.putBoolean("frcEdMd", editMode);
            dst.putString("srchQuery", searchQuery);
        }
        return dst;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (this.getClass() != o.getClass()) return false;
        final NoteRequest other = (NoteRequest) o;
        return Objects.equals(this.requestId, other.requestId)
                && Objects.equals(this.noteId, other.noteId)
                && Boolean.valueOf(this.editMode).equals(other.editMode)
                && Objects.equals(this.searchQuery, other.searchQuery);
    }

    /**
     * Only the two ids feed the hash. This stays consistent with equals, because equal objects
     * always share those ids.
     */
    @Override
    public int hashCode() {
        return Objects.hash(requestId, noteId);
    }

    public boolean hasSearchQuery() {
        return !TextUtils.isEmpty(searchQuery);
    }

    @Override
    public String toString() {
        return String.format("TeNoOpRe id=%s noteId=%s", requestId, noteId);
    }
}
