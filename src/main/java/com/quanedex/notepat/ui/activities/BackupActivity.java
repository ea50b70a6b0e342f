/*
 * Lets the user save notes to a backup file, restore notes from one, and save or restore a single
 * backup in cloud storage. Each flow is an RxJava chain of dialogs and progress screens, and work
 * always runs on a fresh temporary cache Uri that is deleted when the chain ends. BackupCopy does
 * the packing: createBackup fills the temp file for saves and uploads, and restoreBackup reads it
 * for file and cloud restores. Subscriptions started by buttons and picker results go into a
 * shared list that onDestroy disposes. After a successful restore, a refresh flag is set and saved
 * across recreation, so the caller is always told that the notes list changed.
 */
package com.quanedex.notepat.ui.activities;

import app.notes.batch.AndroidZipStorage;
import base.BaseActivity;
import app.core.AppComponents;
import app.drivesync.GoogleSignInHelper;
import logging.Logger2;
import app.storage.ops.BackupCopy;
import app.storage.ops.BinaryStore;
import app.storage.ops.ChecklistStore;
import app.storage.ops.DriveBackupService;
import app.storage.ops.JsonNoteStore;
import app.storage.ops.NoteStore;
import app.storage.ops.TextNoteStore;
import app.support.AppUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.quanedex.notepat.backup.CloudBackupService;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.settings.AppFeatures;
import com.quanedex.notepat.synchronization.GoogleDriveSyncRemovedException;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;
import com.quanedex.notepat.utils.CachedFileProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class BackupActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell the open-file picker, the sign-in screen
     * and the create-file picker apart.
     */
    private static final int READ_REQUEST_CODE = 20001;
    private static final int SIGN_IN_REQUEST_CODE = 20006;
    private static final int CREATE_REQUEST_CODE = 20007;
    private Logger2 logger;
    private NoteRepository2 notesStore;
    private CloudBackupService cloudBackupService;
    /**
     * Becomes true once a restore finishes, and is saved in onSaveInstanceState so a recreated
     * screen still reports changed notes.
     */
    private boolean refreshNotesList;
    /**
     * Only Disposable values may be added here (see the adds after the cloud buttons and the file-picker
     * result), because onDestroy casts this raw collection to Iterable<Disposable> and would fail on any
     * other element type.
     */
    private final Collection disposables = new ArrayList<>();

    /**
     * Holds the answers from the restore dialog: confirmed comes from the OK or Cancel button, and
     * the two choices come from the multi-choice list, in the order the options are listed.
     */
    private static class DialogResult {
        boolean confirmed;
        boolean notesChoice;
        boolean settingsChoice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read before the layout is built, so a screen recreated after a restore sets
        // its "notes changed" result again at once.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("shouldRefreshNotesList")) {
                refreshNotesList = savedInstanceState.getBoolean("shouldRefreshNotesList", false);
            }
        }
        if (refreshNotesList) {
            setResultNotesChanged();
        }
        setContentView(R.layout.activity_backup);
        final Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        logger = AppComponents.getInstance(this).getDataCache();
        notesStore = AppComponents.getInstance(this).getNotesController();
        cloudBackupService = AppComponents.getInstance(this).getCloudBackupService();
        bindButtons();
        // Runs only after the three components are fetched, because refreshing the views writes to
        // the logger on failure.
        refreshAccountViews();
        final ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setTitle(R.string.drawer_menu_backup);
        // An intent can ask this screen to save to, or load from, a given Uri as soon as it opens,
        // without the user pressing a button.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Disposes every tracked subscription, so no dialog or progress screen callback reaches a
        // destroyed activity.
        super.onDestroy();
        //noinspection unchecked
        for (Disposable disposable : (Iterable<Disposable>) disposables) {
            disposeSafely(disposable);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("saveBkpFile")) {
            final Uri bkpFile = intent.getParcelableExtra("bkpFileUri");
            logger.log("[BaAc] exInAc sv " + bkpFile);
            // A save chain turns its own errors into a message dialog, so a bare subscribe() is
            // enough here.
            saveBackup(bkpFile).subscribe();
        } else if (intent.hasExtra("loadBkpFile")) {
            final Uri bkpFile = intent.getParcelableExtra("bkpFileUri");
            disposables.add(loadBackup(bkpFile));
        }
    }

    private void bindButtons() {
        // The sign-out and sync-disconnect buttons get listeners only when their features are on,
        // while the other buttons always get one.
        bindOpenFileButton(findViewById(R.id.button_restore));
        bindSaveButton(findViewById(R.id.button_save));
        if (AppFeatures.Feature.GOOGLE_SIGN_IN.isEnabled()) {
            bindSignOutButton(findViewById(R.id.disconnectAcc));
        }
        if (AppFeatures.Feature.SYNCHRONIZATION.isEnabled()) {
            bindSyncDisconnectButton(findViewById(R.id.disconnectSync));
        }
        bindHelpButton(findViewById(R.id.backup_help));
        bindCloudSaveButton(findViewById(R.id.saveToCloud));
        bindCloudLoadButton(findViewById(R.id.restoreFromCloud));
    }

    /**
     * Sets the account area from the feature flag and the sign-in helper's answer, then always
     * refreshes the last-saved label.
     */
    private void refreshAccountViews() {
        final View account = findViewById(R.id.account);
        // With synchronization off, the whole account block is hidden and no sign-in lookup is
        // made.
        if (!AppFeatures.Feature.SYNCHRONIZATION.isEnabled()) account.setVisibility(View.GONE);
        else {
            try {
                final TextView accName = findViewById(R.id.tv_acc_name);
                // When this returns true, the signed-in account's email fills the account line.
                // Otherwise the name is made INVISIBLE, which keeps its layout space, and the
                // disconnect text changes to the no-account message.
                if (GoogleSignInHelper.throwSyncRemoved(getApplicationContext())) {
                    final GoogleSignInAccount googleAcc = GoogleSignInHelper.getLastSignedInAccount(getApplicationContext());
                    String signedIn = String.format(getString(R.string.google_acc_msg2), googleAcc.getEmail());
                    accName.setVisibility(View.VISIBLE);
                    accName.setText(signedIn);
                    final TextView accMsg = findViewById(R.id.disconnectAcc);
                    accMsg.setText(getString(R.string.msg_account_disconnect_info));
                } else {
                    accName.setVisibility(View.INVISIBLE);
                    final TextView accMsg = findViewById(R.id.disconnectAcc);
                    accMsg.setText(getString(R.string.msg_no_google_acc));

                }
            } catch (Exception e) {
                logger.log("[BaAc] updViews, " + e);
            }
        }
        updateLastSavedLocation();
    }

    private void bindHelpButton(Button button) {
        button.setOnClickListener(v -> {
            final Intent intent = HelpActivity.buildIntent(this, "#q34", false);
            startActivity(intent);
        });
    }

    private void bindSignOutButton(Button button) {
        button.setOnClickListener(v -> {
            // signOutGoogleDrive always throws, so a click only logs the exception.
            try {
                signOutGoogleDrive();
            } catch (GoogleDriveSyncRemovedException e) {
                logger.log("[BaAc] seGoAcBuLi, " + e);
            }
        });
    }

    private void bindSyncDisconnectButton(Button button) {
        button.setOnClickListener(v -> {
            // As with sign-out, disconnectSync always throws and the click only logs it.
            try {
                disconnectSync();
            } catch (GoogleDriveSyncRemovedException e) {
                logger.log("[BaAc] seSyBuLi, " + e);
            }
        });
    }

    /**
     * Sends RESULT_OK with "notesListChanged" set to true so the calling screen knows to reload
     * its notes.
     */
    private void setResultNotesChanged() {
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("notesListChanged", true);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openSaveFilePicker() {
        // The suggested file name is built from the current note count and the code from
        // AppUtils.getMagicCode.
        final String backupFileName = BackupCopy.backupFileName(notesStore.getNoteCount(), AppUtils.getMagicCode());
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, backupFileName);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // If no app can handle document creation, a toast is shown and the screen closes.
        try {
            startActivityForResult(intent, CREATE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_apps, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void disconnectSync() throws GoogleDriveSyncRemovedException {
        throw new GoogleDriveSyncRemovedException();
    }

    private void signOutGoogleDrive() throws GoogleDriveSyncRemovedException {
        throw new GoogleDriveSyncRemovedException();
    }


    /**
     * Shows the stored "lastSavedBackupLocation" inside the formatted message, or clears the label
     * when no save has been recorded.
     */
    private void updateLastSavedLocation() {
        final TextView lastSaved = findViewById(R.id.last_saved);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.contains("lastSavedBackupLocation")) {
            lastSaved.setText(String.format(
                    getString(R.string.last_saved_msg),
                    prefs.getString("lastSavedBackupLocation", ""))
            );
        } else {
            lastSaved.setText("");
        }
    }

    /**
     * Opens the system document picker to choose a backup file to restore.
     */
    private void openFilePicker() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_MIME_TYPES narrows the wildcard type, so octet-stream and both zip types can be
        // picked.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/octet-stream", "application/zip", "application/x-zip"});
        intent.setType("*/*");
        try {
            startActivityForResult(intent, READ_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_apps, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Emits a DialogResult once, when OK or Cancel is pressed. Choices made in the list before
     * that are copied into the same object, so they travel with the emitted value.
     */
    private Single askRestoreOptions() {
        return Single.create(emitter -> {
            final List<Integer> options = Arrays.asList(
                    R.string.recover_notes_msg,
                    R.string.recover_notes_options_msg);
            final DialogResult r = new DialogResult();
            CustomDialogFragment.showMultiChoice(
                    this,
                    CustomDialogFragment.ButtonConfig.OK_CANCEL,
                    result -> {
                        r.confirmed = (Boolean) result;
                        emitter.onSuccess(r);
                    },
                    getString(R.string.recover_msg),
                    options,
                    result -> {
                        final List<?> choices = (List<?>) result;
                        // Index 0 maps to the recover-notes option and index 1 to the options
                        // entry, following the order of the options list above.
                        r.notesChoice = (Boolean) choices.get(0);
                        r.settingsChoice = (Boolean) choices.get(1);
                    }
            );
        });
    }

    /**
     * Despite the name, this runs a restore. It does the work under a progress dialog, then shows
     * the finished message, then marks the notes list as changed. Each step starts only after the
     * one before it completes.
     */
    private Completable runBackupSave(Uri backupFile, DialogResult res) {
        return withProgress(
                buildBackupWork(backupFile, res),
                getString(R.string.msg_recover)
        ).andThen(
                showMessageDialog(getString(R.string.msg_recover_finished))
        ).andThen(
                refreshNotesOnExit()
        );
    }

    private Completable refreshNotesOnExit() {
        // Setting the flag and the result here, rather than at the start, means only a restore
        // that really finished reports changed notes.
        return Completable.create(subscriber -> {
            refreshNotesList = true;
            setResultNotesChanged();
            subscriber.onComplete();
        });
    }

    /**
     * Copies the chosen backup into a fresh cache Uri, then points every store at that copy, so
     * BackupCopy reads from a local file and never from the picked document.
     */
    private Completable buildBackupWork(Uri backupFile, DialogResult result) {
        return Single.fromCallable(this::newCachedFileUri)
                .flatMapCompletable(item -> {
                    final Uri tempUri = (Uri) item;
                    copyBackupFile(backupFile, tempUri);
                    return new BackupCopy(
                            notesStore.getMetadataStore(),
                            new TextNoteStore(getContentResolver(), tempUri, logger),
                            new NoteStore(getContentResolver(), tempUri, logger),
                            new JsonNoteStore(getContentResolver(), tempUri, logger),
                            new ChecklistStore(getContentResolver(), tempUri, logger),
                            new BinaryStore(getContentResolver(), tempUri, logger),
                            getApplicationContext().getDatabasePath("app.db"),
                            AppComponents.getInstance(getApplicationContext()).getCategoryRepository(),
                            notesStore.getStorage(),
                            logger)
                            .restoreBackup(result.notesChoice, result.settingsChoice)
                            .doOnComplete(() -> logBackupEvent(true))
                            .doOnComplete(
                                    () -> TextNoteWidget.requestWidgetUpdate(getApplicationContext())
                            )
                            .doFinally(() -> getContentResolver().delete(tempUri, null, null));
                });
    }

    private void logBackupEvent(boolean isRestore) {
        try {
            // Sends "bkp_ld" for a restore and "bkp_sv" for a save. Analytics failures are only
            // logged, so they never fail a backup.
            FirebaseAnalytics.getInstance(this).logEvent(isRestore ? "bkp_ld" : "bkp_sv", null);
        } catch (Exception e) {
            logger.log("[BaAc] loBaEv " + e);
        }
    }

    /**
     * Streams the whole of the source into the target. The try-with-resources block closes both
     * streams even when the copy throws, and an IOException passes on to the calling chain.
     */
    private void copyBackupFile(Uri backupFile, Uri tempUri) throws IOException {
        long start = System.currentTimeMillis();
        try (InputStream in = getContentResolver().openInputStream(backupFile);
             OutputStream out = getContentResolver().openOutputStream(tempUri)) {
            AppUtils.copyStream(in, out);
        }
        long copiedSize;
        // The logged size is the source's stat size, which ParcelFileDescriptor gives as -1 when
        // the size is unknown. The elapsed time covers both the copy and this lookup.
        try (ParcelFileDescriptor pd = getContentResolver().openFileDescriptor(backupFile, "r")) {
            copiedSize = pd.getStatSize();
        }
        long elapsed = System.currentTimeMillis() - start;
        logger.log(String.format("[BaAc] coBaFi %s->%s in %d, size: %d", backupFile, tempUri, elapsed, copiedSize));
    }

    /**
     * Asks the restore options first. A cancel completes with no work. A failed restore is logged
     * and replaced by an error dialog whose Help button opens question 7.
     */
    private Disposable loadBackup(Uri backupFile) {
        return askRestoreOptions()
                .flatMapCompletable(item -> {
                    final DialogResult result = (DialogResult) item;
                    return (result.confirmed ?
                            runBackupSave(backupFile, result) :
                            Completable.complete())
                            .onErrorResumeNext(e -> {
                                logger.log("[BaAc] loadNotes, " + e);
                                return showErrorDialog(
                                        getString(R.string.msg_recover_failed),
                                        7);
                            });
                })
                .doOnDispose(() -> logger.log("[BaAc] loading disposed"))
                .subscribe(
                        () -> logger.log("[BaAc] loading complete"),
                        e -> {
                            logger.log("[BaAc] loading error, " + e);
                            showMessageDialog(getString(R.string.msg_recover_failed))
                                    .subscribe(
                                            () -> {
                                            },
                                            e1 -> logger.log("[BaAc] loading msg error, " + e1));
                        }
                );
    }

    private void bindCloudSaveButton(View button) {
        button.setOnClickListener(v -> {
            try {
                // When there is no service or no signed-in user, an error dialog offers Help for
                // question 42 instead of starting the upload.
                if (cloudBackupService == null || !cloudBackupService.isSignedIn(getApplicationContext())) {
                    showErrorDialog(getString(R.string.msg_google_unavailable), 42)
                            .subscribe(
                                    () -> logger.log("[BaAc] seClBaSaBuLi, GooglePlay unavailable dialog ok"),
                                    e -> logger.log("[BaAc] seClBaSaBuLi, GooglePlay unavailable dialog, " + e)
                            );
                } else {
                    // The save chain confirms the account, then checks for an existing cloud
                    // backup, then uploads. A false value at any step skips the upload and ends
                    // with false.
                    Disposable disposable = ensureCloudSignedIn()
                            .flatMap(confirmed -> checkCloudBackupDate((Boolean) confirmed))
                            .flatMap(confirmed -> (Boolean) confirmed ? uploadCloudBackup() : Single.just(Boolean.FALSE))
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorResumeNext(e -> showMessageDialog(getString(R.string.msg_recover_failed))
                                    .andThen(Single.error((Throwable) e)))
                            .subscribe(
                                    saved -> {
                                        // The saved toast appears only when the chain ends with
                                        // true, meaning an upload really ran.
                                        if ((Boolean) saved)
                                            Toast.makeText(this, R.string.msg_cloud_backup_saved, Toast.LENGTH_LONG).show();
                                        logger.log("[BaAc] seClBaSaBuLi, saved: " + saved);
                                    },
                                    e -> logger.log("[BaAc] seClBaSaBuLi, " + AppUtils.shortStackTrace((Throwable) e))
                            );
                    disposables.add(disposable);
                }
            } catch (Exception e) {
                logger.log("[BaAc] seClBaSaBuLi, e: " + e);
            }
        });
    }

    /**
     * Builds a fresh backup in a temp cache file, uploads it as "cloud_bkp.nf1", and deletes the
     * temp file however the upload ends.
     */
    private Single uploadCloudBackup() {
        final Completable cloudBackup = Single.fromCallable(this::newCachedFileUri)
                .flatMapCompletable(item -> {
                    final Uri tempUri = (Uri) item;
                    return importBackup(tempUri)
                            .andThen(cloudBackupService.uploadBackup(
                                    this,
                                    tempUri,
                                    "cloud_bkp.nf1"))
                            .doFinally(() -> getContentResolver().delete(tempUri, null, null));
                });
        // Each item the progress screen emits is mapped to TRUE, and last(TRUE) also gives TRUE
        // when nothing is emitted, so a finished upload always resolves to TRUE. Errors still
        // propagate.
        return ProgressBarDialogFragment.show(this, cloudBackup.toObservable(), getString(R.string.msg_creating_cloud_restore_point))
                .flatMapSingle(i -> Single.just(Boolean.TRUE))
                .last(Boolean.TRUE);
    }

    private Completable importBackup(Uri tempUri) {
        // touchUri runs on the temp Uri before BackupCopy writes into it, and the backup starts
        // only after that completes.
        final Completable copyToTempUri = Completable.fromAction(() -> AndroidZipStorage.touchUri(getContentResolver(), tempUri));
        return copyToTempUri
                .andThen(
                        new BackupCopy(
                                notesStore.getMetadataStore(),
                                new TextNoteStore(getContentResolver(), tempUri, logger),
                                new NoteStore(getContentResolver(), tempUri, logger),
                                new JsonNoteStore(getContentResolver(), tempUri, logger),
                                new ChecklistStore(getContentResolver(), tempUri, logger),
                                new BinaryStore(getContentResolver(), tempUri, logger),
                                getApplicationContext().getDatabasePath("app.db"),
                                AppComponents.getInstance(getApplicationContext()).getCategoryRepository(),
                                notesStore.getStorage(), logger)
                                .createBackup()
                );
    }

    private void bindCloudLoadButton(View button) {
        button.setOnClickListener(v -> {
            try {
                // Uses the same check as the cloud save button: a service must exist and report a
                // signed-in user, or the question-42 error dialog is shown.
                if (cloudBackupService != null && cloudBackupService.isSignedIn(getApplicationContext())) {
                    // Download first. If it yields a backup Uri, ask the restore options and
                    // restore from that file. The downloaded file is deleted whether the user
                    // restores or cancels.
                    Disposable disposable = ensureCloudSignedIn()
                            .flatMapMaybe(res -> loadCloudBackup((Boolean) res))
                            .flatMapCompletable(item -> {
                                final Uri backupUri = (Uri) item;
                                return askRestoreOptions()
                                        .flatMapCompletable(choice -> {
                                            final DialogResult res = (DialogResult) choice;
                                            return res.confirmed ? runBackupSave(backupUri, res) : Completable.complete();
                                        })
                                        .doFinally(() -> getContentResolver().delete(backupUri, null, null));
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorResumeNext(e -> showMessageDialog(getString(R.string.msg_recover_failed))
                                    .andThen(Completable.error(e)))
                            .subscribe(
                                    () -> logger.log("[BaAc] seClBaReBuLi, load backup ok"),
                                    e -> logger.log("[BaAc] seClBaReBuLi, " + e)
                            );
                    disposables.add(disposable);
                } else {
                    showErrorDialog(getString(R.string.msg_google_unavailable), 42)
                            .subscribe(
                                    () -> logger.log("[BaAc] seClBaSaBuLi, GooglePlay unavailable dialog ok"),
                                    e -> logger.log("[BaAc] seClBaSaBuLi, GooglePlay unavailable dialog, " + e)
                            );
                }
            } catch (Exception e) {
                logger.log("[BaAc] seClBaReBuLi, e: " + e);
            }
        });
    }

    /**
     * A confirmed sign-in downloads "cloud_bkp.nf1" under a progress dialog and keeps the last
     * emitted Uri. If nothing is emitted, the loaded-backup message is shown and the Maybe
     * completes empty, so no restore follows.
     */
    private Maybe loadCloudBackup(boolean confirmed) {
        if (confirmed) {
            return ProgressBarDialogFragment.show(this,
                    cloudBackupService.downloadBackup(this, "cloud_bkp.nf1")
                            .toObservable(),
                    getString(R.string.msg_loading_backups))
                    .lastElement()
                    .switchIfEmpty(showMessageDialog(getString(R.string.msg_cloud_backup_loaded))
                            .andThen(Maybe.empty()));
        } else {
            // An unconfirmed sign-in becomes a CloudBackupException, which ends the load chain
            // through its error path.
            return Maybe.error(signInException());
        }
    }

    /**
     * Shows the found backup's date in local format with OK and Cancel, and emits the dialog's
     * callback value. Callers read that value as a Boolean.
     */
    private Single confirmCloudBackupDate(Date date) {
        return Single.create((emitter) -> {
            CustomDialogFragment.showMessageWithDefaults(
                    this,
                    String.format(getString(R.string.msg_cloud_backup_date_confirmation), date.toLocaleString()),
                    CustomDialogFragment.ButtonConfig.OK_CANCEL,
                    emitter::onSuccess);
        });
    }

    /**
     * When a backup exists, the user confirms overwriting it by its date. When none exists,
     * flatMapSingle fails with NoSuchElementException, which maps to true so the upload goes ahead
     * unasked. Any other lookup error maps to false, which skips the upload.
     */
    private Single checkCloudBackupDate(boolean confirmed) {
        if (confirmed) {
            // firstOrError takes the single answer from the progress screen's stream, and fails
            // the chain if none arrives.
            Single backupDate = ProgressBarDialogFragment.show(this,
                    cloudBackups()
                            .flatMapSingle(date -> confirmCloudBackupDate((Date) date))
                            .onErrorResumeNext(e -> Single.just(e instanceof NoSuchElementException))
                            .toObservable(),
                    getString(R.string.msg_loading_backups))
                    .firstOrError();
            return backupDate;
        } else {
            return Single.error(signInException());
        }
    }

    private Maybe cloudBackups() {
        return cloudBackupService.findBackup(this, "cloud_bkp.nf1");
    }

    private CloudBackupService.CloudBackupException signInException() {
        return new CloudBackupService.CloudBackupException("Sign in error");
    }

    /**
     * Reads the account state under a progress dialog. If it is not signed in, starts the
     * service's sign-in flow and emits whatever value that flow reports back.
     */
    private Single ensureCloudSignedIn() {
        final Single isSignedIn = ProgressBarDialogFragment.show(this,
                cloudBackupService.getAccount(this)
                        .toObservable(),
                getString(R.string.msg_account))
                .firstOrError();
        return isSignedIn.flatMap((signedIn) -> (Boolean) signedIn ?
                Single.just(signedIn) :
                Single.create((o) -> cloudBackupService.requestSignIn(this, (i) -> o.onSuccess(i))));
    }

    /**
     * A random UUID gives every operation its own cache file, so overlapping saves, loads and
     * uploads never share a temp Uri.
     */
    private Uri newCachedFileUri() {
        return CachedFileProvider.buildUri(UUID.randomUUID().toString());
    }

    /**
     * Runs the export under a progress dialog, then records where it was saved and shows that
     * path, then logs the save. Each step waits for the one before it.
     */
    private Completable saveBackup(Uri backupFile) {
        return withProgress(
                exportBackupToTemp(backupFile),
                getString(R.string.msg_saving_backup))
                .andThen(
                        (CompletableSource) (observer) -> {
                            // The stored path is what updateLastSavedLocation shows, both right
                            // away and the next time the screen opens.
                            AppUtils.PrefUtils.putPrefString(
                                    getApplicationContext(),
                                    "lastSavedBackupLocation",
                                    AppUtils.getFilePath(getApplicationContext(), backupFile));
                            updateLastSavedLocation();
                            observer.onComplete();
                        })
                .andThen(showMessageDialog(
                        getString(R.string.msg_backup_saved) +
                                AppUtils.getFilePath(getApplicationContext(), backupFile)
                ))
                .doOnComplete(() -> {
                    logBackupEvent(false);
                    logger.log("[BaAc] saveBackup, " + backupFile);
                })
                .onErrorResumeNext(e -> {
                    logger.log("[BaAc] saveBackup, " + AppUtils.shortStackTrace(e));
                    return showMessageDialog(getString(R.string.msg_recover_failed));
                });
    }

    /**
     * Builds the backup into a temp cache file first, then copies that file into the user's chosen
     * Uri. Here the source and target of copyBackupFile are reversed from the restore path.
     */
    private Completable exportBackupToTemp(Uri backupFile) {
        return Single.fromCallable(this::newCachedFileUri)
                .flatMapCompletable(item -> {
                    final Uri tempUri = (Uri) item;
                    return importBackup(tempUri)
                            .andThen(Completable.fromAction(
                                    () -> copyBackupFile(tempUri, backupFile)))
                            .doFinally(
                                    () -> getContentResolver().delete(tempUri, null, null));
                });
    }

    /**
     * Completes only when the user dismisses the OK dialog, so steps chained after it wait for the
     * user.
     */
    private Completable showMessageDialog(String message) {
        return Completable.create(subscriber -> {
            CustomDialogFragment.showMessageWithDefaults(
                    this,
                    message,
                    CustomDialogFragment.ButtonConfig.OK,
                    (v) -> subscriber.onComplete());
        });
    }

    /**
     * Offers Help and Cancel buttons, and the button labels come from btn_open_faq and btn_cancel.
     */
    private Completable showErrorDialog(String message, final int questionNumber) {
        return Completable.create(subscriber -> {
            CustomDialogFragment.showMessage(
                    this,
                    message,
                    CustomDialogFragment.ButtonConfig.OK_CANCEL,
                    R.string.btn_open_faq,
                    R.string.btn_cancel,
                    (v) -> {
                        // The subscriber completes before the help screen opens. Help opens only
                        // when the callback value is true (Help); for example, question 42 opens "#q42".
                        subscriber.onComplete();
                        if ((Boolean) v) {
                            startActivity(HelpActivity.buildIntent(this, "#q" + questionNumber, false));
                        }
                    });
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag that onCreate reads back, so a restore's result survives recreation.
        outState.putBoolean("shouldRefreshNotesList", refreshNotesList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case READ_REQUEST_CODE:
                // A null result means the picker was cancelled, and nothing is loaded.
                if (resultData != null) {
                    Disposable disposable = loadBackup(resultData.getData());
                    disposables.add(disposable);
                }
                break;
            case SIGN_IN_REQUEST_CODE:
                // Only a DriveBackupService receives the sign-in result. The account views refresh
                // in every case.
                if (cloudBackupService instanceof DriveBackupService) {
                    ((DriveBackupService) cloudBackupService).onActivityResult(this, requestCode, resultCode, resultData);
                }
                refreshAccountViews();
                break;
            case CREATE_REQUEST_CODE:
                // Saving needs both the result intent and a chosen Uri. The save chain handles its
                // own errors, so no error callback is passed.
                if (resultData != null && resultData.getData() != null) {
                    saveBackup(resultData.getData()).subscribe();
                }
                break;
        }
    }

    private void bindOpenFileButton(Button button) {
        button.setOnClickListener(v -> openFilePicker());
    }

    private void bindSaveButton(Button button) {
        button.setOnClickListener(v -> {
            logger.log("[BaAc] sv clkd");
            openSaveFilePicker();
        });
    }

    /**
     * Skips null entries and ones already disposed, so calling dispose twice does nothing more.
     */
    private void disposeSafely(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private Completable withProgress(Completable work, String msg) {
        // completes as soon as the work shown under the progress dialog has finished
        return ProgressBarDialogFragment.show(this, work.toObservable(), msg)
                .flatMapCompletable(o -> Completable.complete());
    }
}
