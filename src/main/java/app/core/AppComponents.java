/*
 * Process-wide service locator: getInstance creates one instance, which keeps the application
 * context. Most getters are synchronized on it, build their service on first call and return that
 * object afterwards. Services obtain their dependencies through other getters, so asking for the
 * ad service also creates the config source and HTTP client it needs. getBackupManager,
 * getSettings and getFeatureFlags instead return a new object on each call. One in-memory
 * LogBuffer is created with the instance and handed to every service as its logger.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.backup.CloudBackupService;
import com.quanedex.notepat.db.AppDatabase;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.privacy.DataDeletionClient;

import app.analytics.MapTracker;
import app.analytics.logging.LoggingTracker;
import app.categories.CategoryRepository;
import app.config.CompositeConfigSource;
import app.config.ConfigSource;
import app.inapp.InAppMessageManager;
import app.input.InputMethodHelper;
import app.security.BiometricAuth;
import app.storage.ops.DriveBackupService;
import app.support.AppUtils;

import logging.LogBuffer;
import logging.Logger2;

import net.HttpClient;

import java.net.MalformedURLException;

/**
 * The app's service locator: each service is created once per process, on first use, from the
 * application context.
 */
public class AppComponents {

    /**
     * Assigned once, under the class lock in getInstance.
     */
    private static AppComponents instance;

    private final Context context;
    /**
     * Created with the instance; getDataCache and getLogger both return this same buffer.
     */
    private final Logger2 dataCache = new LogBuffer(2000);
    private AppDatabase database;
    private NoteRepository2 notesController;
    private CategoryRepository categoryRepository;
    private ConfigSource config;
    private AdService adService;
    private LoggingTracker tracker;
    private CloudBackupService cloudBackupService;
    private InAppMessageManager inAppMessageManager;
    private HttpClient httpClient;
    private InputMethodHelper inputMethodHelper;
    private BiometricAuth biometricAuth;
    private DataDeletionClient dataDeletionClient;

    private AppComponents(Context context) {
        // Keeping only the application context means an Activity passed in is not held for the
        // life of the process.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static synchronized AppComponents getInstance(Context context) {
        if (instance == null) {
            instance = new AppComponents(context);
        }
        return instance;
    }

    /** The in-memory app log. */
    public Logger2 getDataCache() {
        return dataCache;
    }

    public Logger2 getLogger() {
        return dataCache;
    }

    /**
     * Not cached; every caller asks PreferenceManager for the default preferences again.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Built once as app.db; the three migrations let Room upgrade an installed schema step by
     * step, from version 1 up to 4.
     */
    private synchronized AppDatabase getDatabase() {
        if (database == null) {
            database = Room.databaseBuilder(context, AppDatabase.class, "app.db")
                    .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4)
                    .build();
        }
        return database;
    }

    /** The category store (note categories and their links to notes). */
    public synchronized CategoryRepository getCategoryRepository() {
        if (categoryRepository == null) {
            // The repository is given the category DAO, the default preferences and the shared log
            // buffer.
            categoryRepository = new CategoryRepository(getDatabase().getCategoryDao(), getPreferences(), dataCache);
        }
        return categoryRepository;
    }

    public synchronized NoteRepository2 getNotesController() {
        if (notesController == null) {
            // Needs the category repository, so that one is created first; the synchronized calls
            // nest because the lock is reentrant.
            notesController = new NoteRepository2(context, getCategoryRepository(), dataCache);
        }
        return notesController;
    }

    public synchronized ConfigSource getAdConfig() {
        if (config == null) {
            try {
                // A failing constructor leaves config null, so the next call tries again; the
                // checked MalformedURLException is rethrown unchecked.
                config = new CompositeConfigSource(context, getHttpClient(), dataCache);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }

    public synchronized AdService getAdService() {
        if (adService == null) {
            adService = new AdService(context, getAdConfig(), dataCache);
        }
        return adService;
    }

    /** The analytics tracker, which also writes each event to the app log. */
    public synchronized LoggingTracker getTracker() {
        if (tracker == null) {
            tracker = new LoggingTracker(new MapTracker(), dataCache);
        }
        return tracker;
    }

    /**
     * Same object as getTracker, not a separate reporter.
     */
    public LoggingTracker getErrorReporter() {
        return getTracker();
    }

    public synchronized CloudBackupService getCloudBackupService() {
        if (cloudBackupService == null) {
            // The cloud backup service is implemented by DriveBackupService.
            cloudBackupService = new DriveBackupService(dataCache);
        }
        return cloudBackupService;
    }

    public synchronized InAppMessageManager getInAppMessageManager() {
        if (inAppMessageManager == null) {
            // Built from the ad config, the default preferences, the app resources, the log buffer
            // and the database's in-app message DAO.
            inAppMessageManager = new InAppMessageManager(getAdConfig(), getPreferences(), context.getResources(), dataCache,
                    getDatabase().getInAppMessageDao());
        }
        return inAppMessageManager;
    }

    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    public synchronized InputMethodHelper getInputMethodHelper() {
        if (inputMethodHelper == null) {
            inputMethodHelper = new InputMethodHelper();
        }
        return inputMethodHelper;
    }

    public synchronized BiometricAuth getBiometricAuth() {
        if (biometricAuth == null) {
            biometricAuth = new BiometricAuth();
        }
        return biometricAuth;
    }

    /** The internal backup copy, written by BackupCopyWorker. */
    public backups.BackupManager getBackupManager() {
        // A new BackupManager is made on each call, not cached.
        return new backups.BackupManager(context, dataCache);
    }

    public synchronized DataDeletionClient getDataDeletionClient(Context context) {
        if (dataDeletionClient == null) {
            // fid: this installation's id at the app's backend (the web config client id);
            // aid: the Android id of this app on this device.
            dataDeletionClient = new DataDeletionClient(getHttpClient(),
                    () -> ((CompositeConfigSource) getAdConfig()).getClientId(),
                    () -> android.provider.Settings.Secure.getString(this.context.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID),
                    dataCache);
        }
        return dataDeletionClient;
    }

    public Settings getSettings() {
        // Inner class, so each Settings reads through this instance's application context.
        return new Settings();
    }

    public FeatureFlags getFeatureFlags() {
        // Static and stateless, so the context is passed to each check instead.
        return new FeatureFlags();
    }

    /** Settings read by the application itself. */
    public class Settings {
        public boolean isBackupEnabled() {
            return AppUtils.PrefUtils.isSettingsBackupEnabled(context);
        }
    }

    /** Whether features that go online may run now: true while a network is connected. */
    public static class FeatureFlags {
        public boolean isEnabled(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service or no active network both give false.
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        }
    }
}
