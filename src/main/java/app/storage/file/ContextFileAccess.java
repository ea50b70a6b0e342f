/*
 * Resolves relative paths against the app's private files directory, creating any missing parent
 * directories when a File is requested, but not when only existence is checked.
 */
package app.storage.file;

import android.content.Context;

import java.io.File;

public class ContextFileAccess implements FileAccess {
    private Context context;

    public ContextFileAccess(Context context) {
        this.context = context;
    }

    @Override
    public File fileFor(String fullPath) {
        File file = new File(context.getFilesDir(), fullPath);
        // For a single-segment path such as "a", the parent is the files directory itself.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    @Override
    public boolean exists(String fullPath) {
        File file = new File(context.getFilesDir(), fullPath);
        return file.exists();
    }
}
