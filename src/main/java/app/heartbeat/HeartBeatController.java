/*
 * Records heartbeats as a timestamp plus a user agent in HeartBeatStorage, and later drains them
 * into one compressed, encoded string. flushHeartBeat stores the current time, and
 * getHeartBeatTask reads every stored record, deletes them all, builds JSON, gzips it and
 * base64-encodes it. Both calls return a Task, run on a single-thread executor and lock on the
 * controller, so a drain and a store never interleave. Both skip storage entirely while the device
 * user is locked. getComponent registers the controller with the component container under both of
 * its interfaces.
 */
package app.heartbeat;

import app.analytics.AnalyticsSdkWrapper;
import app.component.ComponentDefinition;
import app.component.Dependency;
import app.config.DataCollectionConfig;
import app.libversion.RegisteredComponent;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartBeatController implements HeartBeatTaskProvider, HeartBeatFlusher {
    /**
     * Names the worker thread so heartbeat work can be recognised among the app's threads.
     */
    private static final ThreadFactory threadFactory = runnable -> new Thread(runnable, "heartbeat-information-executor");
    /**
     * Yields the HeartBeatStorage through get(); the private constructor supplies a lambda that
     * builds one for the persistence key.
     */
    private final AnalyticsSdkWrapper heartBeatSource;
    /**
     * Only checked for emptiness: with no registered sources, flushHeartBeat stores nothing.
     */
    private final Set heartBeatSources;
    private final Executor executor;
    /**
     * Its get() yields the RegisteredComponent whose user agent is stored with each heartbeat; it
     * comes from an optional dependency.
     */
    private final AnalyticsSdkWrapper userAgentProvider;
    private final Context context;

    private HeartBeatController(Context context, String str, Set set, AnalyticsSdkWrapper userAgentProviderAnalytics) {
        // A pool of zero to one thread with an unbounded queue runs the queued tasks one at a time
        // in submission order, and the idle thread is dropped after 30 seconds.
        this(() -> new HeartBeatStorage(context, str), set, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory), userAgentProviderAnalytics, context);
    }

    public static ComponentDefinition getComponent() {
        // Needs Context and DataCollectionConfig, whose persistence key names the storage, plus
        // every HeartBeatSource and an optional RegisteredComponent provider.
        return ComponentDefinition.builder(HeartBeatController.class, HeartBeatTaskProvider.class, HeartBeatFlusher.class).add(Dependency.required(Context.class)).add(Dependency.required(DataCollectionConfig.class)).add(Dependency.setOf(HeartBeatSource.class)).add(Dependency.optional(RegisteredComponent.class)).factory(container -> new HeartBeatController(
                (Context) container.get(Context.class),
                ((DataCollectionConfig) container.get(DataCollectionConfig.class)).getPersistenceKey(),
                container.setOf(HeartBeatSource.class),
                container.getProvider(RegisteredComponent.class))).build();
    }

    @Override // app.heartbeat.HeartBeatTaskProvider
    public Task getHeartBeatTask() {
        // With the user locked, this returns an already finished task holding an empty string and
        // never reads storage.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, () -> {
            synchronized (this) {
                // Deleting right after reading sends each stored heartbeat out in one result only,
                // and the lock keeps a store from landing between these two calls.
                HeartBeatStorage storage = (HeartBeatStorage) this.heartBeatSource.get();
                List list = storage.getAllHeartBeats();
                storage.deleteAllHeartBeats();
                JSONArray array = new JSONArray();
                // Each record becomes one entry; for example, agent "a" used on two dates gives
                // {"agent":"a","dates":[d1,d2]} inside the "heartbeats" array.
                for (int i = 0; i < list.size(); i++) {
                    HeartBeatInfo info = (HeartBeatInfo) list.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("agent", info.getUserAgent());
                    entry.put("dates", new JSONArray(info.getUsedDates()));
                    array.put(entry);
                }
                JSONObject object = new JSONObject();
                object.put("heartbeats", array);
                object.put("version", "2");
                // The streams nest gzip, then base64, then this buffer, and only closing them at
                // the end of the try writes the gzip trailer and the last base64 bytes, so the
                // buffer is read after the try.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // gzip the JSON, then encode it as url-safe base64 without padding or line wraps
                try (Base64OutputStream base64Stream = new Base64OutputStream(stream, 11);
                     GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream)) {
                    gzipStream.write(object.toString().getBytes("UTF-8"));
                }
                return stream.toString("UTF-8");
            }
        });
    }

    /**
     * Returns a finished task with a null result, and stores nothing, when no sources are
     * registered or the user is locked.
     */
    public Task flushHeartBeat() {
        if (this.heartBeatSources.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.executor, () -> {
            synchronized (this) {
                ((HeartBeatStorage) this.heartBeatSource.get()).storeHeartBeat(System.currentTimeMillis(), ((RegisteredComponent) this.userAgentProvider.get()).getUserAgent());
                return null;
            }
        });
    }

    /**
     * Takes every collaborator directly, including the executor; the private constructor delegates
     * here with its own single-thread pool.
     */
    HeartBeatController(AnalyticsSdkWrapper analyticsSdkWrapper, Set set, Executor executor, AnalyticsSdkWrapper analyticsSdkWrapper2, Context context) {
        this.heartBeatSource = analyticsSdkWrapper;
        this.heartBeatSources = set;
        this.executor = executor;
        this.userAgentProvider = analyticsSdkWrapper2;
        this.context = context;
    }
}
