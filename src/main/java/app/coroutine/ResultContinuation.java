package app.coroutine;

import kotlin.coroutines.CoroutineContext;

/**
 * Callback shape for resuming a coroutine with an untyped result.
 */
public interface ResultContinuation {
    // Returns the context of the coroutine.
    CoroutineContext getContext();

    // Called when the coroutine resumes with a result.
    void resume(Object result);
}
