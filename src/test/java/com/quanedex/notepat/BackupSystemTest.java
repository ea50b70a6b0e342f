/*
 * Drives the backup paths that run without the backup screen and reads what they produce. The
 * background test enqueues the unique backup work by stopping the main screen, then uses the
 * WorkManager test driver to meet the work's delay and constraints and opens the zip copy it
 * writes. The agent test records the paths that the system backup agent hands to a shadowed
 * FullBackup. The provider tests look up each provider's authority in the package manifest and
 * read through the content resolver, setting the calling package on the provider's shadow to act
 * as a chosen app.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.backup.BackupAgent;
import android.app.backup.FullBackup;
import android.app.backup.FullBackupDataOutput;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.config.TestConfig;
import app.security.AppLockPrefs;

import backups.BackupManager;

import com.quanedex.notepat.backup.CustomBackupAgent;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.settings.AppConfigParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Backup and restore outside the backup screen: the background backup copy, the system
 * backup agent, and the two content providers.
 */
public class BackupSystemTest extends AppTestCase {



    /**
     * Collects the name of every entry in the zip; the tests only check membership, so entry order
     * does not matter. The ZipFile is closed even when reading fails, and a file that is not a zip
     * throws an IOException here.
     */
    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(file.entries())) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /**
     * Finds the authority in the installed manifest by the provider's class name, so the tests
     * follow whatever authority the manifest declares; a provider not declared there fails the
     * test with an AssertionError.
     */
    private String authorityOf(Class<? extends ContentProvider> provider) throws Exception {
        for (ProviderInfo info : context().getPackageManager()
                .getPackageInfo(context().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            if (provider.getName().equals(info.name)) {
                return info.authority;
            }
        }
        throw new AssertionError(provider + " not in the manifest");
    }

    /**
     * The count assertion also guards the get(0): a missing work item fails as a count mismatch
     * rather than an index error.
     */
    private WorkInfo backupWork() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("notepad_intrnl_bkp").get();
        assertEquals(1, work.size());
        return work.get(0);
    }

    /** The constraints and the delay met, as the system would meet them; the work runs. */
    private WorkInfo run(WorkInfo work) throws Exception {
        // The test driver works on the test WorkManager that the calling test initialized; marking
        // the delay and constraints as met hands the work to its executor.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context());
        driver.setInitialDelayMet(work.getId());
        driver.setAllConstraintsMet(work.getId());
        // Polls because the worker may do its io on other threads. The future's checked exceptions
        // are rethrown as AssertionError, since a BooleanSupplier cannot throw them.
        waitFor("the work finished", () -> {
            try {
                return backupWork().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return backupWork();
    }

    /**
     * Runs two rounds. In the first, the stop enqueues work that succeeds and writes the copy. In
     * the second, the app returns to the front before the work runs, so running it finds it
     * already cancelled, and the note written meanwhile never reaches the copy.
     */
    @Test
    public void inTheBackgroundTheWorkerWritesTheBackupCopyButNotOnceTheAppIsInFront() throws Exception {
        // what the manifest's start-up provider does on a device
        Robolectric.setupContentProvider(InitializationProvider.class, "com.quanedex.notepat.androidx-startup");
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        ActivityController<MainActivity> main = startMain();
        TextNote kept = storeNote("Kept", "in the copy");

        // The process lifecycle reports the background only after the last activity stops and the
        // main looper moves on one second; that report is what enqueues the work.
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.SUCCEEDED, run(backupWork()).getState());
        // The copy holds each note under its id, plus the notes metadata json and the database;
        // these are the three kinds of entry checked below.
        File copy = BackupManager.getBackupCopyFile(context());
        List<String> names = entries(copy);
        assertTrue(names.toString(), names.contains(kept.getId()));
        assertTrue(names.toString(), names.contains("var/notes_meta_data.json"));
        assertTrue(names.toString(), names.contains("var/db/app.db"));

        // back in front (restarted, as the system does): a note written now does not reach the copy
        main.restart().resume();
        idle();
        TextNote later = storeNote("Later", "not copied");
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Taken while the app is in the background, so the handle names the work this stop
        // enqueued, even after the resume below cancels it.
        WorkInfo second = backupWork();
        main.restart().resume();
        idle();
        // run still marks the delay and constraints as met, but a cancelled item is already
        // finished. waitFor returns at once, and the copy keeps the first round's content.
        assertEquals(WorkInfo.State.CANCELLED, run(second).getState());
        assertFalse(entries(copy).contains(later.getId()));
    }

    /**
     * Stands in for the native tar writer Robolectric lacks: records the paths the agent hands over.
     * Under Robolectric the agent's walk does not see folders as folders, so it hands over each data
     * folder of the app whole rather than file by file.
     */
    @Implements(FullBackup.class)
    public static class RecordingFullBackup {
        /**
         * Static, because the shadowed method is static; the list outlives each call, so the test
         * clears it before every onFullBackup.
         */
        static final List<String> paths = new ArrayList<>();

        @Implementation
        protected static int backupToTar(String packageName, String domain, String linkdomain, String rootpath,
                                         String path, FullBackupDataOutput output) {
            // Returning 0 reports success to the agent without writing anything to the output.
            paths.add(path);
            return 0;
        }
    }

    /**
     * Reads the backup agent's class name from the installed application info and builds the agent
     * from that name, so the test depends on the manifest naming CustomBackupAgent.
     */
    @Test
    @Config(shadows = RecordingFullBackup.class)
    public void theSystemBackupAgentIsRegisteredAndBacksUpTheAppDataWhileItsPreferenceAllows() throws Exception {
        ApplicationInfo app = context().getPackageManager().getApplicationInfo(context().getPackageName(), 0);
        assertEquals(CustomBackupAgent.class.getName(), app.backupAgentName);
        BackupAgent agent = Robolectric.buildBackupAgent(Class.forName(app.backupAgentName).asSubclass(BackupAgent.class))
                .create().get();

        RecordingFullBackup.paths.clear();
        // Long.MAX_VALUE as the quota means no size limit stops the agent from handing paths over.
        agent.onFullBackup(new FullBackupDataOutput(Long.MAX_VALUE));
        // the files folder (notes, the internal backup copy) and the databases (app.db) of the app's
        // storage; under Robolectric that storage is the agent's credential-protected context
        android.content.Context storage = agent.createCredentialProtectedStorageContext();
        // Compared as canonical paths, so a link or a different spelling of the same folder still
        // matches the recorded path.
        assertTrue(RecordingFullBackup.paths.toString(),
                RecordingFullBackup.paths.contains(storage.getFilesDir().getCanonicalPath()));
        assertTrue(RecordingFullBackup.paths.toString(),
                RecordingFullBackup.paths.contains(storage.getDatabasePath("app.db").getParentFile().getCanonicalPath()));

        // turned off: nothing is handed over
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_key_drive_autobackup_enabled), false).commit();
        // commit() above writes the preference synchronously, so the agent's next call already
        // sees backups turned off.
        RecordingFullBackup.paths.clear();
        agent.onFullBackup(new FullBackupDataOutput(Long.MAX_VALUE));
        assertTrue(RecordingFullBackup.paths.toString(), RecordingFullBackup.paths.isEmpty());
    }

    @Test
    public void cachedFileProviderServesNamesAndDeletesCacheFilesAndRefusesOthers() throws Exception {
        startMain();
        ContentResolver resolver = context().getContentResolver();
        String authority = authorityOf(com.quanedex.notepat.utils.CachedFileProvider.class);
        // The path after the authority is taken as a file name in the cache folder, as the read of
        // getCacheDir()/report.txt below shows.
        Uri uri = Uri.parse("content://" + authority + "/report.txt");

        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write("shared text".getBytes(StandardCharsets.UTF_8));
        }
        File cached = new File(context().getCacheDir(), "report.txt");
        assertEquals("shared text", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("shared text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("report.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // 11 is the UTF-8 byte length of "shared text": six letters, one space, four letters.
            assertEquals(11, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // One deleted row means the file existed and was removed; the exists check confirms this
        // on disk.
        assertEquals(1, resolver.delete(uri, null, null));
        assertFalse(cached.exists());

        // a name that leads out of the cache folder is refused; the file there stays
        File outside = new File(context().getFilesDir(), "secret.txt");
        Files.write(outside.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        // Encoding keeps the slashes inside one path segment, so the provider receives
        // ../files/secret.txt as a single name that would resolve into the files folder.
        Uri escape = Uri.parse("content://" + authority + "/" + Uri.encode("../files/secret.txt"));
        try {
            resolver.openInputStream(escape).close();
            fail("a file outside the cache was served");
        } catch (FileNotFoundException expected) {
        }
        // A refused name gives a null cursor on query and 0 on delete, while opening it throws
        // FileNotFoundException.
        assertNull(resolver.query(escape, null, null, null, null));
        assertEquals(0, resolver.delete(escape, null, null));
        assertTrue(outside.exists());
    }

    /** Reads what the data provider hands the given calling app, copied as the caller would keep it. */
    private File readAs(String callingPackage, Uri uri) throws Exception {
        // The resolver reaches the provider registered for the URI's authority; setting the
        // calling package on its shadow decides which app the provider sees asking. The bytes are
        // copied to a temp file so that entries() can open them as a zip after the stream is
        // closed.
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage(callingPackage);
        File received = File.createTempFile("received", null);
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            Files.write(received.toPath(), in.readAllBytes());
        }
        return received;
    }

    /**
     * Builds the lowercase hex of the SHA-256 of the text's UTF-8 bytes, two digits per byte with
     * leading zeros, so the 32 bytes give 64 characters; the p query parameter below carries this
     * form.
     */
    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * With one package in the provider config, the backup and the report are served to that
     * package. Once the app lock is set, the backup holds only the lock symbol unless the request
     * carries the password hash, and any other caller or file name is refused.
     */
    @Test
    public void dataProviderServesBackupAndReportToWhitelistedAppsBehindTheAppLock() throws Exception {
        startMain();
        TextNote note = storeNote("For the partner", "text");
        // The p array of this JSON lists the packages the provider serves.
        TestConfig.set(context(), AppConfigParam.ATO_DATA_PROVIDER_CFG, "{\"p\":[\"com.partner.app\"]}");
        String authority = authorityOf(com.quanedex.notepat.external.AtoDataProvider.class);
        Uri backup = Uri.parse("content://" + authority + "/bkpCp4Prov.nf1");

        List<String> names = entries(readAs("com.partner.app", backup));
        assertTrue(names.toString(), names.contains(note.getId()));
        assertTrue(names.toString(), names.contains("var/db/app.db"));
        assertTrue(names.toString(), names.contains("var/notes_meta_data.json"));
        String report = new String(Files.readAllBytes(
                readAs("com.partner.app", Uri.parse("content://" + authority + "/diagInfo4Prov.txt")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(report, report.contains("App: 1.42.0 86"));

        // locked: only the caller that sends the password's hash gets the notes
        new AppLockPrefs(context()).setPassword("4321");
        // Without the hash the caller still receives a file, but it holds only the UTF-8 bytes of
        // the lock symbol instead of an archive.
        assertArrayEquals("🔒".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(readAs("com.partner.app", backup).toPath()));
        Uri withHash = backup.buildUpon().appendQueryParameter("p", sha256Hex("4321")).build();
        assertTrue(entries(readAs("com.partner.app", withHash)).contains(note.getId()));

        // another app, or a file the provider does not name, is refused
        for (Uri refused : new Uri[]{backup, Uri.parse("content://" + authority + "/other.txt")}) {
            try {
                readAs(refused == backup ? "com.other.app" : "com.partner.app", refused);
                fail("served " + refused);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
