/*
 * Serves the files of one folder through the documents contract, so code under test can pick,
 * create, read and write documents as it would with a documents app. install stores the folder in
 * a static field shared by every instance, and document ids are file names inside it, with the id
 * "root" meaning the folder itself. query answers one row per document, call creates uniquely
 * named files, and openFile opens or creates the file behind a Uri. install must run before any of
 * these, since they all resolve against that folder.
 */
package com.quanedex.notepat;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.content.ContentProvider;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-only document provider over one folder, as the system file picker hands documents to apps:
 * document Uris, a tree Uri for a picked folder, names and sizes, and a new document named
 * "name (1).txt" when "name.txt" exists (like the device's storage provider).
 */
public class TestDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.quanedex.notepat.test.documents";
    /**
     * Set by install and read by every instance; a later install replaces it for all of them.
     */
    private static File root;

    /** Registers the provider over the folder, as an installed documents app. */
    public static void install(android.content.Context context, File folder) {
        root = folder;
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.packageName = context.getPackageName();
        info.name = TestDocumentsProvider.class.getName();
        // Creates an instance attached under AUTHORITY, so the content resolver routes Uris with
        // that authority to it.
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info);
        info.applicationInfo = context.getApplicationInfo();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        // The package manager entry and the PROVIDER_INTERFACE filter let lookups for documents
        // providers find this one.
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new android.content.ComponentName(info.packageName, info.name),
                new android.content.IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** The Uri the picker returns for a file the user picked or named. */
    public static Uri documentUri(String name) {
        // The document id is the bare file name, so documentUri("a.txt") addresses the file a.txt
        // in the root folder.
        return DocumentsContract.buildDocumentUri(AUTHORITY, name);
    }

    /** The Uri the picker returns for the picked folder (the provider's root folder). */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String documentId) {
        // The id "root" maps to the folder itself, so a file literally named root cannot be
        // addressed.
        return "root".equals(documentId) ? root : new File(root, documentId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String documentId(Uri uri) {
        return DocumentsContract.getDocumentId(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = file(documentId(uri));
        // With no projection the cursor has id, name and size; any requested column it does not
        // know stays null. A missing file still gets a row, with size 0.
        String[] columns = projection != null ? projection
                : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (Document.COLUMN_DISPLAY_NAME.equals(columns[i])) {
                row[i] = f.getName();
            } else if (Document.COLUMN_SIZE.equals(columns[i])) {
                row[i] = f.length();
            } else if (Document.COLUMN_DOCUMENT_ID.equals(columns[i])) {
                row[i] = documentId(uri);
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /** DocumentsContract.createDocument: a new document in the folder, the name made unique. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only document creation is handled; any other method throws.
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String mimeType = extras.getString(Document.COLUMN_MIME_TYPE);
        String displayName = extras.getString(Document.COLUMN_DISPLAY_NAME);
        // The .txt suffix is added only to a text/plain name that lacks it: "notes" becomes
        // "notes.txt", while "notes" with another MIME type stays as it is.
        String base = displayName.endsWith(".txt") || !"text/plain".equals(mimeType)
                ? displayName : displayName + ".txt";
        String name = base;
        // Each try rebuilds the name from base, so suffixes never pile up: with notes.txt and
        // notes (1).txt present, the result is notes (2).txt. A name with no dot past its first
        // character gets the suffix at the end, so data becomes data (1).
        for (int n = 1; new File(root, name).exists(); n++) {
            int dot = base.lastIndexOf('.');
            name = dot > 0 ? base.substring(0, dot) + " (" + n + ")" + base.substring(dot) : base + " (" + n + ")";
        }
        try {
            // The file always goes into the root folder, whatever parent the caller passed; parent
            // only decides the form of the returned Uri.
            new File(root, name).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        // A tree parent yields a document Uri under that tree, as a picked-folder grant needs; any
        // other parent yields a plain document Uri.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(parent)
                ? DocumentsContract.buildDocumentUriUsingTree(parent, name) : documentUri(name));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(documentId(uri));
        // Any write mode, such as w, wt or rw, creates a missing file first; reading a missing
        // file fails in ParcelFileDescriptor.open with FileNotFoundException.
        if (mode.contains("w") && !f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, android.content.ContentValues values) {
        // Insert, delete and update change nothing and return null or 0.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
