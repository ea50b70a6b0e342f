/*
 * Abstract handle over a document URI, created by fromSingleUri for one document or by fromTreeUri
 * for the root of a granted tree. Subclasses supply the name, the URI and file creation.
 */
package storage.document;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public abstract class DocumentFile {

    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public static DocumentFile fromSingleUri(Context context, Uri openUri) {
        return new SingleDocumentFile(null, context, openUri);
    }

    /**
     * Turns the tree URI into the document URI of the tree's root, so the result can act as a
     * parent for createFile.
     */
    public static DocumentFile fromTreeUri(Context context, Uri openUri) {
        return new TreeDocumentFile(null, context,
                DocumentsContract.buildDocumentUriUsingTree(openUri,
                        DocumentsContract.getTreeDocumentId(openUri)));
    }

    public abstract String getName();

    public abstract Uri getUri();

    public static boolean isDocumentUri(Context context, Uri openUri) {return DocumentsContract.isDocumentUri(context, openUri);}

}
