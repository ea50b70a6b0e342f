/*
 * Gives optional override points for creating and replacing Rx schedulers. initScheduler builds a
 * scheduler from a callable, passing the callable to the init hook when one is set. onScheduler
 * passes an existing scheduler through the other hook. Both reject a null input, and any throwable
 * from a hook or callable is rethrown unchecked.
 */
package scheduler;

import app.functional.ThrowingFunction;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;

import io.reactivex.internal.util.ExceptionHelper;

public abstract class SchedulerHooks {
    // Optional hooks; when unset the scheduler is created or returned unchanged.
    private static volatile ThrowingFunction schedulerInitHandler;
    private static volatile ThrowingFunction schedulerHandler;

    /**
     * Any Throwable from the hook, checked ones included, leaves through
     * ExceptionHelper.wrapOrThrow.
     */
    static Object callHandler(ThrowingFunction func, Object object) {
        try {
            return func.apply(object);
        }
        catch (Throwable th) {
            // wrapOrThrow throws an Error itself, returns a RuntimeException as is, and wraps a
            // checked exception in one.
            throw ExceptionHelper.wrapOrThrow(th);
        }
    }

    static Scheduler callSchedulerHandler(ThrowingFunction f, Callable callable) {
        // The hook receives the callable itself, not its scheduler, so the hook decides whether to
        // call it.
        Scheduler result = (Scheduler)callHandler(f, (Object)callable);
        if (result == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return result;
    }

    static Scheduler callScheduler(Callable callable) {
        try {
            Scheduler result = (Scheduler)callable.call();
            if (result == null) {
                // This is thrown inside the try, so the NPE also goes through wrapOrThrow and
                // leaves unchanged as a RuntimeException.
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return result;
        }
        catch (Throwable th) {
            throw ExceptionHelper.wrapOrThrow(th);
        }
    }

    public static Scheduler initScheduler(Callable callable) {
        if (callable == null) {
            throw new NullPointerException("scheduler == null");
        }
        ThrowingFunction f = schedulerInitHandler;
        if (f == null) {
            return callScheduler(callable);
        }
        return callSchedulerHandler(f, callable);
    }

    public static Scheduler onScheduler(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        ThrowingFunction f = schedulerHandler;
        if (f == null) {
            return scheduler;
        }
        return (Scheduler)callHandler(f, (Object)scheduler);
    }
}
