package reactive;

/**
 * Simple emitter which can be used to emit a single value.
 */
public interface Emitter {
    /**
     * Expected to be called at most once, matching the single-value contract above.
     */
    void onNext(Object value);

    void onError(Throwable ex);

    boolean tryOnError(Throwable ex);

    boolean isDisposed();
}
