/*
 * Runs the cloud backup preference screen. onCreatePreferences loads the preference XML, takes the
 * backup service, config and logger from AppComponents, refreshes the sign-in state and attaches
 * two click listeners. The sign-in preference's summary text acts as shared state:
 * updateSignInState writes the signed-in or signed-out string, and the sign-in click listener
 * reads it back to choose between signing in and signing out. The backup preference runs one Rx
 * chain. It looks up the backup under a progress dialog, then shows a toast or a confirm dialog,
 * then deletes the backup under a second progress dialog.
 */
package com.quanedex.notepat.ui.fragments;

import app.config.ConfigSource;
import app.core.AppComponents;
import io.reactivex.disposables.Disposable;
import logging.Logger2;
import io.reactivex.schedulers.Schedulers;
import com.quanedex.notepat.R;
import com.quanedex.notepat.backup.CloudBackupService;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Preference screen for cloud backup: sign-in state and deleting the stored backup file. Every
 * subscription it starts is tracked so onDestroyView() can dispose it.
 */
public class BackupSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Each click or refresh adds its Disposable here and onDestroyView() disposes those still active. Nothing
     * is ever removed, so the list grows with each click for as long as the fragment lives.
     */
    private final Collection<Disposable> subscriptions = new ArrayList<>();
    /**
     * Set in onCreatePreferences. Both click listeners and updateSignInState check it for null
     * before starting work, so a missing service leaves the screen inert.
     */
    private CloudBackupService backupService;
    private ConfigSource settings;
    /**
     * Assigned in onCreatePreferences before any listener is attached, and used without null
     * checks in the listeners and Rx callbacks.
     */
    private Logger2 logger;

    /**
     * The returned listener always reports the click as handled. Work starts only after the
     * service and activity checks pass, and any stream error shows the generic status toast.
     */
    private Preference.OnPreferenceClickListener createBackupClickListener() {
        return preference -> {
            try {
                // Nothing starts without a service, or when getActivity() is not an AppCompatActivity,
                // because the progress and confirm dialogs cast it to one.
                if (backupService != null && getActivity() instanceof AppCompatActivity) {
                    // Trace: when findBackup emits nothing, isEmpty gives true, so
                    // createRemoveBackupDialog(false) shows the no-backup toast and yields false,
                    // and nothing is deleted. When it emits a date, isEmpty gives false, the
                    // negation gives true, and the confirm dialog decides whether to delete.
                    Disposable subscription = createBackupFileCheck()
                            .flatMap(result -> createRemoveBackupDialog(!result))
                            .flatMapCompletable(shouldDeleteBkp -> {
                                // A completed Completable is the default, so a false answer ends
                                // the chain in onComplete without touching the backup.
                                Completable result = Completable.complete();
                                logger.log("[BaSeFr] crClDePrClLi shouldDelBkp " + shouldDeleteBkp);
                                if (shouldDeleteBkp) {
                                    result = createDeleteBackupAction();
                                }
                                return result;
                            })
                            .subscribe(
                                    () -> {
                                        logger.log("[BaSeFr] crClDePrClLi onComplete");
                                    },
                                    err -> {
                                        // The error can arrive on whatever thread the failing
                                        // source used, so the toast is posted to the main thread.
                                        getActivity().runOnUiThread(() ->
                                                Toast.makeText(getActivity(), R.string.pref_backup_app_status_error, Toast.LENGTH_LONG)
                                                        .show()
                                        );
                                        logger.log("[BaSeFr] crClDePrClLi, " + err);
                                    });
                    subscriptions.add(subscription);
                }
            } catch (Exception ex) {
                // Only exceptions thrown while building or subscribing reach this catch and are
                // logged. Errors inside the stream go to the error callback above.
                logger.log("[BaSeFr] crClDePrClLi, ex" + ex);
            }
            return true;
        };

    }

    /**
     * The Single gives true when the stream completes without emitting a date, meaning no backup
     * was found, so the caller negates it. hide() hands the progress dialog a plain Observable
     * that hides the source's type.
     */
    private Single<Boolean> createBackupFileCheck() {
        Observable<Date> backupFileObservable = backupService.findBackup(
                getContext(), "cloud_bkp.nf1").toObservable().hide();
        return ProgressBarDialogFragment.show(
                (AppCompatActivity) getActivity(), backupFileObservable, getString(R.string.progress_dialog_loading))
                .isEmpty();
    }

    /**
     * The success toast runs when the delete completes, before the progress dialog's stream
     * completes. Each item passed back by the dialog maps to an empty Completable. The result
     * therefore completes or fails together with the delete stream.
     */
    private Completable createDeleteBackupAction() {
        Observable<Object> deleteBackupAction = backupService.deleteBackup(getContext(), "cloud_bkp.nf1")
                .doOnComplete(() -> getActivity().runOnUiThread(() ->
                        Toast.makeText(getActivity(), R.string.app_backup_delete_success, Toast.LENGTH_LONG).show()))
                .toObservable();
        return ProgressBarDialogFragment
                .show((AppCompatActivity) getActivity(), deleteBackupAction, "...")
                .flatMapCompletable(r -> Completable.complete());
    }

    /**
     * Both branches yield a Single<Boolean> meaning "delete now". When no file exists, the answer
     * is false after the user has been told there is no backup.
     */
    private Single<Boolean> createRemoveBackupDialog(boolean isBkpFilePresent) {
        Single<Boolean> result = Single.just(false);
        logger.log("[BaSeFr] shoClDeDia isBkpFilePresent " + isBkpFilePresent);
        if (isBkpFilePresent) {
            result = createConfirmDialog();
        } else {
            // The toast is shown when the chain subscribes to this Single, not when the Single is
            // built.
            result = Single.create(emitter -> {
                Toast.makeText(getActivity(), R.string.app_backup_restore_no_backup, Toast.LENGTH_LONG).show();
                emitter.onSuccess(false);
            });
        }
        return result;
    }

    /**
     * The Single succeeds with whatever value the dialog callback passes, cast to Boolean. The
     * delete chain stays pending until that callback runs.
     */
    private Single<Boolean> createConfirmDialog() {
        return Single.create(emitter -> {
            CustomDialogFragment.showMessageWithDefaults(
                    (AppCompatActivity) getActivity(),
                    getString(R.string.app_backup_delete_msg),
                    CustomDialogFragment.ButtonConfig.OK_CANCEL,
                    confirmed -> emitter.onSuccess((Boolean) confirmed)
            );
        });
    }

    /**
     * Does nothing while getActivity() is null.
     */
    private void updateBackupUi() {
        if (getActivity() != null) {
            updateSignInState();
            onSettingsRefreshed();
        }
    }

    private void onSettingsRefreshed() {

    }

    /**
     * Branches on preference.getSummary() matching the signed-out or signed-in string: signed-out starts
     * sign-in, signed-in signs out. Any other value, or a null getContext(), does nothing.
     */
    private Preference.OnPreferenceClickListener createSignInClickListener() {
        return preference -> {
            try {
                if (backupService != null) {
                    if (preference.getSummary().equals(getString(R.string.pref_backup_app_google_account_status_signed_out)) &&
                            getContext() != null) {
                        logger.log("[BaSeFr] signIn click");
                        // The sign-in outcome is handled asynchronously by handleSignInResult,
                        // which refreshes the UI or shows the error dialog.
                        backupService.requestSignIn(
                                getActivity(), res -> handleSignInResult(res));
                    } else if (preference.getSummary().equals(getString(R.string.pref_backup_app_google_account_status_signed_in)) &&
                            getContext() != null) {
                        logger.log("[BaSeFr] signOut click");
                        // The sign-out callback's value is ignored. The whole UI is refreshed,
                        // which rereads the sign-in state and rewrites the summary the listener
                        // branches on.
                        backupService.signOut(getContext(), dummyRes -> updateBackupUi());
                    }
                }
            } catch (Exception ex) {
                logger.log("[BaSeFr] signIn/Out click, ex" + ex);
            }

            return true;
        };
    }

    /**
     * Success refreshes the UI. Failure shows an OK-only error dialog whose handler does nothing,
     * and only when getActivity() is an AppCompatActivity.
     */
    private void handleSignInResult(Boolean isSigned) {
        if (isSigned) {
            updateBackupUi();
        } else if (getActivity() instanceof AppCompatActivity) {
            CustomDialogFragment.showMessageWithDefaults((AppCompatActivity) getActivity(),
                    getString(R.string.pref_backup_app_google_account_sign_in_error_dialog),
                    CustomDialogFragment.ButtonConfig.OK,
                    res -> {

                    });
        }
    }

    /**
     * When isSignedIn reports false, both preferences are disabled and no account lookup runs, so
     * the summary keeps its previous text. Otherwise the account lookup decides the summary and
     * whether backup is enabled.
     */
    private void updateSignInState() {
        if (backupService != null && !backupService.isSignedIn(getContext())) {
            setBackupPrefsEnabled(false);
        } else if (backupService != null && getActivity() instanceof AppCompatActivity) {
            // The emitted flag drives two things: the summary string that the sign-in click
            // listener compares against, and the enabled state of the backup button.
            Disposable subscription = createSignInStatusCheck()
                    .subscribe(isSignedIn -> {
                                logger.log("[BaSeFr] upSiInBu isSignedIn=" + isSignedIn);
                                Preference signInSwitch = getPreferenceScreen().findPreference(
                                        getString(R.string.pref_backup_app_google_account));
                                if (signInSwitch != null) {
                                    signInSwitch.setSummary(isSignedIn ?
                                            R.string.pref_backup_app_google_account_status_signed_in :
                                            R.string.pref_backup_app_google_account_status_signed_out);
                                }
                                Preference backupBtn = getPreferenceScreen().findPreference(getString(R.string.pref_backup_app_backup));
                                if (backupBtn != null) {
                                    backupBtn.setEnabled(isSignedIn);
                                }
                            },
                            err -> {
                                // createSignInStatusCheck subscribes on the io scheduler, so
                                // errors may arrive off the main thread. The toast is posted back
                                // to it.
                                getActivity().runOnUiThread(() ->
                                        Toast.makeText(getActivity(), R.string.pref_backup_app_status_error, Toast.LENGTH_LONG).show()
                                );
                                logger.log("[BaSeFr] updSiInBu, " + err);
                            });
            subscriptions.add(subscription);
        }
    }

    /**
     * Each preference is looked up by its key and skipped when absent, so a layout without either
     * key does not throw here.
     */
    private void setBackupPrefsEnabled(boolean isEnabled) {
        Preference signInSwitch = getPreferenceScreen().findPreference(getString(R.string.pref_backup_app_google_account));
        if (signInSwitch != null) {
            signInSwitch.setEnabled(isEnabled);
        }

        Preference backupBtn = getPreferenceScreen().findPreference(getString(R.string.pref_backup_app_backup));
        if (backupBtn != null) {
            backupBtn.setEnabled(isEnabled);
        }
    }

    /**
     * The account lookup is shown under a progress dialog and limited to 35 seconds. Example: a
     * lookup still pending after 35 s fails with TimeoutException, both preferences are disabled,
     * and the subscriber then shows its error toast. Other errors pass through unchanged.
     */
    private Observable<Boolean> createSignInStatusCheck() {
        Observable<Boolean> backupServiceAccObservable = backupService.getAccount(getActivity()).toObservable();
        return ProgressBarDialogFragment.show(
                (AppCompatActivity) getActivity(), backupServiceAccObservable, getString(R.string.progress_dialog_loading))
                .timeout(35, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnError(err -> {
                    if (err instanceof TimeoutException) {
                        setBackupPrefsEnabled(false);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!subscriptions.isEmpty()) {
            for (Disposable sub : subscriptions) {
                // Subscriptions that already finished or were disposed are skipped. Only active
                // ones are cancelled when the view goes away.
                if (!sub.isDisposed()) {
                    sub.dispose();
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated first, because updateBackupUi and the listener wiring
        // below find them by key.
        setPreferencesFromResource(R.xml.pref_backup, rootKey);
        backupService = AppComponents.getInstance(getContext()).getCloudBackupService();
        settings = AppComponents.getInstance(getContext()).getAdConfig();
        logger = AppComponents.getInstance(getContext()).getDataCache();
        // Runs after the service and logger fields are set, because updateSignInState and its
        // callbacks use them.
        updateBackupUi();

        Preference signInSwitch = getPreferenceScreen().findPreference(getString(R.string.pref_backup_app_google_account));
        if (signInSwitch != null) {
            signInSwitch.setOnPreferenceClickListener(createSignInClickListener());
        }

        Preference backupBtn = getPreferenceScreen().findPreference(getString(R.string.pref_backup_app_backup));
        if (backupBtn != null) {
            backupBtn.setOnPreferenceClickListener(createBackupClickListener());
        }
    }
}
