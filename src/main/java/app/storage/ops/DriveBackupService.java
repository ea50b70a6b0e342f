/*
 * Backs up a single named file to the hidden app data folder of Google Drive, and finds, restores
 * or deletes it, using the Drive REST client on RxJava's io scheduler. Each cloud operation first
 * waits for an authorization token limited to the app data scope and builds a Drive client from
 * it. It then lists files by exact name, newest first, so the newest match is treated as the
 * backup. Sign-in takes two steps: requestSignIn stores its callback and may launch a consent
 * screen. The hosting activity must then forward the result to onActivityResult, which reports the
 * outcome to that stored callback.
 */
package app.storage.ops;

import logging.Logger2;
import app.auth.OAuthRequestInitializer;
import app.support.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.schedulers.Schedulers;

import com.quanedex.notepat.backup.CloudBackupService;
import com.quanedex.notepat.utils.CachedFileProvider;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;

import com.quanedex.notepat.utils.functional.Consumer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public class DriveBackupService implements CloudBackupService {

    /**
     * Set by requestSignIn and read later by onActivityResult; a newer sign-in request replaces
     * the callback of an earlier one.
     */
    private Consumer<Boolean> signInCallback;
    /**
     * Google Play services availability code, queried on the first isSignedIn call and reused
     * afterwards.
     */
    private Integer availabilityStatus;
    private final Logger2 logger;

    public DriveBackupService(Logger2 logger) {
        this.logger = logger;
    }

    /**
     * Builds a client that keeps the library's default read timeout.
     */
    private Drive createDrive(Context context) throws InterruptedException, KeyStoreException, ExecutionException,
            GeneralSecurityException, IOException {
        return createDriveWithTimeout(context, null);
    }

    /**
     * Blocks on the authorization task with Tasks.await, which throws on the main thread, so
     * callers run this inside io-scheduled emitters. Only whether readTimeout is null matters; any
     * non-null value adds the fixed two-minute timeout of withReadTimeout. The root URL can be
     * replaced through the notepat.drive.rootUrl system property, otherwise the Drive default
     * endpoint is used.
     */
    private Drive createDriveWithTimeout(Context context, Integer readTimeout) throws InterruptedException, KeyStoreException, ExecutionException,
            GeneralSecurityException, IOException {
        AuthorizationResult authorizationResult = Tasks.await(requestAuthorization(context));
        AccessToken accessToken = new AccessToken(authorizationResult.getAccessToken(), null);
        GoogleCredentials credentials = GoogleCredentials.create(accessToken);
        HttpRequestInitializer requestInitializer = new OAuthRequestInitializer(credentials);
        if (readTimeout != null) {
            requestInitializer = withReadTimeout(requestInitializer);
        }
        Drive drive = new Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                requestInitializer)
                .setApplicationName("Notepad Free")
                .setRootUrl(System.getProperty("notepat.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();
        return drive;
    }

    /**
     * Keeps the order listFiles returns, so index 0 is the most recently modified match.
     */
    private List<String> listFileIds(final Drive drive, final String fileName) throws IOException {
        List<String> ids = new ArrayList<>();
        List<File> files = listFiles(drive, fileName);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            ids.add(file.getId());
        }
        return ids;
    }

    /**
     * Queries the app data space for files whose name equals fileName exactly, newest first,
     * fetching only id, name and modified time; when any match, their formatted modification times
     * are logged joined by semicolons.
     */
    private List<File> listFiles(final Drive drive, final String fileName) throws IOException {
        Drive.Files.List request = drive.files().list()
                .setQ(String.format("name='%s'", escapeQueryValue(fileName)))
                .setSpaces("appDataFolder")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id, name, modifiedTime)");
        List<File> files = request.execute().getFiles();
        if (files != null && files.size() > 0) {
            List<String> formattedTimestamps = new ArrayList<>();
            for (File file : files) {
                String timeStamp = AppUtils.formatTimestampMillis(file.getModifiedTime().getValue());
                formattedTimestamps.add(timeStamp);
            }
            String jointTimestamps = TextUtils.join(";", formattedTimestamps);
            logger.log(String.format("[GoDrClBaSe] geFi, %s, %s", fileName, jointTimestamps));
        }
        return files;
    }

    // escapes a value placed between single quotes of a Drive query
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b becomes a\'b, and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Runs the wrapped initializer first so its credentials still apply, then sets a read timeout
     * of 2 * 60000 ms, that is two minutes.
     */
    private HttpRequestInitializer withReadTimeout(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                requestInitializer.initialize(request);
                request.setReadTimeout(2 * 60000);
            }
        };

    }

    @Override
    public Maybe<Date> findBackup(Context context, String fileName) {
        return Maybe.<Date>create((emitter) -> {
            try {
                Drive drive = this.createDrive(context);
                List<File> fileList = this.listFiles(drive, fileName);
                if (!fileList.isEmpty()) {
                    long timeStamp = fileList.get(0).getModifiedTime().getValue();
                    Date date = new Date(timeStamp);
                    emitter.onSuccess(date);
                } else {
                    emitter.onComplete();
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Completable uploadBackup(Context context, Uri data, String fileName) {
        return Completable.create((emitter) -> {
            try {
                Drive drive = this.createDrive(context);
                List<String> fileIdList = this.listFileIds(drive, fileName);
                if (fileIdList.size() > 1) {
                    List<String> trailingFileIds = fileIdList.subList(1, fileIdList.size());
                    for (String trailingId : trailingFileIds) {
                        drive.files().delete(trailingId).execute();
                    }
                }
                File fileMetadata = new File();
                fileMetadata.setName(fileName);
                String filePath = CachedFileProvider.getCachedFilePath(context, data);
                java.io.File uploadedFile = new java.io.File(filePath);
                FileContent fileContent = new FileContent(null, uploadedFile);

                if (fileIdList.isEmpty()) {
                    // no such file in storage
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    File file = drive.files().create(fileMetadata, fileContent).execute();
                } else {
                    // file found in target drive
                    String id = fileIdList.get(0);
                    File file = drive.files().update(id, fileMetadata, fileContent).execute();
                }
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Completable deleteBackup(Context context, String fileName) {
        return Completable.create((emitter) -> {
            try {
                Drive drive = this.createDrive(context);
                List<File> fileList = this.listFiles(drive, fileName);
                if (!fileList.isEmpty()) {
                    for (File file : fileList) {
                        logger.log("[GoDrClBaSe] delFile, " + fileName + ", last modified at " + file.getModifiedTime());
                        drive.files().delete(file.getId()).execute();
                    }
                    emitter.onComplete();
                } else {
                    emitter.onError(new FileNotFoundException(fileName));
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public boolean isSignedIn(Context context) {
        if (availabilityStatus == null) {
            availabilityStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            logger.log("[GoDrClBaSe] isSrvcAvail, " + availabilityStatus);
        }
        if (availabilityStatus == null ||
                availabilityStatus == ConnectionResult.SERVICE_INVALID ||
                availabilityStatus == ConnectionResult.SERVICE_MISSING) {
            return false;
        }
        return true;
    }

    @Override
    public void signOut(Context context, Consumer<Boolean> callback) {
        Identity.getSignInClient(context)
                .signOut()
                .addOnSuccessListener(unused -> {
                    logger.log("[GoDrClBaSe] signOut");
                    if (callback != null) {
                        callback.accept(true);
                    }
                })
                .addOnFailureListener((exception) -> {
                    logger.log("[GoDrClBaSe] signOut, " + exception);
                    if (callback != null) {
                        callback.accept(false);
                    }
                });
    }

    @Override
    public void requestSignIn(Activity activity, Consumer<Boolean> callback) {
        signInCallback = callback;
        requestAuthorization(activity)
                .addOnSuccessListener(result -> {
                    if (result.hasResolution()) {
                        try {
                            // 20006 is the request code checked in onActivityResult
                            activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                    20006, null, 0, 0, 0, null);
                            logger.log("[GoDrClBaSe] signIn onSuccLis");
                        } catch (Exception e) {
                            logger.log("[GoDrClBaSe] signIn onSuccLis, " + e);
                            if (callback != null) {
                                callback.accept(false);
                            }
                        }
                    } else if (callback != null) {
                        callback.accept(true);
                    }
                })
                .addOnFailureListener((exception) -> {
                    logger.log("[GoDrClBaSe] signIn onFailList, " + exception);
                    if (callback != null) {
                        callback.accept(false);
                    }
                });
    }

    @Override
    public Single<Boolean> getAccount(Context context) {
        return Single.create((emitter) -> requestAuthorization(context)
                .addOnSuccessListener((result) -> emitter.onSuccess(!result.hasResolution()))
                .addOnFailureListener(emitter::onError));
    }

    @Override
    public Maybe<Uri> downloadBackup(Context context, String fileName) {
        return Maybe.<Uri>create((emitter) -> {
            try {
                Drive drive = createDriveWithTimeout(context, 2 * 60000);
                List<String> filedIds = this.listFileIds(drive, fileName);
                if (filedIds.isEmpty()) {
                    emitter.onComplete();
                    // empty cloudstorage, nothing to download, early exit
                } else {
                    String backupId = filedIds.get(0);
                    // fetch data as bytes
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    Drive.Files.Get getRequest = drive.files().get(backupId);
                    getRequest.executeMediaAndDownloadTo(buffer);
                    byte[] backupBytes = buffer.toByteArray();
                    // define temporary path for storing backup bytes
                    String timeStamp = String.valueOf(System.currentTimeMillis());
                    String cachedBackupName = "cloud_bkp_dwnld_temp_" + timeStamp;
                    Uri cachedBackupUri = CachedFileProvider.buildUri(cachedBackupName);
                    // transfer bytes into file
                    try (InputStream input = new ByteArrayInputStream(backupBytes);
                         OutputStream output = context.getContentResolver().openOutputStream(cachedBackupUri)) {
                        AppUtils.copyStream(input, output);
                        // Success is emitted only after AppUtils.copyStream has returned, so the
                        // Uri points at the copied bytes.
                        emitter.onSuccess(cachedBackupUri);
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Requests only the DRIVE_APPDATA scope, so the token reaches just the app's hidden data
     * folder; the result has no resolution when access was already granted.
     */
    Task<AuthorizationResult> requestAuthorization(Context context) {
        List<Scope> scopes = Arrays.asList(
                new Scope(DriveScopes.DRIVE_APPDATA));
        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(scopes)
                .build();
        return Identity.getAuthorizationClient(context)
                .authorize(authorizationRequest);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored; a result that still has a resolution after
        // the consent screen counts as not authorized.
        if (requestCode == 20006) {
            try {
                AuthorizationResult result = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data);
                if (signInCallback != null) {
                    boolean authorized = !result.hasResolution();
                    signInCallback.accept(authorized);
                }
            } catch (Exception e) {
                logger.log("[GoDrClBaSe] onAcRe, " + e);
                if (signInCallback != null) {
                    signInCallback.accept(false);
                }
            }
        }
    }

}
