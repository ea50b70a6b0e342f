/*
 * Records an identifier, app version, creation time and device model for one backup and stores
 * them as JSON under "var/info.json" in the given store, where BackupCopy.loadInfo reads the id
 * back on restore.
 */
package app.storage.ops;

import android.os.Build;

import app.support.AppUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.notes.batch.AbstractZipStorage;
import app.storage.FileStorable;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Backup metadata, stored in the backup archive as var/info.json.
 */
public class BackupInfo {
    private final String bkpId;
    private final String versionName;
    private final int versionCode;
    private final long timestamp;
    private final String deviceModel;

    /**
     * Each instance gets a new random UUID and the current time, so every backup made through
     * createBackup carries its own id.
     */
    public BackupInfo() {
        bkpId = UUID.randomUUID().toString();
        versionName = "1.42.0";
        versionCode = 86;
        timestamp = System.currentTimeMillis();
        deviceModel = Build.MODEL;
    }

    /**
     * The JSON goes to a temp file that is wrapped as a FileStorable and stored; the
     * AtomicReference lets doFinally delete that file also when storing fails, and it stays null
     * if the temp file was never created.
     */
    public Completable writeInfo(AbstractZipStorage dbStore) {
        AtomicReference<File> started = new AtomicReference<>();
        return Single.fromCallable(() -> {
                    started.set(File.createTempFile("bkpCopyInfo", ".json"));
                    AppUtils.writeBytes(toJson().toString().getBytes(), started.get());
                    return new FileStorable("var/info.json", started.get());
                })
                .flatMap(dbStore::create)
                .flatMapCompletable(idStorable -> Completable.fromAction(() -> started.get().delete()))
                .doFinally(() -> {
                    File tmp = started.get();
                    if (tmp != null) {
                        tmp.delete();
                    }
                });
    }

    public String getBkpId() {
        return bkpId;
    }

    /**
     * Keys are short: "bkpId", "ts", "vn", "vc" and "dm"; restore reads only "bkpId".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bkpId", bkpId);
        json.put("ts", timestamp);
        json.put("vn", versionName);
        json.put("vc", versionCode);
        json.put("dm", deviceModel);
        return json;
    }
}
