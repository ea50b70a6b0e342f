/*
 * Starts a coroutine by passing the block, receiver and completion through two helper calls to get
 * a continuation, then resuming it with a successful unit result through a cancellable dispatch.
 * If building or resuming that continuation throws, resumeWithException resumes the completion
 * with a failure result and then rethrows the same throwable to the caller. Both starters share
 * that failure path, and the mask-taking variant only forwards to the four-argument starter.
 */
package app.coroutine2;

import app.coroutine.ResultContinuation;
import app.coroutineinternals.DispatchedResumption;
import app.functions.BinaryFunction;
import app.functions.UnaryFunction;
import app.lang.UnitValue;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class CoroutineUtils {
    /**
     * The completion is resumed with the failure first, so whatever waits on it sees the error
     * before the throwable propagates out of the starter.
     */
    private static void resumeWithException(ResultContinuation ResultContinuation, Throwable th) {
        Result.Companion companion = Result.Companion;
        ResultContinuation.resume(Result.b(ResultKt.createFailure(th)));
        // Rethrows th unchanged, even when it is a checked exception
        throw CoroutineUtils.<RuntimeException>sneakyThrow(th);
    }

    public static void startCoroutine(BinaryFunction<Object, ? super ResultContinuation, ?> block, Object receiver, ResultContinuation ResultContinuation1, UnaryFunction<? super Throwable, ? extends Object> onCancellation) {
        try {
            ResultContinuation ResultContinuation = kotlin.coroutines.intrinsics.a_2.b(kotlin.coroutines.intrinsics.a_2.a(block, receiver, ResultContinuation1));
            Result.Companion companion = Result.Companion;
            DispatchedResumption.resumeCancellable(ResultContinuation, Result.b(UnitValue.instance), onCancellation);
        } catch (Throwable e) {
            // Errors from building the continuation and from the resume itself both land here, and
            // it is the completion, not the derived continuation, that receives the failure.
            resumeWithException(ResultContinuation1, e);
        }
    }

    public static void startCoroutineCancellable(ResultContinuation ResultContinuation, ResultContinuation ResultContinuation1) {
        try {
            ResultContinuation ResultContinuation2 = kotlin.coroutines.intrinsics.a_2.b(ResultContinuation);
            Result.Companion companion = Result.Companion;
            DispatchedResumption.resumeCancellableDefault(ResultContinuation2, Result.b(UnitValue.instance), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(ResultContinuation1, e);
        }
    }

    // Bit 4 of the mask drops onCancellation
    public static void startCoroutineDefault(BinaryFunction block, Object receiver, ResultContinuation completion, UnaryFunction onCancellation, int mask, Object unused) {
        // When onCancellation is dropped, startCoroutine passes null down to resumeCancellable.
        startCoroutine(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    /**
     * The cast to the type variable T is unchecked and erased, so no runtime check happens and a
     * checked exception passes through without callers declaring it; the method always throws and
     * never returns its declared RuntimeException.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
