/*
 * Singleton dispatcher and Executor that forwards every dispatch and execute call to one shared
 * dispatcher derived from DefaultDispatcher. That dispatcher's parallelism is read from the
 * kotlinx.coroutines.io.parallelism system property, and the larger of 64 and the processor count
 * is passed in alongside it. Closing the dispatcher always throws.
 */
package app.dispatch;

import app.coroutineinternals.SystemProps;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class IoDispatcher extends ExecutorCoroutineDispatcher implements Executor {
    public static final IoDispatcher instance = new IoDispatcher();
    /**
     * This is built once, during class initialization, so a later change to the system property
     * has no effect on it.
     */
    private static final CoroutineDispatcher parallelDispatcher = DefaultDispatcher.instance.p0(SystemProps.readIntProperty("kotlinx.coroutines.io.parallelism", app.ranges.RangeUtils.coerceAtLeast(64, SystemProps.availableProcessors()), 0, 0, 12, (Object) null));

    private IoDispatcher() {}

    public void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO".toString());
    }

    public void execute(Runnable runnable) {
        // execute uses the empty context, so Executor callers get the same routing as coroutine
        // dispatches.
        f0(EmptyCoroutineContext.INSTANCE, runnable);
    }

    public void f0(CoroutineContext arg0, Runnable arg1) {
        parallelDispatcher.f0(arg0, arg1);

    }

    public String toString() {
        return "Dispatchers.IO";
    }
}
