/*
 * Wraps one standalone document URI that reports its URI and name but cannot create children.
 */
package storage.document;

import android.content.Context;
import android.net.Uri;

class SingleDocumentFile extends DocumentFile {

    private Context context;
    private Uri uri;

    SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    /**
     * Creating files is not supported in this mode
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        // Name lookup goes through DocumentsContractHelper with the stored context and URI.
        return DocumentsContractHelper.getName(context, uri);
    }

    public Uri getUri() {
        return uri;
    }

}
