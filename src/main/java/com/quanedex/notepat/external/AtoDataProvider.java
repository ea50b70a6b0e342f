/*
 * Serves two read-only files to other apps through a content provider: a notes backup and a
 * plain-text diagnostics report, each written into the cache directory when it is requested.
 * openFile reads an allowed-package list from remote config and checks the calling package against
 * it. Only an allowed caller reaches resolveFileForUri, which uses the URI matcher code to build
 * the right file. For the backup, a set app lock requires a hashed password in the query parameter
 * "p"; without a match, a placeholder is written under the same name instead. Any failure along
 * the way is logged and ends as FileNotFoundException.
 */
package com.quanedex.notepat.external;

import logging.Logger2;

import app.config.ConfigSource;
import app.core.AppComponents;
import app.diagnostics.DiagnosticsLog;
import app.diagnostics.DiagnosticsReport;
import app.security.AppLockPrefs;
import app.storage.ops.BackupCopy;
import app.storage.ops.BinaryStore;
import app.storage.ops.ChecklistStore;
import app.storage.ops.JsonNoteStore;
import app.storage.ops.NoteStore;
import app.storage.ops.TextNoteStore;
import app.support.AppUtils;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.quanedex.notepat.NotepatApplication;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtoDataProvider extends ContentProvider {

    /**
     * The authority here must equal the one registered with the matcher below, or no path matches.
     */
    public static final Uri contentUri = Uri.parse("content://com.quanedex.notepat.AtoDataProvider");
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 1 is the backup and code 2 the diagnostics report; resolveFileForUri and getType
        // switch on these same numbers, so all three places must stay in step.
        uriMatcher.addURI("com.quanedex.notepat.AtoDataProvider", "bkpCp4Prov.nf1", 1);
        uriMatcher.addURI("com.quanedex.notepat.AtoDataProvider", "diagInfo4Prov.txt", 2);
    }

    /**
     * Recreates the cache file, then points all five stores of the BackupCopy at that single file
     * URI so they write into one target. Its other inputs are the metadata store, the app.db
     * database path, the category repository and the storage. The outcome and duration of the
     * backup Completable are only logged, and the file is returned once subscribe returns.
     */
    private File createBackup(NoteRepository2 notesController, ContentResolver contentResolver, final Logger2 log) throws IOException {
        File targetFile = new File(getContext().getCacheDir() + File.separator + "bkpCp4Prov.nf1");
        // Deleting first keeps bytes from an earlier request out of the new file.
        if(targetFile.exists()){
            targetFile.delete();
        }
        targetFile.createNewFile();

        Uri targetUri = Uri.fromFile(targetFile);
        BackupCopy backup = new BackupCopy(
                notesController.getMetadataStore(),
                new TextNoteStore(contentResolver, targetUri, log),
                new NoteStore(contentResolver, targetUri, log),
                new JsonNoteStore(contentResolver, targetUri, log),
                new ChecklistStore(contentResolver, targetUri, log),
                new BinaryStore(contentResolver, targetUri, log),
                getContext().getDatabasePath("app.db"),
                AppComponents.getInstance(getContext()).getCategoryRepository(),
                notesController.getStorage(),
                log);

        final long startTime = System.currentTimeMillis();
        // The logged duration is end minus start, e.g. start 1000 and end 1250 logs "250 ms".
        backup.createBackup().subscribe(
                () -> {
                    final long endTime = System.currentTimeMillis();
                    log.log("[AtDaPr] crBaCoFi bkp saved, " + (endTime - startTime) + " ms");
                },
                err -> log.log("[AtDaPr] crBaCoFi err, " + err)
        );
        return targetFile;
    }

    /**
     * Renders every section in DiagnosticsLog.sections into one string and copies its bytes
     * through the content resolver into diagInfo4Prov.txt in the cache directory.
     */
    private File writeDiagInfoFile(Logger2 log) throws IOException {
        DiagnosticsReport.ReportContext ctx = new DiagnosticsReport.ReportContext(
                getContext(),
                (NotepatApplication) getContext().getApplicationContext(),
                false
        );
        String report = DiagnosticsLog.renderAll(ctx, DiagnosticsLog.sections);
        File tmpFile = new File(getContext().getCacheDir() + File.separator + "diagInfo4Prov.txt");
        if (!tmpFile.exists()) {
            tmpFile.createNewFile();
        }
        final long bytesWritten = 0;
        // Both streams are closed even if the copy throws; the IOException then reaches the catch
        // in openFile.
        try (
                ByteArrayInputStream in = new ByteArrayInputStream(report.getBytes());
                java.io.OutputStream out = getContext().getContentResolver().openOutputStream(Uri.fromFile(tmpFile));
        ) {
            AppUtils.copyStream(in, out);
        }
        log.log("[AtDaPr] crDiInFi copied=" + bytesWritten);
        return tmpFile;
    }

    /**
     * Used when the password check fails, so the caller still receives a file at the backup path,
     * holding only a few fixed UTF-8 bytes instead of backup data.
     */
    private File writeBackupPlaceholder() throws StorageException {
        File targetFile = new File(getContext().getCacheDir() + File.separator + "bkpCp4Prov.nf1");
        AppUtils.writeBytes("🔒".getBytes(StandardCharsets.UTF_8), targetFile);
        return targetFile;
    }

    /**
     * Reads package names from the JSON array under "p". A null object or a missing key gives an
     * empty set, so no caller is allowed. Example: {"p":["a.b","c.d","a.b"]} gives {a.b, c.d}. A
     * "p" that is not an array throws JSONException.
     */
    static Set parseAllowedPackages(JSONObject json) throws JSONException {
        Set<String> whitelistedApps = new HashSet<>();
        if (json != null && json.has("p")) {
            JSONArray pkgNames = json.getJSONArray("p");
            for (int i = 0; i < pkgNames.length(); i++) {
                whitelistedApps.add(pkgNames.getString(i));
            }
        }
        return whitelistedApps;
    }

    /**
     * With the lock off the backup is always built. With it on, the "p" query value goes to
     * checkHashedPassword, and a missing parameter or a mismatch leads to the placeholder file.
     */
    private File prepareBackup(AppLockPrefs lockPrefs, Uri uri, Context applicationContext, Logger2 log) throws IOException, NoSuchAlgorithmException {
        // backup only when app is not locked
        boolean canBeLocked = lockPrefs.isLocked();
        boolean shallCreateBackup = false;
        if (canBeLocked) {
            // calling app is expected to send hashed password as param
            Set<String> urlParamNames = uri.getQueryParameterNames();
            if (urlParamNames.contains("p") && canBeLocked) {
                String lockPass = uri.getQueryParameter("p");
                shallCreateBackup = lockPrefs.checkHashedPassword(lockPass);
            }
        } else {
            shallCreateBackup = true;
        }
        if(shallCreateBackup){
            ContentResolver contentResolver = applicationContext.getContentResolver();
            AppComponents appComponents = AppComponents.getInstance(applicationContext);
            return createBackup(appComponents.getNotesController(), contentResolver, log);
        }else{
            return writeBackupPlaceholder();
        }
    }

    /**
     * Unmatched paths throw FileNotFoundException with the query stripped from the message, which
     * keeps any "p" value out of it.
     */
    private File resolveFileForUri(Uri uri, AppLockPrefs lockPrefs, Context applicationContext, Logger2 log) throws IOException, NoSuchAlgorithmException {
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case 2:
                File tmpFile = writeDiagInfoFile(log);
                return tmpFile;
            case 1:
                return prepareBackup(lockPrefs, uri, applicationContext, log);
            default:
                throw new FileNotFoundException("Unsupported URI: " + uri.buildUpon().clearQuery().build());
        }
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Uses the same match codes as the matcher; any other URI throws IllegalArgumentException
     * instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case 2:
                return "text/plain";
            case 1:
                return "application/zip";
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * A caller outside the allowed list, a missing config, or any exception while building the
     * file leaves file null, which surfaces as FileNotFoundException. The descriptor is always
     * opened read-only, whatever mode was asked for.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final Context applicationContext = getContext();
        final AppComponents appComponents = AppComponents.getInstance(applicationContext);
        final Logger2 log = appComponents.getDataCache();
        File file = null;
        try {
            final ConfigSource config = appComponents.getAdConfig();
            final AppLockPrefs lockPrefs = new AppLockPrefs(applicationContext);
            // Starts empty, so without the config parameter contains() is false for every caller.
            Set<String> whitelistedApps = new HashSet<>();
            if (config.hasParam(AppConfigParam.ATO_DATA_PROVIDER_CFG)) {
                final JSONObject json = config.getJson(AppConfigParam.ATO_DATA_PROVIDER_CFG);
                whitelistedApps = parseAllowedPackages(json);
            }
            // The allow check is an exact string match of the calling package name.
            final String callingPkg = getCallingPackage();
            final boolean isWhitelisted = whitelistedApps.contains(callingPkg);
            // The logged URI has its query cleared, so a password parameter does not reach the
            // log.
            final String params = String.format("[AtDaPr] opFi callPkg:%s allowed:(%s) ok:%b uri:%s mode:%s", callingPkg, TextUtils.join(";", whitelistedApps), isWhitelisted,  uri.buildUpon().clearQuery().build(), mode);
            log.log(params);
            if (isWhitelisted) {
                file = resolveFileForUri(uri, lockPrefs, applicationContext, log);
            }
        }catch (Exception e){
            log.log("[AtDaPr] opFi, " + e);
        }
        log.log("[AtDaPr] opFi, file: " + file);
        if(file == null){
            throw new FileNotFoundException("No file for " + uri);
        }
        // Checked separately so the message names the cache path when the file is absent.
        if(!file.exists()){
            throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
                        String arg4) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Nothing to set up; openFile looks up its dependencies on each call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

}
