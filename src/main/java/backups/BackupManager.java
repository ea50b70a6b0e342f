package backups;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.core.AppComponents;
import app.storage.ops.BackupCopy;
import app.storage.ops.BinaryStore;
import app.storage.ops.ChecklistStore;
import app.storage.ops.JsonNoteStore;
import app.storage.ops.NoteStore;
import app.storage.ops.TextNoteStore;

import com.quanedex.notepat.notes.NoteRepository2;

import io.reactivex.Completable;

import java.io.File;
import java.io.IOException;

import logging.Logger2;

/**
 * Keeps the internal backup copy: one backup archive (the same form BackupActivity saves) in the
 * app's files folder, where the system backup agent also finds it.
 */
public class BackupManager {

    private static final String BACKUP_COPY_FOLDER = "bkpCp";
    private static final String BACKUP_COPY_NAME = "notepad_intrnl_bkp.nf1";

    private final Context context;
    private final Logger2 logger;

    public BackupManager(Context context, Logger2 logger) {
        this.context = context.getApplicationContext();
        this.logger = logger;
    }

    public static File getBackupCopyFile(Context context) {
        return new File(new File(context.getFilesDir(), BACKUP_COPY_FOLDER), BACKUP_COPY_NAME);
    }

    /**
     * Writes a new backup of all notes, their formatting and checklists, the note index and the
     * app database. The new archive is written beside the old copy and replaces it only once it is
     * complete, so a failed run leaves the previous copy in place.
     */
    public Completable createBackupCopy() {
        return Completable.defer(() -> {
            File target = getBackupCopyFile(context);
            File folder = target.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            File temp = new File(folder, BACKUP_COPY_NAME + ".tmp");
            if (temp.exists()) {
                temp.delete();
            }
            temp.createNewFile();

            Uri tempUri = Uri.fromFile(temp);
            ContentResolver resolver = context.getContentResolver();
            AppComponents components = AppComponents.getInstance(context);
            NoteRepository2 notesController = components.getNotesController();
            BackupCopy backup = new BackupCopy(
                    notesController.getMetadataStore(),
                    new TextNoteStore(resolver, tempUri, logger),
                    new NoteStore(resolver, tempUri, logger),
                    new JsonNoteStore(resolver, tempUri, logger),
                    new ChecklistStore(resolver, tempUri, logger),
                    new BinaryStore(resolver, tempUri, logger),
                    context.getDatabasePath("app.db"),
                    components.getCategoryRepository(),
                    notesController.getStorage(),
                    logger);
            return backup.createBackup()
                    .andThen(Completable.fromAction(() -> {
                        if (!temp.renameTo(target)) {
                            throw new IOException("cannot replace " + target);
                        }
                        logger.log("[BaMa] crBaCo, saved " + target.length() + " bytes");
                    }))
                    .doOnError(e -> temp.delete());
        });
    }
}
