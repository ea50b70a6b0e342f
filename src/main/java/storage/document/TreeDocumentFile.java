/*
 * Wraps a document inside a granted tree and can create new documents under it. Each new document
 * is returned as a child that keeps this instance as its parent.
 */
package storage.document;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class TreeDocumentFile extends DocumentFile {

    private Context context;
    private Uri uri;

    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    private static Uri createDocumentOrNull(Context context, Uri uri, String mimeType,
                                    String displayName) {
        // Any failure from the content resolver is swallowed and reported as null.
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when creation fails, otherwise a new TreeDocumentFile for the created URI.
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        Uri result = createDocumentOrNull(context, uri, mimeType, displayName);
        if (result != null) {
            return new TreeDocumentFile(this, context, result);
        }
        return null;
    }

    public String getName() {
        return DocumentsContractHelper.getName(context, uri);
    }

    public Uri getUri() {
        return uri;
    }

}
